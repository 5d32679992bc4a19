/*
 * Custom header bar that inflates widget_header into itself. A family of initialize overloads then
 * configures it: a back arrow or a hamburger menu, a title, an optional text action,
 * contract/share or edit/save buttons, and an optional select-city button. Construction only looks
 * up views and injects Api, LoginPreferences, PreferencesStorage and MenuUtility through
 * RoboGuice. initialize must be called afterwards with the host activity before the buttons work.
 * Most overloads funnel into the ten-argument initialize; the eight-argument boolean overload
 * repeats its steps without the badge, text action or callback handling. goBack picks its action
 * by comparing the displayed title to string resources.
 */
package com.calnovo.customer.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.activities.EmergencyContactsActivity;
import com.calnovo.customer.activities.SplashActivity;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.interfaces.HomePressedCallback;

import java.util.Locale;

import roboguice.RoboGuice;

public class HeaderWidget extends LinearLayout {
    public TextView mTv;
    public FrameLayout mContainer;
    private ImageView mBack;
    private ImageView mMenu;

    private TextView mLogout;
    private ImageView mSelectCity;

    /**
     * Read from the res-auto designTitle attribute before init runs. It is used only in the
     * layout-editor preview, where it falls back to "Header".
     */
    private String mDesignTitle;

    private LinearLayout mTrackingLayout;
    private LinearLayout mEditLayout;
    private ImageView mContract;
    private ImageView mShareRide;
    private ImageView mEditButton;
    private LinearLayout mSaveButton;

    private RelativeLayout parentLayout;

    /**
     * Stored by initialize. goBack, onDestroy and updateMenuItems all use it, so they rely on
     * initialize having run first.
     */
    private Activity mActivity;

    /**
     * Filled by RoboGuice in init, and only outside edit mode. In the layout preview these stay
     * null.
     */
    @Inject private Api mApi;
    @Inject private LoginPreferences mLoginPreferences;
    @Inject private PreferencesStorage mPreferencesStorage;

    @Inject private MenuUtility mMenuUtility;

    public HeaderWidget(Context context) {
        super(context);
        init(context);
    }

    /**
     * Read at click time, so it may be set before or after initialize. A null callback makes the
     * select-city tap do nothing.
     */
    private SelectCityCallback mSelectCityCallback;

    public HeaderWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDesignTitle = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "designTitle");
        init(context);
    }

    public HeaderWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDesignTitle = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "designTitle");
        init(context);
    }

    /**
     * When non-null, it takes over back handling in goBack completely. The ten-argument initialize
     * always overwrites it, possibly with null; the eight-argument boolean overload leaves
     * whatever was set before.
     */
    private HomePressedCallback homePressedCallback;

    private void init(Context context) {
        LayoutInflater.from(getContext()).inflate(R.layout.widget_header, this);
        parentLayout = findViewById(R.id.rl_parent_layout);
        mTv = findViewById(R.id.SL_titleText);

        // In the layout preview only the title is set. Every other view field and every injected
        // member stays null, so initialize cannot run in that mode.
        if (isInEditMode()) {
            if (mDesignTitle == null) mDesignTitle = "Header";
            mTv.setText(mDesignTitle);
        } else {
            mMenu = findViewById(R.id.menu_btn);
            mBack = findViewById(R.id.back_btn);
            mSelectCity = findViewById(R.id.select_city);
            mLogout = findViewById(R.id.logout);
            mTrackingLayout = findViewById(R.id.iv_contract);
            mEditLayout = findViewById(R.id.iv_edit_details);
            mContract = findViewById(R.id.legal_button);
            mShareRide = findViewById(R.id.share_ride_button);
            mEditButton = findViewById(R.id.edit_button);
            mSaveButton = findViewById(R.id.save_button);

            // Injection must finish before any initialize overload runs, since several of them
            // call mMenuUtility right away.
            RoboGuice.getInjector(context).injectMembers(this);
        }
    }

    public void initialize(Activity mActivity, String mode, boolean hamburgerOrBack,
                           MenuUtility.MenuItem designTitleId) {
        // Passes through the MenuItem seven-argument overload and ends in the ten-argument form
        // with no listeners, edit buttons, callback or text.
        initialize(mActivity, mode, hamburgerOrBack, designTitleId, null, null, false);
    }

    public void initialize(Activity mActivity, String mode, boolean hamburgerOrBack,
                           MenuUtility.MenuItem designTitleId, String text, OnClickListener textClickListener) {
        initialize(mActivity, mode, hamburgerOrBack, designTitleId, null, null, false, text, textClickListener);
    }


    public void initialize(Activity mActivity, String mode, boolean hamburgerOrBack, String title) {
        initialize(mActivity, mode, hamburgerOrBack, title, null, null, false);
    }

    public void initialize(Activity mActivity, String mode, boolean hamburgerOrBack, String title,
                           HomePressedCallback homePressedCallback) {
        initialize(mActivity, mode, hamburgerOrBack, title, null, null, false, homePressedCallback);
    }

    public void initialize(Activity mActivity, String mode, boolean hamburgerOrBack,
                           MenuUtility.MenuItem designTitleId, OnClickListener onContractClickListener,
                           OnClickListener onCarShareListener, boolean isEditVisible) {
        // Turns the menu item into a title string through the injected MenuUtility, so it needs
        // injection to have happened.
        initialize(mActivity, mode, hamburgerOrBack, mMenuUtility.getTitleForMenuItem(designTitleId, mActivity),
                onContractClickListener, onCarShareListener, isEditVisible);
    }

    public void initialize(Activity mActivity, String mode, boolean hamburgerOrBack,
                           MenuUtility.MenuItem designTitleId, OnClickListener onContractClickListener,
                           OnClickListener onCarShareListener, boolean isEditVisible, String text, OnClickListener textClickListener) {
        initialize(mActivity, mode, hamburgerOrBack, mMenuUtility.getTitleForMenuItem(designTitleId, mActivity),
                onContractClickListener, onCarShareListener, isEditVisible, text, textClickListener);
    }

    public void initialize(Activity mActivity, String mode, boolean hamburgerOrBack, String title, boolean isEditVisible) {
        // Delegates to the eight-argument overload whose last parameter is a boolean. It passes
        // null listeners and false for that overload's isEditVisible.
        initialize(mActivity, mode, hamburgerOrBack, title, null, null, false, isEditVisible);
    }

    public void initialize(Activity mActivity, String mode, boolean hamburgerOrBack, String title, boolean isEditVisible,
                           HomePressedCallback homePressedCallback) {
        // Stored here because the eight-argument overload this delegates to never assigns
        // homePressedCallback.
        this.homePressedCallback = homePressedCallback;
        initialize(mActivity, mode, hamburgerOrBack, title, null, null, false, isEditVisible);
    }

    public void initialize(Activity mActivity, String mode, boolean hamburgerOrBack, String title,
                           OnClickListener onContractClickListener, OnClickListener onCarShareListener,
                           boolean isEditVisible) {
        // The cast sends a null callback to the callback-taking eight-argument overload rather
        // than the boolean one.
        initialize(mActivity, mode, hamburgerOrBack, title, onContractClickListener, onCarShareListener, isEditVisible,
                (HomePressedCallback) null);
    }

    public void initialize(Activity mActivity, String mode, boolean hamburgerOrBack, String title,
                           OnClickListener onContractClickListener, OnClickListener onCarShareListener,
                           boolean isEditVisible, String text, OnClickListener textListener) {
        initialize(mActivity, mode, hamburgerOrBack, title, onContractClickListener, onCarShareListener,
                isEditVisible, (HomePressedCallback) null, text, textListener);
    }

    public void initialize(Activity mActivity, String mode, boolean hamburgerOrBack, String title,
                           OnClickListener onContractClickListener, OnClickListener onCarShareListener,
                           boolean isEditVisible, HomePressedCallback homePressedCallback) {
        initialize(mActivity, mode, hamburgerOrBack, title, onContractClickListener, onCarShareListener, isEditVisible,
                homePressedCallback, null, null);
    }

    public void initialize(Activity mActivity, String mode, boolean hamburgerOrBack, String title,
                           OnClickListener onContractClickListener, OnClickListener onCarShareListener,
                           boolean isEditVisible, HomePressedCallback homePressedCallback, String textToDisplay, OnClickListener textClickListener) {
        this.homePressedCallback = homePressedCallback;
        this.mActivity = mActivity;
        // The badge flag is reread from the "calnovo" shared preferences on every call. A missing
        // key means no badge.
        SharedPreferences sp = CalnovoApp.getInstance().getSharedPreferences("calnovo",
                Context.MODE_PRIVATE);
        boolean hasNotification = sp.getBoolean("show_notification_badge", false);
        // Works only because init already found mMenu; setHamberger does nothing while mMenu is
        // null.
        setHamberger(hasNotification);
        // In back mode both the arrow and its parent view call goBack, so taps anywhere on that
        // container also go back.
        if (hamburgerOrBack) {
            mBack.setVisibility(VISIBLE);
            mMenu.setVisibility(View.GONE);
            mBack.setOnClickListener(v -> goBack());
            ((View) mBack.getParent()).setOnClickListener(v -> {
                goBack();
            });
        } else {
            // In menu mode, the menu icon's parent toggles the menu and MenuUtility is bound to
            // this activity. The "header_without_back_button" mode instead hides both icons.
            if (!"header_without_back_button".equalsIgnoreCase(mode)) {
                mBack.setVisibility(View.GONE);
                mMenu.setVisibility(VISIBLE);
                ((View) mMenu.getParent()).setOnClickListener(v -> {
                    mMenuUtility.toggleMenu();
                });
                mMenuUtility.createMenuUtility(this.mActivity, mMenu);
            } else {
                mBack.setVisibility(GONE);
                mMenu.setVisibility(GONE);
            }
        }

        // This only turns the text action on. Passing null leaves its visibility and listener as
        // the layout or an earlier call left them.
        if (textToDisplay != null) {
            mLogout.setText(textToDisplay);
            mLogout.setVisibility(View.VISIBLE);
            mLogout.setOnClickListener(textClickListener);
        }
        // The same two listeners serve two button pairs. With edit off they drive contract and
        // share-ride; with edit on they drive edit and save. For example, isEditVisible=true with
        // two listeners shows only the edit layout, and the first listener handles edit taps.
        if (onContractClickListener != null && !isEditVisible) {
            mTrackingLayout.setVisibility(View.VISIBLE);
            mContract.setOnClickListener(onContractClickListener);
            mShareRide.setOnClickListener(onCarShareListener);
        }
        if (isEditVisible) {
            mEditLayout.setVisibility(View.VISIBLE);
            mEditButton.setOnClickListener(onContractClickListener);
            mSaveButton.setOnClickListener(onCarShareListener);
        }

        // mode is dereferenced here, so it must be non-null. The three single-line modes show the
        // single-line container, hide the double-line one and set the title. Any other mode leaves
        // the title text untouched.
        if (mode.equalsIgnoreCase("single_mode") || "single_mode_select_city".equalsIgnoreCase(mode)
                || "header_without_back_button".equalsIgnoreCase(mode)) {
            findViewById(R.id.SL_container).setVisibility(View.VISIBLE);
            findViewById(R.id.DL_container).setVisibility(View.GONE);
            mTv.setText(title);
            // Only this mode shows the select-city button. Every other single-line mode hides it.
            if ("single_mode_select_city".equalsIgnoreCase(mode)) {
                mSelectCity.setVisibility(View.VISIBLE);
                mSelectCity.setOnClickListener(v -> {
                    if (mSelectCityCallback != null) {
                        mSelectCityCallback.onSelectCityClick(v);
                    }
                });
            } else {
                mSelectCity.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Follows the same steps as the ten-argument form with three differences: it never reads the
     * badge flag, shows no text action, and keeps the stored callback. It can also apply a
     * translucent background and right-aligns the title.
     */
    public void initialize(Activity mActivity, String mode, boolean hamburgerOrBack, String title,
                           OnClickListener onContractClickListener, OnClickListener onCarShareListener,
                           boolean isEditVisible, boolean isTransperent) {
        this.mActivity = mActivity;
        if (isTransperent) {
            // Alpha 0.9 fades the whole header, children included, on top of the
            // transperent_header_widget background.
            parentLayout.setAlpha(0.9f);
            // setBackground exists from API 16 (Jelly Bean). Older devices fall back to the
            // deprecated setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                parentLayout.setBackground(getResources().getDrawable(R.drawable.transperent_header_widget));
            } else {
                parentLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.transperent_header_widget));
            }

        }
        if (hamburgerOrBack) {
            mBack.setVisibility(VISIBLE);
            mMenu.setVisibility(View.GONE);
            mBack.setOnClickListener(v -> goBack());
            ((View) mBack.getParent()).setOnClickListener(v -> goBack());
        } else {
            if (!"header_without_back_button".equalsIgnoreCase(mode)) {
                mBack.setVisibility(View.GONE);
                mMenu.setVisibility(VISIBLE);
                ((View) mMenu.getParent()).setOnClickListener(v -> {
                    mMenuUtility.toggleMenu();
                });
                mMenuUtility.createMenuUtility(this.mActivity, mMenu);
            } else {
                mBack.setVisibility(GONE);
                mMenu.setVisibility(GONE);
            }
        }
        if (onContractClickListener != null && !isEditVisible) {
            mTrackingLayout.setVisibility(View.VISIBLE);
            mContract.setOnClickListener(onContractClickListener);
            mShareRide.setOnClickListener(onCarShareListener);
        }
        if (isEditVisible) {
            mEditLayout.setVisibility(View.VISIBLE);
            mEditButton.setOnClickListener(onContractClickListener);
            mSaveButton.setOnClickListener(onCarShareListener);
        }
        if (mode.equalsIgnoreCase("single_mode") || "single_mode_select_city".equalsIgnoreCase(mode)
                || "header_without_back_button".equalsIgnoreCase(mode)) {
            findViewById(R.id.SL_container).setVisibility(View.VISIBLE);
            findViewById(R.id.DL_container).setVisibility(View.GONE);
            mTv.setText(title);

            // The unqualified LayoutParams here is LinearLayout.LayoutParams, inherited by this
            // class. The cast therefore needs mTv's parent to be a LinearLayout.
            LayoutParams layoutParams = (LayoutParams) mTv.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            mTv.setLayoutParams(layoutParams);

            if ("single_mode_select_city".equalsIgnoreCase(mode)) {
                mSelectCity.setVisibility(View.VISIBLE);
                mSelectCity.setOnClickListener(v -> {
                    if (mSelectCityCallback != null) {
                        mSelectCityCallback.onSelectCityClick(v);
                    }
                });
            } else {
                mSelectCity.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the activity stored by initialize, so it only makes sense after initialize has run.
     */
    public void onDestroy() {
        mMenuUtility.onDestroy(mActivity);
    }

    /**
     * Returns whatever MenuUtility reports, so the host can offer the back press to the menu
     * first.
     */
    public boolean onBackPressed() {
        return mMenuUtility.onBackPressed();
    }

    public void setSelectCityCallback(SelectCityCallback selectCityCallback) {
        this.mSelectCityCallback = selectCityCallback;
    }

    public interface SelectCityCallback {
        public void onSelectCityClick(View view);
    }

    /**
     * Clears the stored name and email on every back press, then takes exactly one action. A
     * HomePressedCallback wins if one is set. Otherwise the displayed title picks the branch by
     * matching string resources. For example, a login_title or register_title header opens
     * SplashActivity and then finishes. A title matching none of them finishes the activity, first
     * opening SplashActivity when no SSO token is stored.
     */
    private void goBack() {
        if (mPreferencesStorage != null) {
            mPreferencesStorage.removeNameEmail();
        }
        if (homePressedCallback != null) {
            homePressedCallback.onHomePressed();
        } else if (mTv.getText().equals(getResources().getString(R.string.profile_title))) {
            // For Arabic the slide animations are mirrored, so the exit direction matches
            // right-to-left layout.
            if (Locale.getDefault().getLanguage().equals("ar")) {
                mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
            } else {
                mActivity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
            mActivity.finish();
        } else if (mTv.getText().equals(getResources().getString(R.string.login_title))
                || mTv.getText().equals(getResources().getString(R.string.register_title))) {
            Intent intent = new Intent(mActivity, SplashActivity.class);
            mActivity.startActivity(intent);
            if (Locale.getDefault().getLanguage().equals("ar")) {
                mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
            } else {
                mActivity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
            mActivity.finish();
        } else if (mTv.getText().equals(getResources().getString(R.string.emergency_contacts))) {
            // The cast means an emergency_contacts title is only valid on that screen. With
            // changes pending, contactsChanged runs instead of closing the screen.
            EmergencyContactsActivity activity = (EmergencyContactsActivity) mActivity;
            if (activity.changed) {
                activity.contactsChanged();
            } else {
                mActivity.finish();
            }
        } else if (mTv.getText().equals(getResources().getString(R.string.calnovo))) {
            mActivity.finish();
        } else {
            // TextUtils.isEmpty treats a null token as empty, so a logged-out user lands on
            // SplashActivity before this activity finishes.
            if (mLoginPreferences != null && TextUtils.isEmpty(mLoginPreferences.getSsoToken())) {
                Intent intent = new Intent(mActivity, SplashActivity.class);
                mActivity.startActivity(intent);
            }
            if (Locale.getDefault().getLanguage().equals("ar")) {
                mActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
            } else {
                mActivity.overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
            mActivity.finish();
        }
    }

    public void setPreferencesStorage(PreferencesStorage preferencesStorage) {
        this.mPreferencesStorage = preferencesStorage;
    }

    public void setContainer(FrameLayout mContainer) {
        this.mContainer = mContainer;
    }

    public void toggleEditMode(boolean enableEdit) {
        // true shows Edit, hides Save and rebuilds the menu items; false shows Save and hides
        // Edit.
        if (enableEdit) {
            mEditButton.setVisibility(View.VISIBLE);
            mSaveButton.setVisibility(View.GONE);
            updateMenuItems();
        } else {
            mSaveButton.setVisibility(View.VISIBLE);
            mEditButton.setVisibility(View.GONE);
        }
    }

    public void updateMenuItems() {
        // Rebuilds the menu from the activity and menu icon that initialize stored, so it must run
        // after initialize.
        mMenuUtility.createMenuUtility(mActivity, mMenu, false);
    }

    public void changeTrackingHeaderString(String newTitle) {
        // goBack reads this text, so changing the title also changes which back action a press
        // triggers.
        mTv.setText(newTitle);
    }

    public void setHamberger(boolean isNotifyRed) {
        // mMenu is null in the layout preview, hence the guard. true selects the ic_ham_dot icon,
        // false the plain ic_hamburger icon.
        if (mMenu != null) {
            if (isNotifyRed) {
                mMenu.setImageResource(R.drawable.ic_ham_dot);
            } else {
                mMenu.setImageResource(R.drawable.ic_hamburger);
            }
        }
    }
}
