/*
 * Shows a modal popup as an activity, configured entirely by Intent extras: layout, title,
 * message, optional image, which button set to show and the button labels. onCreate copies the
 * extras into fields and calls showPopUp, which picks one of the three-, two- or one-button rows
 * and wires each button to one of three shared click listeners. Each listener branches on the
 * OPEN_CLASS mode string to set a result for the caller, update the rating preference or launch
 * another screen, then finishes the activity. A static finish listener, registered by another
 * activity, is called from the yes path only when no mode is given.
 */
package com.calnovo.customer.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.AnalyticsProvider;

/**
 * Also implements PopupSms.ActivityFinishListener itself, so closeActivity finishes this popup the
 * same way a back press does, minus the exit animation.
 */
public class GenericPopup extends BaseCustomerRoboActivity implements PopupSms.ActivityFinishListener {

    /**
     * Filled from the extras in onCreate; openClass is the mode that the click listeners switch
     * on, and null means a generic popup with no mode-specific handling.
     */
    private String title, mess, yesBtnText, noBtnText, openClass = null, thirdButtonText;
    private Boolean isYesBtnRequired;
    private Boolean isThisCancelMess;
    private Boolean isNoBtnRequired;
    private boolean hasCancel;
    private Context lastActivityContext;
    private boolean hasImage;
    private int popupImage;
    /**
     * Kept as a field, unlike the other buttons, because yesPopupClick reads its label to detect
     * the registration case.
     */
    private Button twoButtonYes;
    private boolean openNewScreen;

    public static final String BASE_CONTEXT = "base_context";
    public static final String OPEN_CLASS = "open_class";
    private Boolean isThirdButtonRequired;
    private Bundle mExtras;

    public static final String BUS_BOOKING = "bus_booking";
    public static final String NEW_TRACKING = "new_tracking";
    public static final String ALARM_SET = "alarm_set";
    public static final String ALARM_UNSET = "alarm_unset";
    public static final String OPEN_NEW_SCREEN = "open_new_screen";
    public static final String LAST_CONTEXT = "last_context";
    public static final String SHOULD_OPEN = "open";
    public static final String RECHARGE_WALLET = "recharge_wallet";
    public static final String INFO_MESSAGE = "info_message";
    public static final String EMERGENCY_DISCARD_CONFIRM = "emergency_discard_confirm";
    private static final String REGISTER = "register";
    public static final String SOS_MESSAGE = "sos_message";
    private boolean twoButtonEqual;
    public static final String TWO_BUTTON_EQUAL = "two_button_equal";
    public static final String RATE_PLAY_STORE = "rate_play_store";
    @Inject
    private PreferencesStorage preferencesStorage;


    /**
     * When the extra under this key is true, an unhandled touch, a back press and closeActivity
     * all report result code 2 before finishing; otherwise they finish without setting a result.
     */
    public static final String TOUCH_OUTSIDE_CANCEL = "disable_touch";
    private boolean outsideCancel;
    @Inject
    private AnalyticsProvider analyticsProvider;

    /**
     * Attached only to btn_two of the three-button row; it never sets a result, so the caller sees
     * the default result unless something else set one.
     */
    private View.OnClickListener maybePopupClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(RATE_PLAY_STORE.equals(openClass)){
                preferencesStorage.setRatePreferences("rate_later");
            }
            finish();
            overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
        }
    };

    private View.OnClickListener yesPopupClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The registration case is found by label, not by mode: showPopUp writes
            // register_title on this button when BTN_YES_TEXT matches it. The third button shares
            // this listener, so its click also tests the two-button label.
            if (twoButtonYes.getText().equals(getString(R.string.register_title))) {
                Intent registerIntent = new Intent();
                registerIntent.putExtra(REGISTER, REGISTER);
                setResult(Intents.GENERIC_POPUP_REGISTER, registerIntent);
            } else {
                // A mode outside the five branches below (for example BUS_BOOKING) sets no result
                // on yes; it just finishes.
                if (openClass!=null) {
                    // Alarm modes compare case-insensitively, while the other modes use exact
                    // equals.
                    if (openClass.equalsIgnoreCase(ALARM_SET)) {
                        Intent unSetAlarmIntent = new Intent();
                        unSetAlarmIntent.putExtra("SET_ALARM", RESPONSE_YES);
                        setResult(Intents.GENERIC_POPUP_ALARM,unSetAlarmIntent);
                    } else if (openClass.equalsIgnoreCase(ALARM_UNSET)) {
                        Intent unSetAlarmIntent = new Intent();
                        unSetAlarmIntent.putExtra("UNSET_ALARM", RESPONSE_YES);
                        setResult(Intents.GENERIC_POPUP_ALARM,unSetAlarmIntent);

                    } else if(openClass.equals(RATE_PLAY_STORE)){
                        Intents.openPlayStoreToApp(GenericPopup.this);

                    } else if(openClass.equals(SOS_MESSAGE)){
                        Intents.callLocalPolice(GenericPopup.this);

                    } else if(openClass.equals(EMERGENCY_DISCARD_CONFIRM)){
                        Intent intent = new Intent();
                        // 0 is the value of RESULT_CANCELED; the close path for the same mode
                        // returns RESULT_OK, so the caller can tell the two buttons apart.
                        setResult(0, intent);

                    }
                } else if (mListener != null) {
                    mListener.closeActivity();
                } else {
                    // 1 is the value of RESULT_FIRST_USER.
                    setResult(1);
                }
            }
            finish();

            overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
        }
    };

    /**
     * Wired to the two-button "no", both single buttons and btn_one of the three-button row, so a
     * lone "yes" button also takes this path.
     */
    private View.OnClickListener closePopupClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (openClass != null) {
                if (openClass.equals(BUS_BOOKING)) {

                    // Opens the trip screen and sets no result.
                    Intents.openTripScreenActivity(GenericPopup.this, true);
                } else if (openClass.equals(NEW_TRACKING)) {
                    Intent nextScreenIntent = new Intent();
                    setResult(Intents.GENERIC_POPUP_TRACKING, nextScreenIntent);
                } else if (openClass.equalsIgnoreCase(ALARM_SET)) {
                    Intent nextScreenIntent = new Intent();
                    nextScreenIntent.putExtra("SET_ALARM", RESPONSE_NO);
                    setResult(Intents.GENERIC_POPUP_ALARM,nextScreenIntent);
                } else if (openClass.equalsIgnoreCase(ALARM_UNSET)) {
                    Intent nextScreenIntent = new Intent();
                    nextScreenIntent.putExtra("UNSET_ALARM", RESPONSE_NO);
                    setResult(Intents.GENERIC_POPUP_ALARM,nextScreenIntent);

                } else if (openClass.equalsIgnoreCase(RECHARGE_WALLET)) {
                    Intent nextScreenIntent = new Intent();
                    setResult(RESULT_OK, nextScreenIntent);

                }else if(openClass.equals(RATE_PLAY_STORE)){
                    // Declining the rating stores "rate_never", while the maybe button stores
                    // "rate_later".
                    preferencesStorage.setRatePreferences("rate_never");

                }else if(openClass.equals(EMERGENCY_DISCARD_CONFIRM)){
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);

                }
            } else {
                // With no mode, the result is 0 (RESULT_CANCELED).
                Intent nextScreenIntent = new Intent();
                setResult(0, nextScreenIntent);

            }

            finish();

            overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
        }
    };
    public static final String BTN_YES = "btn_yes";
    public static final String MESS = "mess";

    public static final String RESPONSE_YES = "yes";
    private static final String RESPONSE_NO = "no";
    public static final String BTN_NO = "btn_no";
    public static final String BTN_NO_TEXT = "yes_no_txt";
    public static final String YES_CLICK_LISTENER = "yes_click_listener";
    public static final String BTN_YES_TEXT = "yes_btn_txt";
    public static final String BTN_THIRD_TEXT = "yes_third_txt";
    public static final String BTN_THIRD = "btn_third";

    public static final String IS_CANCEL = "is_cancel";
    public static final String IMAGE = "image";
    public static final String POPUP_RESOURCE = "popup_resource";
    public static final String IMAGE_RESOURCE = "image_resource";
    public static final String TITLE = "title";
    private boolean openNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle extras = getIntent().getExtras();
        // The layout is set before the null check, so even the finish path has content;
        // POPUP_RESOURCE lets a caller swap in another layout that must contain every view id
        // looked up in showPopUp.
        setContentView(extras != null ? extras.getInt(POPUP_RESOURCE, R.layout.popup_dialog) : R.layout.popup_dialog);
        // Colour 0 is fully transparent, so only the layout's own shapes are drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        // Copies the current window attributes and overrides only width, height and x, keeping
        // every other attribute.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.x = -20;
        getWindow().setAttributes(params);
        // Null check, since the injected provider may be absent.
        if(analyticsProvider!=null)
            analyticsProvider.logOpenScreenEvent("Generic PopUp");

        if (extras == null) {
            // Without extras, nothing is configured and the popup closes straight away.
            finish();
        } else {
            isYesBtnRequired = extras.getBoolean(BTN_YES);
            isNoBtnRequired = extras.getBoolean(BTN_NO);
            isThirdButtonRequired = extras.getBoolean(BTN_THIRD, false);
            title = extras.getString(TITLE);
            mess = extras.getString(MESS);
            // hasCancel records whether the key is present, while isThisCancelMess holds its
            // value; showPopUp uses both to decide image visibility.
            hasCancel = extras.containsKey(IS_CANCEL);
            isThisCancelMess = extras.getBoolean(IS_CANCEL);
            yesBtnText = extras.getString(BTN_YES_TEXT);
            noBtnText = extras.getString(BTN_NO_TEXT);
            thirdButtonText = extras.getString(BTN_THIRD_TEXT, "");
            openClass = extras.getString(OPEN_CLASS);
            hasImage = extras.getBoolean(IMAGE);
            openNewScreen = extras.getBoolean(OPEN_NEW_SCREEN, true);
            twoButtonEqual = extras.getBoolean(TWO_BUTTON_EQUAL, false);
            outsideCancel = extras.getBoolean(TOUCH_OUTSIDE_CANCEL, false);
            if (hasImage) {
                // Left at 0 when IMAGE is false or no resource is given; showPopUp treats 0 as "no
                // image".
                popupImage = extras.getInt(IMAGE_RESOURCE, 0);
            }
            // Kept for later reads of the extras; the fields above hold the values already parsed.
            mExtras = extras;

            showPopUp(isYesBtnRequired, isNoBtnRequired, isThirdButtonRequired, title, mess, isThisCancelMess, yesBtnText, noBtnText, thirdButtonText, hasImage, hasCancel,twoButtonEqual);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch dismisses the popup
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if(outsideCancel) {
                Intent intent = new Intent();
                setResult(2, intent);
            }
            finish();
            // Returns false after finishing, so the touch is not reported as consumed.
            return false;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Looks up every view by id, so the chosen layout must define them all. Visibility and labels
     * are decided here, but click behaviour lives in the listeners, which read openClass and
     * twoButtonYes.
     */
    private void showPopUp(Boolean isYesBtnRequired, Boolean isNoBtnRequired, Boolean isThirdButtonRequired, String title, String mess, Boolean isThisCancelMess, String yesBtnText, String noBtnText, String thirdButtonText, boolean hasImage, boolean hasCancel, boolean twoButtonSame) {
        LinearLayout threeButtonLayout = (LinearLayout) findViewById(R.id.threeButtonsLayout);
        Button threeButton = (Button) findViewById(R.id.btn_three);
        Button threeButtonYes = (Button) findViewById(R.id.btn_one);
        Button threeButtonNo = (Button) findViewById(R.id.btn_two);
        RelativeLayout twoButtonLayout = (RelativeLayout) findViewById(R.id.twoButtonsLayout);
        Button twoButtonNo = (Button) findViewById(R.id.btn_no);
        twoButtonYes = (Button) findViewById(R.id.btn_yes);
        Button oneButtonYes = (Button) findViewById(R.id.btn_one_yes);
        Button oneButtonNo = (Button) findViewById(R.id.btn_one_no);
        RelativeLayout messCancel = (RelativeLayout) findViewById(R.id.messCancelLayout);
        RelativeLayout messNotCancel = (RelativeLayout) findViewById(R.id.messNotCancelLayout);
        TextView messCancelTxt = (TextView) findViewById(R.id.tv_popup_mess);
        TextView messNotCancelTxt = (TextView) findViewById(R.id.tv_popup_mess_not_cancel);
        TextView titleTxt = (TextView) findViewById(R.id.tv_popup_title);

        ImageView popupImg = (ImageView) findViewById(R.id.iv_mess);
        // Reset first; the title goes all-caps only when a real image is shown.
        titleTxt.setAllCaps(false);
        // Reads the popupImage field rather than a parameter; both the flag and a non-zero
        // resource are needed.
        if (hasImage && popupImage != 0) {
            popupImg.setImageResource(popupImage);
            popupImg.setVisibility(View.VISIBLE);
            titleTxt.setAllCaps(true);
        } else {
            popupImg.setVisibility(View.GONE);
        }

        // When IS_CANCEL was passed, its value overrides the image result above: IS_CANCEL true
        // shows the ImageView even if no image was set, and false hides it even if one was.
        if (hasCancel) {
            if (isThisCancelMess) {
                popupImg.setVisibility(View.VISIBLE);
            } else {
                popupImg.setVisibility(View.GONE);
            }
        }

        // All buttons are wired whatever their visibility; only the rows chosen below can be
        // clicked.
        threeButton.setOnClickListener(yesPopupClick);
        threeButtonYes.setOnClickListener(closePopupClick);
        threeButtonNo.setOnClickListener(maybePopupClick);
        twoButtonNo.setOnClickListener(closePopupClick);
        twoButtonYes.setOnClickListener(yesPopupClick);
        oneButtonYes.setOnClickListener(closePopupClick);
        oneButtonNo.setOnClickListener(closePopupClick);
        // An empty string is the default read in onCreate, so the layout's own label stays unless
        // a real text is given.
        if (thirdButtonText != null && !thirdButtonText.isEmpty()) {
            threeButton.setText(thirdButtonText);
        }

        // Priority is third button, then yes, then no. Example: BTN_YES true and BTN_NO false
        // shows only btn_one_yes; BTN_YES true and BTN_NO true shows the two-button row.
        if (isThirdButtonRequired) {
            threeButtonLayout.setVisibility(View.VISIBLE);
            twoButtonLayout.setVisibility(View.GONE);
            oneButtonYes.setVisibility(View.GONE);
            oneButtonNo.setVisibility(View.GONE);
        } else if (isYesBtnRequired) {
            if (isNoBtnRequired) {
                threeButtonLayout.setVisibility(View.GONE);
                twoButtonLayout.setVisibility(View.VISIBLE);
                oneButtonYes.setVisibility(View.GONE);
                oneButtonNo.setVisibility(View.GONE);
            } else {
                threeButtonLayout.setVisibility(View.GONE);
                twoButtonLayout.setVisibility(View.GONE);
                oneButtonYes.setVisibility(View.VISIBLE);
                oneButtonNo.setVisibility(View.GONE);
            }

        } else if (isNoBtnRequired) {
            threeButtonLayout.setVisibility(View.GONE);
            twoButtonLayout.setVisibility(View.GONE);
            oneButtonYes.setVisibility(View.GONE);
            oneButtonNo.setVisibility(View.VISIBLE);
        } else {
            threeButtonLayout.setVisibility(View.GONE);
            twoButtonLayout.setVisibility(View.VISIBLE);
            oneButtonYes.setVisibility(View.GONE);
            oneButtonNo.setVisibility(View.GONE);

        }
        // The message goes only to the cancel-message text view; the not-cancel text view and both
        // message layouts are left as the layout defines them.
        messCancelTxt.setText(mess);

        titleTxt.setText(title);
        // Each check below applies the label only when it matches a known string resource, one
        // side at a time.
        if (yesBtnText != null) {
            if (yesBtnText.equals(getString(R.string.login_button))) {
                twoButtonYes.setText(yesBtnText);
            }
            if (yesBtnText.equals(getString(R.string.update_popup_update_button))) {
                twoButtonYes.setText(yesBtnText);
            }
            if (yesBtnText.equals(getString(R.string.register_title))) {
                twoButtonYes.setText(yesBtnText);
            }
        }

        if (noBtnText != null) {
            if (noBtnText.equals(getString(R.string.update_cancel))) {
                twoButtonNo.setText(noBtnText);
            }
        }
        if (yesBtnText != null) {
            if (yesBtnText.equals(getString(R.string.btn_yes_alarm))) {
                twoButtonYes.setText(yesBtnText);
            }
        }

        if (noBtnText != null) {
            if (noBtnText.equals(getString(R.string.btn_no_alarm))) {
                twoButtonNo.setText(noBtnText);
            }
        }

        if (yesBtnText != null) {
            if (yesBtnText.equals(getString(R.string.btn_disable_alarm))) {
                twoButtonYes.setText(yesBtnText);
            }
        }

        if (noBtnText != null) {
            if (noBtnText.equals(getString(R.string.btn_cancel_alarm))) {
                twoButtonNo.setText(noBtnText);
            }
        }
        // When both labels are given, they are applied whatever their text, so this overrides
        // every match above.
        if (yesBtnText != null && noBtnText != null) {
            twoButtonYes.setText(yesBtnText);
            twoButtonNo.setText(noBtnText);
        }
        // Restyles only the two-button "yes" so it looks like the secondary "no" button.
        if (twoButtonSame) {
            twoButtonYes.setBackgroundResource(R.drawable.corporate_pass_button);
            // The single-argument setTextAppearance exists only from API 23; older devices need
            // the Context overload.
            if (Build.VERSION.SDK_INT < 23) {
                twoButtonYes.setTextAppearance(this, R.style.SecondaryCtaButton);
            } else {
                twoButtonYes.setTextAppearance(R.style.SecondaryCtaButton);
            }


        }
        // The single buttons take the labels without the resource matching used for the two-button
        // row.
        if (yesBtnText != null) {

            oneButtonYes.setText(yesBtnText);
        }
        if (noBtnText != null) {
            oneButtonNo.setText(noBtnText);
        }

    }

    /**
     * Static and never cleared in this class; ProfileActivity, which registers itself, clears it
     * when it is destroyed.
     */
    private static PopupSms.ActivityFinishListener mListener;

    /**
     * The activity must implement PopupSms.ActivityFinishListener, or the cast throws
     * ClassCastException; the reference outlives this popup because it is static.
     */
    public static void setOnActivityFinishListener(Activity context) {
        mListener = (PopupSms.ActivityFinishListener) context;
    }

    @Override
    public void onBackPressed() {
        // Same result rule as an unhandled touch, but the exit animation below is only played here
        // and in the click listeners.
        if(outsideCancel){
            Intent intent = new Intent();
            setResult(2, intent);
        }
        finish();
        overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
    }

    @Override
    public void closeActivity() {
        // Finishes without overridePendingTransition, so the default exit animation is used.
        if(outsideCancel){
            Intent intent = new Intent();
            setResult(2, intent);
        }
        finish();
    }

}
