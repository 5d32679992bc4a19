/*
 * Runs a dialog-styled activity that has the server send a verification code by SMS to the mobile
 * number in the launch intent. It then checks that code, whether the user types it or the SMS
 * Retriever reads it and passes it through the app-wide OTPListener. onCreate goes straight to
 * signup when the intent marks the number as already verified; otherwise it lays out the popup,
 * requests the SMS and starts a 30-second resend timer that also registers the auto-read listener.
 * An accepted code leads to onOTPVerificationSuccessful, which runs SignCustomerTask when a
 * customer was passed in. Popups launched from here report back to onActivityResult, which uses
 * the request code to store profile data, open the next screen or finish.
 */
package com.calnovo.customer.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api.CountryCodes;
import com.calnovo.customer.api.RegistrationResponse;
import com.calnovo.customer.api.SignCustomerTask;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.interfaces.SmsListener;
import com.calnovo.customer.models.GenericResponse;
import com.calnovo.customer.models.OtpAcknowledgement;
import com.calnovo.customer.models.PhoneNoVerificationRequest;
import com.calnovo.customer.receivers.OTPListener;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.customer.widgets.ProfileWidget;
import com.calnovo.entity.Customer;
import com.calnovo.entity.NewPerson;
import com.calnovo.entity.Profile;
import com.calnovo.verification.SmsProcessor;
import com.calnovo.widget.ToastFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The confirm button and the keyboard's editor action both lead to handleManualConfirmation,
 * because the activity registers itself as the listener for each of them.
 */
public class PopupSms extends BaseCustomerRoboActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    public interface ActivityFinishListener {
        void closeActivity();
    }

    private static final String TAG = PopupSms.class.getSimpleName();
    private static final int CONFIRM_SMS_SENDING = 78;
    /**
     * Initial text of countDownTextView. onCreate hides that view right after setting it, so the
     * visible countdown is the 30-second timer shown on resendCode.
     */
    private static final int COUNT_DOWN_MAX = 10;
    /**
     * Holds every network subscription started here. onDestroy clears it, which unsubscribes all
     * requests still pending.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    /**
     * Keyed index into compositeSubscription. A repeated request under the same key can find the
     * earlier subscription and remove it from the composite before the new one is added.
     */
    private Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();

    /**
     * Request code for popups that should close this activity. onActivityResult finishes on it,
     * whatever the result code is.
     */
    public static final int CLOSE_POPUP_SMS = 555;
    /**
     * Result code this activity sets after a successful signup, before it hides itself.
     */
    public static final int RESULT_DRIVER_REFERAL_SENT = 920;
    /**
     * Compared with the parent_source extra. A null source is treated the same way as this value
     * in onActivityResult and in onBackPressed.
     */
    public static final String PROFILE_SOURCE = "PROFILE";


    @InjectView(R.id.manualConfirmButton)
    private Button confirmButton;
    @InjectView(R.id.manualAuthCodeEditText)
    private EditText manualAuthCodeEditText;
    @InjectView(R.id.tv_popup_mess)
    private TextView popupMessage;
    @InjectView(R.id.waitTimeCountDownTextView)
    private TextView countDownTextView;
    /**
     * Required extra. It is used to request the SMS, to verify the code, in analytics, and as the
     * stored phone number when no number without country code was passed.
     */
    @InjectExtra(value = "mobile_number")
    String mobileNumber = null;
    @InjectExtra(value = "city")
    private String mCity = null;
    @InjectExtra(value = "country_code", optional = true)
    private String countryCodeString = null;
    @Inject
    private PreferencesStorage preferencesStorage = null;
    @Inject
    private LoginPreferences mLoginPreferences = null;
    @Inject
    private Analytics analytics = null;
    @Inject
    private WalletProvider walletProvider = null;

    @Inject
    private Api mApi = null;

    /**
     * Set to true the first time the user confirms by hand and never reset. The success analytics
     * record "manual" from then on, and "automatic" only if every confirmation came from the
     * auto-read listener.
     */
    private boolean isHandleManualConfirmation = false;

    public PopupSms() {
    }

    private boolean showValidationPopup = true;
    /**
     * Set by submitCustomerSignup. submitCustomerUpdate returns early while it is true, so a
     * signup in progress is not followed by a plain finish.
     */
    private boolean orderSubmitted;
    /**
     * When non-null after verification, the signup task runs; when null, the update path runs.
     */
    private Customer customer;
    /**
     * Shared singleton. After SignCustomerTask reports back, this activity reads statusCode,
     * sessionConnectResponse, isReferrerCodeInvalid and profileCreatedContent from it.
     */
    private NewPerson mPerson = NewPerson.getInstance();
    private String source;
    /**
     * Decides whether onActivityResult saves the created profile and opens profile verification,
     * or opens ProfileActivity instead.
     */
    private boolean goMainActivity;
    private Profile profile;
    @InjectView(R.id.resend_code)
    TextView resendCode;
    private Task<Void> task;
    /**
     * Only one timer runs at a time. setupCountDownTimer cancels the current one before replacing
     * it, and onDestroy cancels it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Created once by autoVerifyOTP and then registered with, or removed from, OTPListener as
     * verification goes on.
     */
    private SmsListener smsListener;
    @Inject
    private AnalyticsProvider analyticsProvider;
    private boolean phoneNumberVerified;
    /**
     * Number without country code. When present it is stored in preference to mobileNumber after
     * signup.
     */
    private String mobileNumberWOCC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // Reads the launch extras: the optional profile, the signup data, the verified flag, the
        // parent source and the routing flag.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getSerializable("user_profile") != null) {
                profile = (Profile) bundle.getSerializable("user_profile");
            }
        }
        // The customer_signup key can hold either a serialized NewPerson, whose customer is used,
        // or a Parcelable Customer read under the same key.
        NewPerson person = (NewPerson) bundle.getSerializable("customer_signup");
        phoneNumberVerified = bundle.getBoolean("phone_number_verified");
        if (null != person) {
            customer = person.customer;
        } else {
            customer = bundle.getParcelable("customer_signup");
        }
        // Copies the stored referral code onto the customer, so the signup request and the later
        // sign_up_complete analytics bundle both carry it.
        if (customer != null && mLoginPreferences != null)
            customer.setReferralCode(mLoginPreferences.getReferralCode() + "");
        source = bundle.getString("parent_source");
        goMainActivity = bundle.getBoolean("goMainActivity", false);
        mobileNumberWOCC = bundle.getString("mobile_number_wo_cc");
        // Window features must be requested before any content view is set, so this runs ahead of
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // NOT_TOUCH_MODAL passes touches outside the popup to the windows behind it.
        // WATCH_OUTSIDE_TOUCH still delivers an ACTION_OUTSIDE event to this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        Log.d(TAG, "Order object is null");

        // A number already verified needs no code, so the popup layout is never inflated and
        // signup starts immediately.
        if (phoneNumberVerified) {
            submitCustomerSignup();
        } else {


            setContentView(R.layout.activity_sms_popup);


            // A transparent window background leaves only the layout's own shape visible, so the
            // screen looks like a popup.
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            if (null != analyticsProvider) {
                analyticsProvider.logOpenScreenEvent("Popup SMS");

            }


            // Copies the current window attributes, then stretches the window to full width while
            // its height follows the content.
            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            wmlp.copyFrom(getWindow().getAttributes());
            wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(wmlp);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);


            // The manual entry field and confirm button are shown from the start, so the user can
            // type a code while auto-reading is still waiting.
            popupMessage.setVisibility(View.INVISIBLE);
            countDownTextView.setText(String.valueOf(COUNT_DOWN_MAX));
            confirmButton.setOnClickListener(this);
            manualAuthCodeEditText.setOnEditorActionListener(this);
            manualAuthCodeEditText.setVisibility(View.VISIBLE);
            manualAuthCodeEditText.requestFocus();
            confirmButton.setVisibility(View.VISIBLE);
            popupMessage.setText(R.string.verification_popup);
            popupMessage.setVisibility(View.VISIBLE);
            countDownTextView.setVisibility(View.GONE);

            //Start sending confirmation auth sms code via phone
            initiateSmsSendingProcessByServer(mobileNumber);
            setSmsListeners();
            setupCountDownTimer(false);
        }


    }

    /**
     * Starts auto-reading once, then runs a 30000 ms timer that ticks every 1000 ms. When the
     * timer finishes, resendCode becomes a link that restarts the timer and asks the server to
     * send the code again.
     */
    final void setupCountDownTimer(boolean y) {
        // autoVerifyOTP acts only while smsListener is null, so calls made on each resend do not
        // start the retriever a second time.
        autoVerifyOTP();

        // 30 second countdown before the code can be resent
        if (null != countDownTimer) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(30000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so 29400 ms left shows "29" and 999 ms
                // shows "0".
                if (null != resendCode) resendCode.setText(Long.toString(millisUntilFinished / 1000));
            }

            public void onFinish() {

                runOnUiThread(() -> {
                    if (null != resendCode) {
                        resendCode.setText(R.string.verification_popup_resend_code);
                        resendCode.setOnClickListener(view -> {
                            // The click listener removes itself first, so a second tap before the
                            // new timer finishes cannot send another SMS. The next onFinish sets
                            // the listener again.
                            resendCode.setOnClickListener(null);
                            setupCountDownTimer(false);
                            initiateSmsSendingProcessByServer(mobileNumber);
                        });
                    }

                });

            }

        }.start();

    }

    /**
     * Builds the listener that fills the code field and verifies the code, registers it with
     * OTPListener, and starts the SMS Retriever. The retriever delivers codes through a broadcast
     * that OTPListener relays to the listener.
     */
    private void autoVerifyOTP() {
        if (null == smsListener) {
            // Codes arriving here do not touch isHandleManualConfirmation, so analytics can tell
            // them apart from typed codes.
            smsListener = otp -> {
                // <- set up OTP in UI
                manualAuthCodeEditText.setText(otp);
                verifyOTP(otp);
            };

            SmsRetrieverClient client = SmsRetriever.getClient(this /* context */);
            // OTPListener holds one listener for the whole app. verifyOTP clears it and restores it
            // unless the code is accepted, so auto-read codes are handled one at a time.
            OTPListener.getInstance().setSmsListener(smsListener);

            // startSmsRetriever only starts listening. The success listener just logs, and the
            // failure listener prints the stack trace, which leaves manual entry as the only
            // route.
            task = client.startSmsRetriever();

            // Listen for success/failure of the start Task.
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // Successfully started retriever, expect broadcast intent

                    if (null != aVoid) {
                        Log.d(TAG, "onSuccess: " + aVoid.toString());
                    }
                }
            });


            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Failed to start retriever, inspect Exception for more details
                    e.printStackTrace();
                }
            });


        }


    }

    /**
     * Accepts any code of at least four characters once leading and trailing spaces are removed. "
     * 123 " becomes "123" and is rejected; "12 3" keeps its inner space and passes.
     */
    private boolean validateOTP(String otp) {
        return otp.trim().length() >= 4;
    }

    /**
     * A code of valid length is sent to the server on the io scheduler, and the result is handled
     * on the main thread. A rejected or failed request shows an error and makes the code field
     * usable again.
     */
    private void verifyOTP(String otp) {
        // Clearing the shared listener first keeps a second incoming SMS from starting another
        // verification while this one is pending. It is put back on an error, a rejected code or
        // one that is too short.
        OTPListener.getInstance().clearSmsListener();

        if (validateOTP(otp)) {
            // Disabling the button stops repeated taps from sending duplicate requests. It is
            // enabled again on error or rejection, but stays disabled after a code is accepted.
            confirmButton.setEnabled(false);
            // Drops any verification still pending under this key. In RxJava 1, removing a
            // subscription from a CompositeSubscription also unsubscribes it, so only the newest
            // request reports back.
            unsubscribe("verify_otp_subscription");
            subscribe("verify_otp_subscription",
                mApi.getCustomerApi().verifyOTP(new OtpAcknowledgement(mobileNumber, otp))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new NetworkSubscriber<OtpAcknowledgement.Response>(this, false) {
                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            if (null != smsListener) {
                                OTPListener.getInstance().setSmsListener(smsListener);
                            }
                            Log.d(TAG, "onError: ");
                            confirmButton.setEnabled(true);
                        }

                        @Override
                        public void onNext(OtpAcknowledgement.Response response) {
                            super.onNext(response);
                            // A true status means the server accepted the code; false means it was
                            // rejected.
                            if (response.getStatus()) {
                                onOTPVerificationSuccessful();

                            } else {
                                ToastFactory.showErrorToast(PopupSms.this, R.string.invalid_authorization_code, Toast.LENGTH_LONG);
                                if (null != smsListener) {
                                    OTPListener.getInstance().setSmsListener(smsListener);
                                }
                                confirmButton.setEnabled(true);

                            }
                        }
                    })
            );
        } else {
            ToastFactory.showErrorToast(this, R.string.invalid_authorization_code, Toast.LENGTH_LONG);
            if (null != smsListener) {
                OTPListener.getInstance().setSmsListener(smsListener);
            }
        }
    }

    /**
     * Stores the subscription under its key and in the composite. Callers should unsubscribe the
     * key first, because put overwrites the map entry while the older subscription stays in the
     * composite until it is cleared.
     */
    public void subscribe(@NonNull String key, @NonNull Subscription s) {
        subscriptions.put(key, s);
        compositeSubscription.add(s);
    }

    /**
     * A key with no stored subscription is ignored.
     */
    public void unsubscribe(@NonNull String key) {
        Subscription subscription = subscriptions.get(key);
        if (subscription != null) {
            compositeSubscription.remove(subscription);
            subscriptions.remove(key);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Clearing the composite cancels pending requests so their callbacks do not run against
        // this activity after it is gone. Clearing OTPListener keeps the app-wide holder from
        // keeping this listener.
        compositeSubscription.clear();
        if (null != countDownTimer) countDownTimer.cancel();
        if (null != smsListener) OTPListener.getInstance().clearSmsListener();
        Log.d("SMS Verification", "on destroy PopupSms");
        stopService(new Intent(this, SmsProcessor.class));
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Logs the phone verification event with its manual or automatic type, then signs up the
     * passed customer or, when there is none, takes the update path.
     */
    public void onOTPVerificationSuccessful() {
        showValidationPopup = false;
        Log.d(TAG, "onEventMainThread");
        Map<Analytics.Parameter, String> map = new HashMap<>();
        map.put(Analytics.Parameter.TYPE, isHandleManualConfirmation ? "manual" : "automatic");
        map.put(Analytics.Parameter.ERROR, "false");
        map.put(Analytics.Parameter.PHONE_NUMBER, mobileNumber);
        analytics.logEvent(Analytics.Event.PHONE_VERIFICATION, map);
        if (customer != null) {
            submitCustomerSignup();
        } else {
            submitCustomerUpdate();
        }
    }

    /**
     * Asks the server to send the code, passing the phone number, the city extra and the device
     * language code. The subscription goes into the composite only, not the keyed map, so each
     * resend adds another entry until onDestroy clears them all.
     */
    final void initiateSmsSendingProcessByServer(String phoneNumber) {
        Subscription subscription = mApi.getCustomerApi().sendPhoneNo(new PhoneNoVerificationRequest(phoneNumber, mCity, Locale.getDefault().getLanguage()))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new NetworkSubscriber<GenericResponse>(PopupSms.this) {
                @Override
                public void onCompleted() {
                    super.onCompleted();
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                }

                @Override
                public void onNext(GenericResponse genericResponse) {
                    super.onNext(genericResponse);
                }
            });
        compositeSubscription.add(subscription);
    }

    private void initiateSmsSendingProcessByUserPhone(String phoneNumber) {

    }

    /**
     * Shows a non-cancelable information popup with a single OK button. Launching it with
     * CLOSE_POPUP_SMS makes onActivityResult finish this activity when the popup returns.
     */
    private void showPopup(String message) {
        Intent intent = new Intent(this, GenericPopup.class);
        intent.putExtra("btn_yes", true);
        intent.putExtra("yes_btn_txt", getString(R.string.refer_ok));
        intent.putExtra("btn_no", false);
        intent.putExtra("title", getString(R.string.info_title));
        intent.putExtra("mess", message);
        intent.putExtra("is_cancel", false);
        startActivityForResult(intent, CLOSE_POPUP_SMS);
        PopupSms.this.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    /**
     * Runs SignCustomerTask for the current customer. A null response means signup failed, and the
     * reason is read from the shared NewPerson; a non-null response is saved and a result popup
     * follows.
     */
    private void submitCustomerSignup() {
        Log.d(TAG, "submitCustomer");
        orderSubmitted = true;
        SignCustomerTask t = new SignCustomerTask(this, customer) {
            @Override
            protected void onSuccess(final RegistrationResponse customerId) throws Exception {
                if (customerId == null) {
                    // An invalid referrer code gets its own popup, and the flag is reset so the
                    // next attempt does not report the same error again.
                    if (mPerson.isReferrerCodeInvalid) {
                        PopupSms.this.showPopup(getContext().getString(R.string.referrer_code_invalid));
                        mPerson.isReferrerCodeInvalid = false;
                        if (null != confirmButton) confirmButton.setEnabled(true);

                    } else {
                        if (null != confirmButton) confirmButton.setEnabled(true);
                        Log.d(TAG, "1 ");
                        // The failure body's "errors" object is checked in a fixed order: message,
                        // then email, then phone, then a generic server error.
                        String jsonInString = mPerson.sessionConnectResponse;
                        if (jsonInString != null && !jsonInString.isEmpty()) {
                            Log.d(TAG, "2 ");
                            JSONObject jsonResult = new JSONObject(jsonInString);
                            try {
                                // getJSONObject throws when "errors" is missing, so such a body
                                // reaches the catch below and shows the generic server error.
                                JSONObject json = jsonResult.getJSONObject("errors");
                                Log.d(TAG, "3 ");
                                if (json != null && json.has("message")) {
                                    String mess = json.getString("message");
                                    MyWebengage.logErrorWebenaggeevent(-1, mess);
                                    // A message needs a title beside it: without one, getString
                                    // throws and the catch shows the generic error. An empty title
                                    // shows the message as a toast instead of a popup.
                                    String title = json.getString("title");
                                    Log.d(TAG, "4 ");
                                    Log.d(TAG, "5" + mess);
                                    Log.d(TAG, "6 ");
                                    if (null != title && !title.isEmpty()) {
                                        Intent i = new Intent(getContext(), GenericPopup.class);
                                        i.putExtra("btn_yes", true);
                                        i.putExtra("yes_btn_txt", PopupSms.this.getResources().getString(R.string.ok));
                                        i.putExtra("btn_no", false);
                                        i.putExtra("is_cancel", false);
                                        i.putExtra("title", title);
                                        i.putExtra("mess", mess);
                                        PopupSms.this.startActivity(i);
                                    } else ToastFactory.showErrorToast(getContext(), mess);
                                } else if (json.has("email")) {
                                    // Joins every email error after a prefix.
                                    // {"errors":{"email":["is taken"]}} becomes "Email is taken "
                                    // with a trailing space.
                                    StringBuilder emailError = new StringBuilder();
                                    emailError.append("Email ");
                                    JSONArray mailArrays = json.getJSONArray("email");
                                    for (int x = 0; x < mailArrays.length(); x++) {
                                        emailError.append(mailArrays.getString(x)).append(" ");
                                    }
                                    String mess = emailError.toString();
                                    MyWebengage.logErrorWebenaggeevent(-1, mess);
                                    ToastFactory.showErrorToast(getContext(), mess);
                                } else if (json.has("phone")) {
                                    StringBuilder phoneError = new StringBuilder();
                                    phoneError.append("Phone ");
                                    JSONArray phoneArrays = json.getJSONArray("phone");
                                    for (int x = 0; x < phoneArrays.length(); x++) {
                                        phoneError.append(phoneArrays.getString(x)).append(" ");
                                    }
                                    String mess = phoneError.toString();
                                    MyWebengage.logErrorWebenaggeevent(-1, mess);
                                    ToastFactory.generateStatic(getContext(), mess);
                                } else {
                                    MyWebengage.logErrorWebenaggeevent(-1, PopupSms.this.getResources().getString(R.string.server_problems));
                                    ToastFactory.showErrorToast(getContext(), R.string.server_problems);
                                }
                            } catch (Exception e1) {
                                MyWebengage.logErrorWebenaggeevent(-1, PopupSms.this.getResources().getString(R.string.server_problems));
                                ToastFactory.showErrorToast(getContext(), R.string.server_problems);
                            }
                        } else {
                            MyWebengage.logErrorWebenaggeevent(-1, PopupSms.this.getResources().getString(R.string.server_problems));
                            ToastFactory.showErrorToast(getContext(), R.string.server_problems);
                        }
                    }

                } else {
                    // Success path. It saves city and preferred city to the login preferences,
                    // shows a created or updated popup, stores the profile flags and logs the
                    // signup.
                    super.onSuccess(customerId);
                    final SharedPreferences prefs = PopupSms.this.getSharedPreferences("com.taxipixi.taxiexchange.login", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = prefs.edit();

                    editor.putString("city", customerId.getCity());
                    editor.putString("preferred_city", customerId.getPreferredCity());
                    editor.apply();

                    Intent i = new Intent(PopupSms.this, GenericPopup.class);
                    int REQUEST_CODE;

                    // Status 200 or 201 means the profile was created: the wallet is synced and
                    // request code 923 is used. Any other status shows the update text with
                    // request code CLOSE_POPUP_SMS, so onActivityResult finishes this activity.
                    if (mPerson.statusCode == 201 || mPerson.statusCode == 200) {
                        i.putExtra("btn_yes", true);
                        i.putExtra("yes_btn_txt", PopupSms.this.getString(R.string.refer_ok));
                        i.putExtra("btn_no", false);
                        i.putExtra("title", PopupSms.this.getString(R.string.profile_success));
                        i.putExtra("mess", PopupSms.this.getString(R.string.profile_create));

                        walletProvider.sync();
                        REQUEST_CODE = ProfileWidget.PROFILE_POPUP_CLOSE;
                    } else {
                        i.putExtra("mess", PopupSms.this.getString(R.string.profile_update));
                        REQUEST_CODE = CLOSE_POPUP_SMS;
                    }
                    i.putExtra("is_cancel", false);
                    PopupSms.this.startActivityForResult(i, REQUEST_CODE);

                    // Prefers the number without country code when the launch intent supplied one.
                    if (mobileNumberWOCC != null) {
                        preferencesStorage.storePhoneNumber(mobileNumberWOCC);
                    } else {
                        preferencesStorage.storePhoneNumber(mobileNumber);
                    }
                    preferencesStorage.setServerBasedSuggestion(customerId.isServerBasedSuggestion());
                    preferencesStorage.setHasOrders(customerId.hasOrders());
                    preferencesStorage.setHoliday(customerId.getHoliday());
                    preferencesStorage.setLastWorkingDay(customerId.getLastWorkingDay());
                    preferencesStorage.setTwoColumn(customerId.isTwoColumn());

                    if (getContext() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("city", customerId.getCity());
                        // Reads the referral code that onCreate copied onto the customer.
                        bundle.putString("referral_code", PopupSms.this.customer.getReferralCode());

                        MyFirebaseAnalaytics.logEvent(PopupSms.this.getApplicationContext(), "sign_up_complete", bundle);
                    }

                    MyWebengage.login(mLoginPreferences);
                    PopupSms.this.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                    // The window is hidden rather than finished, so the activity is still alive to
                    // receive the popup's result in onActivityResult.
                    PopupSms.this.setResult(RESULT_DRIVER_REFERAL_SENT);
                    PopupSms.this.setVisible(false);
                }
            }
        };
        t.execute();
        orderSubmitted = true;
    }

    /**
     * Ends the activity with RESULT_OK, but only when no signup has been submitted from it.
     */
    private void submitCustomerUpdate() {
        if (orderSubmitted)
            return;
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only the manual confirm button is handled; clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.manualConfirmButton:
                handleManualConfirmation();
                break;
        }
    }

    /**
     * Marks the confirmation as manual for analytics, hides the keyboard and verifies whatever is
     * in the code field.
     */
    private void handleManualConfirmation() {
        boolean assumeVerified = isHandleManualConfirmation;
        isHandleManualConfirmation = true;

        hideKeyboard();
        verifyOTP(manualAuthCodeEditText.getText().toString());
    }

    /**
     * Either the Send action, or a key-down event delivered with the editor action, submits the
     * code. Returning true consumes the event; any other action is left to default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            handleManualConfirmation();
            return true;
        } else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            handleManualConfirmation();
            return true;
        } else {
            return false;
        }
    }

    private void setSmsListeners() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // None of the cases adds handling, so every touch goes to the default implementation.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                break;

            case MotionEvent.ACTION_MOVE:

                break;

            case MotionEvent.ACTION_UP:

                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * PROFILE_POPUP_CLOSE follows a created profile and is handled only when the source is null or
     * PROFILE; for any other source nothing happens here. CLOSE_POPUP_SMS finishes the activity,
     * and other request codes go to the superclass.
     */
    @Override
    @SuppressLint("CommitPrefEdits")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult Request Code: " + requestCode + ", Result Code: " + resultCode + ", data: " + (data == null));
        if (requestCode == ProfileWidget.PROFILE_POPUP_CLOSE) {
            if (source == null || source.equals(PROFILE_SOURCE)) {


                if (goMainActivity) {
                    if (!mPerson.profileCreatedContent.equals("")) {
                        // When profile content was saved, it is parsed back into a
                        // RegistrationResponse and copied into the login preferences with commit,
                        // which writes synchronously before the next screen opens.
                        RegistrationResponse customerId = new Gson().fromJson(mPerson.profileCreatedContent, RegistrationResponse.class);

                        if (customerId != null) {

                            SharedPreferences prefs = getSharedPreferences("com.taxipixi.taxiexchange.login", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("token", customerId.getToken());
                            editor.putLong("id", customerId.getId());
                            editor.putString("invite_code", customerId.getInvite_code());
                            editor.putString("name", customerId.getName());
                            editor.putString("phone", customerId.getPhone());
                            editor.putString("email", customerId.getEmail());
                            editor.putString("country", customerId.getCountry());
                            editor.commit();


                            if (customerId.getCountry() != null) {
                                String codeFromName = CountryCodes.getCountryCodeFromCountryName(PopupSms.this, customerId.getCountry());
                                // Stores the dialing code with a plus sign, so a lookup returning
                                // "44" is stored as "+44".
                                preferencesStorage.storeCountryCode("+" + codeFromName);
                            }

                            preferencesStorage.storeEmailID(customerId.getEmail());
                            preferencesStorage.storeName(customerId.getName());
                            preferencesStorage.storePhoneNumber(customerId.getPhone());
                            preferencesStorage.storeCountry(customerId.getCountry());
                            preferencesStorage.setCityStartScreen(customerId.getPreferredCity());

                        }
                    }
                    // Opens profile verification for the profile from the launch extras, then
                    // closes this popup.
                    Intents.openProfileVerificationActivity(PopupSms.this, profile);
                    finish();
                } else {
                    startActivity(new Intent(this, ProfileActivity.class));
                    finish();
                }

            }


        } else if (requestCode == CLOSE_POPUP_SMS) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving through back from any non-profile source wipes the whole login preferences file,
        // including anything signup wrote to it. A null source keeps them.
        if (source != null && !source.equals(PROFILE_SOURCE)) {
            SharedPreferences prefs = getSharedPreferences("com.taxipixi.taxiexchange.login", Context.MODE_PRIVATE);
            prefs.edit().clear().apply();

        }
    }

    /**
     * Returns true only when Play services are available. A user-recoverable problem shows the
     * platform's error dialog with request code 9000; any other failure finishes the activity.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                    9000).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
}
