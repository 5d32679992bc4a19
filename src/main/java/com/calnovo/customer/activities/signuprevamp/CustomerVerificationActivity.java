/*
 * Runs a step-by-step customer sign-up and sign-in flow that shows one input fragment at a time
 * and then submits the collected details to the server. onCreate builds a list of steps from the
 * fields of the shared NewPerson customer that are still empty. moveToNextFragment then advances
 * an index into that list, swaps in the matching fragment and animates a progress bar, while back
 * presses pop the fragment back stack by step name and move the index back. Once the index passes
 * the last step, the details are submitted: success stores the returned account in preferences and
 * plays a success animation before opening profile verification, and failure maps a status code to
 * an error panel with retry or navigation actions. The public methods let the step screens send
 * the phone number, verify OTP and referral codes, sign in, and switch the previous and next
 * controls.
 */
package com.calnovo.customer.activities.signuprevamp;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.SplashActivity;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api.CountryCodes;
import com.calnovo.customer.api.RegistrationResponse;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.fragments.signuprevampfragments.CityFragment;
import com.calnovo.customer.fragments.signuprevampfragments.EmailFragment;
import com.calnovo.customer.fragments.signuprevampfragments.GenderFragment;
import com.calnovo.customer.fragments.signuprevampfragments.NameFragment;
import com.calnovo.customer.fragments.signuprevampfragments.OtpFragment;
import com.calnovo.customer.fragments.signuprevampfragments.PhoneDetailsFragment;
import com.calnovo.customer.fragments.signuprevampfragments.ReferralFragment;
import com.calnovo.customer.models.CountryPhoneCode;
import com.calnovo.customer.models.GenericResponse;
import com.calnovo.customer.models.InAppMessage;
import com.calnovo.customer.models.OtpAcknowledgement;
import com.calnovo.customer.models.PhoneNoVerificationRequest;
import com.calnovo.customer.utils.CrashnalyticsUtils;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.entity.NewPerson;
import com.calnovo.entity.Profile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import roboguice.fragment.RoboFragment;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Relies on its base class for the subscribe helpers used by the network calls and for the
 * hideKeyboard and showKeyboard hooks it overrides.
 */
public class CustomerVerificationActivity extends BaseCustomerSemiBoldActivity {

    public static final String TAG = CustomerVerificationActivity.class.getSimpleName();
    public static final String EXTRA_PERSON = "person";
    public static final String EXTRA_TYPE = "type";
    /**
     * Progress units per step. The bar's maximum is the step count times this value, so a 7-step
     * list gives 2100 and reaching step 3 animates to 900.
     */
    private static final int PROGRESS_BAR_FACTOR = 300;
    /**
     * Passed to setPhoneLogin for manual sign-ins in customerSignIn.
     */
    public static final String SIGN_IN = "1";
    /**
     * Key under which sendPhoneNo registers its subscription with the inherited subscribe helper.
     */
    public static final String SEND_OTP = "send_otp";
    /**
     * Ordered steps, built once in onCreate; the values of state index into this list.
     */
    private List<StateFragment> fragmentStateList;
    private TextView previous, errorMessage, errorHeader, customerCare, customerCarePhone;
    private FloatingActionButton nextOptionFAB;
    private FragmentManager fragmentManager;
    private ProgressBar verificationProgressBar, signupProgressBar;
    private LinearLayout profileComplete;
    private ConstraintLayout errorCL;
    private Button errorBtn;
    private ImageView errorImage;
    /**
     * When false, back does not step through fragments and only leaves for SplashActivity when the
     * back stack holds fewer than two entries. showPrevious and hidePrevious set it together with
     * the previous control's visibility.
     */
    private boolean isBackPressAllowed = true;
    /**
     * Bundle keys that carry each step's flags into its fragment's arguments.
     */
    public static final String NEXT_ENABLED = "next_enabled";
    public static final String PREVIOUS_ENABLED = "previous_enabled";
    private boolean smsPermissionGranted = false;
    /**
     * Index of the current step. It starts at -1 so the first moveToNextFragment lands on 0, and
     * it equals fragmentStateList.size() once the last step is passed and signup is submitted.
     */
    private int state = -1;
    private FrameLayout fragmentContainer;
    /**
     * Shared sign-up record that the steps fill and that this activity submits or signs in with.
     */
    private NewPerson mNewPerson;

    /**
     * Filled by injection rather than by these null initializers; the first read of any of them
     * happens in onCreate, through setData.
     */
    @Inject
    private LoginPreferences loginPreferences = null;
    @Inject
    private PreferencesStorage mPreferencesStorage = null;
    @Inject
    private Api mApi = null;
    @Inject
    private Analytics analytics = null;
    @Inject
    private AnalyticsProvider mAnalyticsProvider = null;
    @Inject
    private WalletProvider walletProvider = null;
    /**
     * Lazily loaded cache; see getCountryCodes.
     */
    private List<CountryPhoneCode> countryPhoneCodeList;
    private View nextIcon;

    /**
     * Takes the object from NewPerson.getInstance(), so every method here reads and writes that
     * same record.
     */
    public CustomerVerificationActivity() {
        mNewPerson = NewPerson.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        setContentView(R.layout.activity_customer_verification);
        // setData must run before createFragmentStateList because both read the shared record, and
        // the step list must exist before the progress bar maximum is set from its size.
        setData();
        createFragmentStateList();
        initializeVariables();
        attachListeners();
        // Must be assigned before startFragments begins the first transaction and before any back
        // press reads the stack.
        fragmentManager = getSupportFragmentManager();

        // With 6 steps the maximum is 1800. With an empty list the maximum is 0, and the first
        // advance goes straight to submission.
        verificationProgressBar.setMax(fragmentStateList.size() * PROGRESS_BAR_FACTOR);
        verificationProgressBar.setInterpolator(new DecelerateInterpolator());
        verificationProgressBar.setProgress(0);
        startFragments();
    }

    /**
     * Jumps to one step outside the normal sequence; the error panel's verify action uses it to
     * show the OTP screen. Each popBackStack call is queued rather than run, so the count read by
     * the loop stays fixed and one pop is queued per existing entry before the new fragment is
     * added.
     */
    private void startUpSpecificScreen(StateFragment stateFragment) {
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
        // Restores the container that gotoNextActivity faded to zero alpha or that sign-in errors
        // hid; its visibility is set back to VISIBLE once the fade completes.
        fragmentContainer.animate().alpha(1.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                fragmentContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        String mFragment = stateFragment.fragmentName;
        boolean mPrevious = stateFragment.previousEnabled;
        RoboFragment fragment = getFragment(mFragment, stateFragment.nextEnabled, mPrevious);
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        transaction.replace(R.id.fragment_container, fragment);
        // The entry is named with the step key, so onBackPressed can pop back to it by name.
        transaction.addToBackStack(mFragment);
        transaction.commit();
    }


    private void attachListeners() {
        // showPrevious replaces this listener with onPreviousClickListener, and hidePrevious
        // clears it to null.
        previous.setOnClickListener(v -> this.onBackPressed());
    }

    @Override
    public void hideKeyboard() {
        // Changes the window's soft input mode rather than hiding the keyboard from a focused
        // view, so it governs the keyboard when the window takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Hides the keyboard from whichever view has focus. It does nothing when no view has focus or
     * the input method service is unavailable.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void showKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Fills the error panel without showing it; showError makes it visible. A null btnText hides
     * the button, and the customer care text and dial action appear only when showCustomerCare is
     * true.
     */
    private void setError(int errorImage, String errorHeader, String errorMessage, String btnText,
                          View.OnClickListener onClickListener, boolean showCustomerCare) {
        this.errorImage.setImageDrawable(getResources().getDrawable(errorImage));
        this.errorHeader.setText(errorHeader);
        this.errorMessage.setText(errorMessage);
        if (btnText != null) {
            errorBtn.setText(btnText);
            errorBtn.setOnClickListener(onClickListener);
        } else {
            errorBtn.setVisibility(View.GONE);
            errorBtn.setVisibility(View.GONE);
        }
        if (showCustomerCare) {
            customerCare.setVisibility(View.VISIBLE);
            customerCarePhone.setOnClickListener(onCustomerCareNoClick);
            customerCarePhone.setVisibility(View.VISIBLE);
        } else {
            customerCare.setVisibility(View.GONE);
            customerCarePhone.setVisibility(View.GONE);
            customerCarePhone.setOnClickListener(null);
        }
    }

    private void showError() {
        errorCL.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorCL.setVisibility(View.GONE);
    }

    /**
     * Maps a status from the signup or sign-in task to panel content. Status 3 leads to the OTP
     * screen with previous hidden and the finish icon shown. 403 shows customer care and restarts
     * from SplashActivity. 5, 500 and any other value offer a retry that resubmits the signup.
     */
    private void getError(int error) {

        switch (error) {
            case 3:
                setError(R.drawable.ic_verify,
                        getString(R.string.verify_your_mobile_number),
                        getString(R.string.verify_mobile_no_message),
                        getString(R.string.verify_cta),
                        v -> {
                            hideError();
                            convertNextToFinish();
                            hidePrevious();
                            startUpSpecificScreen(new StateFragment(CustomerFragmentConstants.CUSTOMER_OTP_VERIFICATION, true, false));
                        }, false);
                break;
            case 403:
                setError(R.drawable.ic_ac_excd,
                        getString(R.string.accounts_exceeded),
                        getString(R.string.accounts_exceeded_message),
                        getString(R.string.login_caps),
                        v -> {
                            startActivity(new Intent(this, SplashActivity.class));
                            finish();
                        }, true);
                break;
            case 5:
                setError(R.drawable.ic_no_internet,
                        getString(R.string.check_your_internet_connection),
                        getString(R.string.check_internet_connection_message),
                        getString(R.string.retry_caps),
                        v -> {
                            hideError();
                            submitCustomerSignup();
                        }, false);
                break;
            case 500:
                setError(R.drawable.ic_server_er,
                        getString(R.string.internal_server_error),
                        getString(R.string.internal_server_message),
                        getString(R.string.retry_caps),
                        v -> {
                            hideError();
                            submitCustomerSignup();
                        }, false);
                break;
            default:
                setError(R.drawable.ic_error,
                        getString(R.string.something_went_wrong),
                        getString(R.string.saved_details_message),
                        getString(R.string.retry_caps),
                        v -> {
                            hideError();
                            submitCustomerSignup();
                        }, false);
        }

    }

    /**
     * ACTION_DIAL opens the dialer with the number from the string resource filled in; the user
     * still has to place the call.
     */
    View.OnClickListener onCustomerCareNoClick = view -> {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(getString(R.string.tel_customer_care_phone_no)));
        startActivity(intent);
    };

    /**
     * Copies the stored referral code, uppercased, into the record. For facebook sign-ins it also
     * copies in the gender stored from the social login. mNewPerson.oauthType must not be null
     * here, since equals is called on it.
     */
    private void setData() {
        if (loginPreferences.getReferralCode() != null)
            mNewPerson.customer.setReferralCode(loginPreferences.getReferralCode().toUpperCase());

        if (mNewPerson.oauthType.equals("facebook"))
            mNewPerson.customer.setGender(mPreferencesStorage.getSocialGender());
        Log.d(TAG, "setIntentData: " + (mNewPerson != null ? mNewPerson.toString() : null));
    }

    /**
     * Looks up views in the layout set by onCreate, so it must run after setContentView; it ends
     * by loading the country code cache.
     */
    private void initializeVariables() {
        verificationProgressBar = findViewById(R.id.pv_update);
        nextOptionFAB = findViewById(R.id.pv_next_fab);
        previous = findViewById(R.id.pv_previous);
        profileComplete = findViewById(R.id.profile_verification_success);
        signupProgressBar = findViewById(R.id.progressBar);
        errorMessage = findViewById(R.id.error_message);
        errorBtn = findViewById(R.id.error_cta);
        errorHeader = findViewById(R.id.error_header);
        errorImage = findViewById(R.id.error_image);
        errorCL = findViewById(R.id.error_cl);
        customerCare = findViewById(R.id.customer_care_message);
        customerCarePhone = findViewById(R.id.customer_care_no);
        fragmentContainer = findViewById(R.id.fragment_container);
        getCountryCodes();
    }

    /**
     * Re-enables back navigation and fades the previous control in over 650 ms. The control
     * becomes visible as soon as the fade starts, fillAfter keeps the final alpha, and
     * clearAnimation drops any running fade before the new one begins.
     */
    public void showPrevious() {
        isBackPressAllowed = true;
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        animation.setDuration(650);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                previous.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        previous.setOnClickListener(onPreviousClickListener);
        previous.clearAnimation();
        previous.startAnimation(animation);
    }

    /**
     * Changes only the floating button's icon, not its click listener.
     */
    public void convertNextToFinish() {
        nextOptionFAB.setImageResource(R.drawable.ic_check);
    }

    public void convertFinishToNext() {
        nextOptionFAB.setImageResource(R.drawable.ic_next);
    }

    /**
     * Blocks step-by-step back navigation and fades the previous control out over 400 ms. The
     * click listener is removed at once, while GONE is set only when the fade ends.
     */
    public void hidePrevious() {
        isBackPressAllowed = false;
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animation.setFillAfter(true);
        animation.setDuration(400);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                previous.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        previous.setOnClickListener(null);
        previous.clearAnimation();
        previous.startAnimation(animation);
    }


    /**
     * Shows the step at index state, or submits signup once state passes the last index. For a
     * 5-step list, state 5 calls gotoNextActivity and no transaction is made.
     */
    public void changeFragment(int state) {
        int next = fragmentStateList.size() - 1;
        if (state > next) {
            gotoNextActivity();
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        try {
            String mFragment = fragmentStateList.get(state).fragmentName;
            boolean mPrevious = fragmentStateList.get(state).previousEnabled;
            RoboFragment fragment = getFragment(mFragment, fragmentStateList.get(state).nextEnabled, mPrevious);
            // The first step uses entry and exit animations only, with a completion exit when it
            // is also the last step. Later steps also pass pop animations, which play when
            // onBackPressed pops the back stack.
            if (state == 0) {
                if (state == next)
                    transaction.setCustomAnimations(
                            R.anim.sign_up_start,
                            R.anim.sign_up_complete);
                else
                    transaction.setCustomAnimations(
                            R.anim.sign_up_start,
                            R.anim.sign_up_slide_out_top);
            } else {
                transaction.setCustomAnimations(R.anim.sign_up_slide_in_bottom,
                        R.anim.sign_up_slide_out_top,
                        R.anim.sign_up_slide_in_top,
                        R.anim.sign_up_slide_out_bottom);
            }
            transaction.replace(R.id.fragment_container, fragment);
            transaction.addToBackStack(mFragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the screen name through MyWebengage each time the activity starts.
        MyWebengage.trackScreen("Sign Up");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
    }

    /**
     * Set on the previous control by showPrevious, so tapping it behaves like the system back key.
     */
    View.OnClickListener onPreviousClickListener = view -> onBackPressed();

    /**
     * Changes back handling without touching the previous control's visibility or listener.
     */
    public void setBackPressed(boolean backPressed) {
        this.isBackPressAllowed = backPressed;
    }

    /**
     * With back allowed and more than one entry, state drops by one and the stack is popped down
     * to that step's named entry. Flag 0 keeps the named entry on top, so going back from state 3
     * removes only the step 3 entry. With one entry or none, back finishes the activity. When back
     * is blocked, it acts only with fewer than two entries, opening SplashActivity instead.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed: ");
        if (isBackPressAllowed) {
            if (fragmentManager.getBackStackEntryCount() > 1) {
                // Once state equals the list size, as after signup has started, this branch does
                // nothing, which keeps the lookup below inside the list.
                if (state < fragmentStateList.size()) {
                    state--;
                    progressBackward(state);
                    fragmentManager.popBackStackImmediate(fragmentStateList.get(state).fragmentName, 0);
                }
            } else {
                finish();
            }
        } else {
            if (fragmentManager.getBackStackEntryCount() < 2) {
                startActivity(new Intent(this, SplashActivity.class));
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                finish();
            }
        }
    }

    private void startFragments() {
        moveToNextFragment();
    }

    /**
     * Advances one step. The progress update runs even when changeFragment has started submission,
     * so passing the last step fills the bar to its maximum; for example, state 7 of a 7-step list
     * animates to 2100.
     */
    public void moveToNextFragment() {
        state++;
        changeFragment(state);
        progressForward(state);
    }

    /**
     * Builds steps only when the record has no phone; with a phone already set, the list stays
     * empty and onCreate goes straight to submission. The sequence is phone, OTP, then name and
     * email when they are empty, then referral, gender and city, giving 5 to 7 entries. The first
     * step after OTP always has previousEnabled false; with a name but no email, for example, the
     * list is phone, OTP, email with previous disabled, referral, gender, city.
     */
    private void createFragmentStateList() {
        fragmentStateList = new ArrayList<>();
        if (TextUtils.isEmpty(mNewPerson.customer.getPhone())) {
            fragmentStateList.add(new StateFragment(CustomerFragmentConstants.CUSTOMER_PHONE_NO, true, false));
            fragmentStateList.add(new StateFragment(CustomerFragmentConstants.CUSTOMER_OTP_VERIFICATION, true, true));
            if (TextUtils.isEmpty(mNewPerson.customer.getName())) {
                fragmentStateList.add(new StateFragment(CustomerFragmentConstants.CUSTOMER_NAME, true, false));
                if (TextUtils.isEmpty(mNewPerson.customer.getEmail())) {
                    fragmentStateList.add(new StateFragment(CustomerFragmentConstants.CUSTOMER_EMAIL, true, true));
                }
                fragmentStateList.add(new StateFragment(CustomerFragmentConstants.CUSTOMER_REFERRAL, true, true));
            } else {
                if (TextUtils.isEmpty(mNewPerson.customer.getEmail())) {
                    fragmentStateList.add(new StateFragment(CustomerFragmentConstants.CUSTOMER_EMAIL, true, false));
                    fragmentStateList.add(new StateFragment(CustomerFragmentConstants.CUSTOMER_REFERRAL, true, true));
                } else {
                    fragmentStateList.add(new StateFragment(CustomerFragmentConstants.CUSTOMER_REFERRAL, true, false));
                }
            }
            fragmentStateList.add(new StateFragment(CustomerFragmentConstants.CUSTOMER_GENDER, true, true));
            fragmentStateList.add(new StateFragment(CustomerFragmentConstants.CUSTOMER_CITY, true, true));
        }
    }

    /**
     * Ends the step sequence: back is blocked, the next button disappears and the container fades
     * to zero alpha and then GONE. submitCustomerSignup starts right away and does not wait for
     * the fade to finish.
     */
    private void gotoNextActivity() {
        hidePrevious();
        nextOptionFAB.setVisibility(View.GONE);
        fragmentContainer.animate().alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                fragmentContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        submitCustomerSignup();


    }


    /**
     * Step keys. getFragment switches on them, and they also serve as back stack entry names.
     */
    class CustomerFragmentConstants {
        static final String CUSTOMER_PHONE_NO = "customer_phone_no";
        static final String CUSTOMER_NAME = "customer_name";
        static final String CUSTOMER_EMAIL = "customer_email";
        static final String CUSTOMER_GENDER = "customer_gender";
        static final String CUSTOMER_CITY = "customer_city";
        static final String CUSTOMER_OTP_VERIFICATION = "customer_otp_verification";
        static final String CUSTOMER_REFERRAL = "customer_referral";
    }

    /**
     * Creates a new fragment for a step key and passes both flags in its arguments; an unknown key
     * returns null.
     */
    private RoboFragment getFragment(String fragmentConstant, boolean nextEnabled, boolean previousEnabled) {
        Bundle bundle;
        switch (fragmentConstant) {
            case CustomerFragmentConstants.CUSTOMER_EMAIL:
                RoboFragment emailDetailsFragment = new EmailFragment();
                bundle = new Bundle();
                bundle.putBoolean(PREVIOUS_ENABLED, previousEnabled);
                bundle.putBoolean(NEXT_ENABLED, nextEnabled);
                emailDetailsFragment.setArguments(bundle);
                return emailDetailsFragment;

            case CustomerFragmentConstants.CUSTOMER_OTP_VERIFICATION:
                RoboFragment otpFragment = new OtpFragment();
                bundle = new Bundle();
                bundle.putBoolean(PREVIOUS_ENABLED, previousEnabled);
                bundle.putBoolean(NEXT_ENABLED, nextEnabled);
                otpFragment.setArguments(bundle);
                return otpFragment;

            case CustomerFragmentConstants.CUSTOMER_NAME:
                RoboFragment nameDetailsFragment = new NameFragment();
                bundle = new Bundle();
                bundle.putBoolean(PREVIOUS_ENABLED, previousEnabled);
                bundle.putBoolean(NEXT_ENABLED, nextEnabled);
                nameDetailsFragment.setArguments(bundle);
                return nameDetailsFragment;

            case CustomerFragmentConstants.CUSTOMER_CITY:
                RoboFragment cityDetailsFragment = new CityFragment();
                bundle = new Bundle();
                bundle.putBoolean(PREVIOUS_ENABLED, previousEnabled);
                bundle.putBoolean(NEXT_ENABLED, nextEnabled);
                cityDetailsFragment.setArguments(bundle);
                return cityDetailsFragment;

            case CustomerFragmentConstants.CUSTOMER_PHONE_NO:
                RoboFragment customerPhoneFragment = new PhoneDetailsFragment();
                bundle = new Bundle();
                bundle.putBoolean(PREVIOUS_ENABLED, previousEnabled);
                bundle.putBoolean(NEXT_ENABLED, nextEnabled);
                customerPhoneFragment.setArguments(bundle);
                return customerPhoneFragment;

            case CustomerFragmentConstants.CUSTOMER_GENDER:
                RoboFragment customerGenderFragment = new GenderFragment();
                bundle = new Bundle();
                bundle.putBoolean(PREVIOUS_ENABLED, previousEnabled);
                bundle.putBoolean(NEXT_ENABLED, nextEnabled);
                customerGenderFragment.setArguments(bundle);
                return customerGenderFragment;
            case CustomerFragmentConstants.CUSTOMER_REFERRAL:
                RoboFragment customerReferralFragment = new ReferralFragment();
                bundle = new Bundle();
                bundle.putBoolean(PREVIOUS_ENABLED, previousEnabled);
                bundle.putBoolean(NEXT_ENABLED, nextEnabled);
                customerReferralFragment.setArguments(bundle);
                return customerReferralFragment;
            default:
                return null;
        }
    }

    /**
     * Animates from the bar's current value to state times PROGRESS_BAR_FACTOR over 800 ms, so
     * entering step 2 goes to 600.
     */
    public void progressForward(int state) {
        int currentProgress = verificationProgressBar.getProgress();
        ObjectAnimator mProgressBar = ObjectAnimator.ofInt(verificationProgressBar, "progress", currentProgress, state * PROGRESS_BAR_FACTOR);
        mProgressBar.setDuration(800);
        mProgressBar.setInterpolator(new DecelerateInterpolator());
        mProgressBar.start();
    }

    /**
     * Same animation as progressForward, toward a lower target; going back from step 3 to step 2
     * moves the bar from 900 down to 600.
     */
    public void progressBackward(int state) {
        int currentProgress = verificationProgressBar.getProgress();
        ObjectAnimator mProgressBar = ObjectAnimator.ofInt(verificationProgressBar, "progress", currentProgress, state * PROGRESS_BAR_FACTOR);
        mProgressBar.setDuration(800);
        mProgressBar.setInterpolator(new DecelerateInterpolator());
        mProgressBar.start();
    }

    public Api getmApi() {
        return mApi;
    }

    public void setSmsPermissionGranted(boolean smsPermissionGranted) {
        this.smsPermissionGranted = smsPermissionGranted;
    }

    public PreferencesStorage getmPreferencesStorage() {
        return mPreferencesStorage;
    }

    public LoginPreferences getLoginPreferences() {
        return loginPreferences;
    }

    /**
     * One step: its key plus the next and previous flags handed to its fragment.
     */
    private class StateFragment {
        private String fragmentName;
        private boolean nextEnabled;
        private boolean previousEnabled;

        public StateFragment(String fragmentName, boolean nextEnabled, boolean previousEnabled) {
            this.fragmentName = fragmentName;
            this.nextEnabled = nextEnabled;
            this.previousEnabled = previousEnabled;
        }
    }

    public FloatingActionButton getNextButton() {
        return nextOptionFAB;
    }

    public TextView getPreviousButton() {
        return previous;
    }

    /**
     * Clears the stored banner before fetching, so a failed request leaves no banner stored;
     * errors and completion are ignored.
     */
    public void updateBannerMessages() {
        mPreferencesStorage.setLatestBanner(null);
        NetworkSubscriber<List<InAppMessage>> subscriber =

                new NetworkSubscriber<List<InAppMessage>>(this, true) {
                    @Override
                    public void onNext(List<InAppMessage> inAppMessages) {
                        // Keeps the message with the largest createdAt. On ties the first one
                        // wins, values at or below 0 are never picked, and an empty list stores
                        // null.
                        long latest = 0;
                        InAppMessage latestInApp = null;
                        for (InAppMessage inAppMessage : inAppMessages) {
                            if (inAppMessage.getCreatedAt() > latest) {
                                latest = inAppMessage.getCreatedAt();
                                latestInApp = inAppMessage;
                            }
                        }
                        mPreferencesStorage.setLatestBanner(latestInApp);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                };
        // The request runs on the io scheduler and results arrive on the main thread, where the
        // preference write happens.
        subscribe(mApi.getCustomerApi().getBannerMessages().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber));
    }

    /**
     * Writes the server's account data into both preference stores. loginPreferences.setAccount
     * runs first because the profile copied into mPreferencesStorage, and the mandatory field
     * check at the end, are read back from loginPreferences.
     */
    private void setAccount(RegistrationResponse response) {
        Log.d(TAG, "name = " + response.getName());
        Log.d(TAG, "email = " + response.getEmail());

        loginPreferences.setAccount(response);
        mPreferencesStorage.setProfile(loginPreferences.getProfile());
        mPreferencesStorage.setServerBasedSuggestion(response.isServerBasedSuggestion());
        mPreferencesStorage.setHasOrders(response.hasOrders());
        mPreferencesStorage.setHoliday(response.getHoliday());
        mPreferencesStorage.setLastWorkingDay(response.getLastWorkingDay());
        mPreferencesStorage.setTwoColumn(response.isTwoColumn());

        if (response.getCountry() != null) {
            // The country name is turned into a dialing code and stored with a plus prefix; a
            // returned code of 91 is stored as +91.
            String code = CountryCodes.getCountryCodeFromCountryName(this, response.getCountry());
            Log.d(TAG, "code=" + code);
            mPreferencesStorage.storeCountryCode("+" + code);
        }
        Log.d(TAG, "response.getCountry()=" + response.getCountry());
        mPreferencesStorage.storeEmailID(response.getEmail());
        mPreferencesStorage.storeName(response.getName());
        mPreferencesStorage.storePhoneNumber(response.getPhone());
        mPreferencesStorage.storeCountry(response.getCountry());
        mPreferencesStorage.setAssistancePhone(response.getAssistancePhone());
        mPreferencesStorage.setMandatoryCustomerFields(response.getMandatoryCustomerFields());
        // Stores profile completeness as 1 or 0, using the check in ProfileVerificationActivity
        // against the stored mandatory fields.
        if (ProfileVerificationActivity.checkMandatoryFields(loginPreferences.getProfile(), mPreferencesStorage)) {
            mPreferencesStorage.setProfileComplete(1);
        } else {
            mPreferencesStorage.setProfileComplete(0);
        }
    }

    /**
     * Fades out the step progress bar and plays the success view in, then out after a 1500 ms
     * offset. The out animation starts from the in animation's end callback, and its own end hides
     * the view and opens profile verification. fillAfter keeps each animation's final state on
     * screen between the two.
     */
    private void showProfileCreationSuccess() {
        verificationProgressBar.animate().alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                verificationProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        Animation successAnimation = AnimationUtils.loadAnimation(this,
                R.anim.sign_up_success);
        Animation successOutAnimation = AnimationUtils.loadAnimation(this,
                R.anim.sign_up_success_out);
        successAnimation.setFillAfter(true);
        successOutAnimation.setFillAfter(true);
        successOutAnimation.setStartOffset(1500);
        profileComplete.setVisibility(View.VISIBLE);
        successOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                profileComplete.setVisibility(View.INVISIBLE);
                moveToNextScreen(mPreferencesStorage.getProfile());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        successAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                profileComplete.startAnimation(successOutAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        profileComplete.startAnimation(successAnimation);

    }

    /**
     * Finishing here keeps back from profile verification from returning to sign-up.
     */
    private void moveToNextScreen(Profile profile) {
        Intents.openProfileVerificationActivity(this, profile);
        finish();

    }

    /**
     * Submits the shared customer record through SignCustomerTaskNew. It is called when the steps
     * run out and by the retry buttons on the error panel; onExecute shows the spinner until a
     * result arrives.
     */
    public void submitCustomerSignup() {
        new SignCustomerTaskNew(getApplicationContext(), this) {
            @Override
            void onExecute() {
                signupProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            void onSuccess(RegistrationResponse response) {
                signupProgressBar.setVisibility(View.GONE);
                // City and preferred city go into a separately named shared preferences file;
                // apply writes it without blocking the main thread.
                SharedPreferences mPrefs = getSharedPreferences("com.taxipixi.taxiexchange.login", MODE_PRIVATE);
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("city", response.getCity());
                editor.putString("preferred_city", response.getPreferredCity());
                editor.apply();
                // These fields are written again by setAccount below.
                mPreferencesStorage.storePhoneNumber(response.getPhone());
                mPreferencesStorage.setServerBasedSuggestion(response.isServerBasedSuggestion());
                mPreferencesStorage.setHasOrders(response.hasOrders());
                mPreferencesStorage.setHoliday(response.getHoliday());
                mPreferencesStorage.setLastWorkingDay(response.getLastWorkingDay());
                mPreferencesStorage.setTwoColumn(response.isTwoColumn());

                Bundle bundle = new Bundle();
                bundle.putString("city", response.getCity());
                bundle.putString("referral_code", mNewPerson.customer.getReferralCode());
                MyFirebaseAnalaytics.logEvent(getApplicationContext(), "sign_up_complete", bundle);

                // setAccount must run before the success animation, because the animation's end
                // reads the stored profile.
                setAccount(response);

                showProfileCreationSuccess();
            }

            // Shows the mapped error panel; for statuses 5 and 500, its retry resubmits through
            // this same method.
            @Override
            void onError(int status) {
                signupProgressBar.setVisibility(View.GONE);
                getError(status);
                showError();
            }
        }.SignCustomer(mNewPerson.customer, mApi, loginPreferences, mPreferencesStorage);
    }

    /**
     * Signs in an existing customer with the shared record; manual sign-ins are flagged with
     * SIGN_IN first.
     */
    public void customerSignIn() {
        String oauthType = mNewPerson.oauthType;

        if (oauthType.equals("manual"))
            mNewPerson.customer.setPhoneLogin(SIGN_IN);

        new VerifySocialLoginTaskNew(this) {
            @Override
            protected void onSuccessResponse(RegistrationResponse registrationResponse) {
                // A null response returns without any change, leaving the screen as it is.
                if (registrationResponse == null) {
                    return;
                }
                logOTPVerifiedWebEngageEvent(registrationResponse);
                analytics.logEvent(Analytics.Event.AUTHORIZE, Analytics.Parameter.USED, mNewPerson.customer
                        .getOauthType());
                loginPreferences.setPhoto(mNewPerson.customer.getPhoto());
                // setAccount runs before loginPreferences.getId() and getProfile() are read below.
                setAccount(registrationResponse);
                mNewPerson.customer.setName(registrationResponse.getName());
                CrashnalyticsUtils.setUserInfo(CustomerVerificationActivity.this, mPreferencesStorage, loginPreferences.getId());
                Intents.startInAppNotificationService(mApp, false);
                updateBannerMessages();
                walletProvider.sync();
                mNewPerson.type = oauthType;

                // Manual sign-ins open the greeting screen with the stored profile; all other
                // types open the start screen.
                if (oauthType.equals("manual")) {
                    Intents.openGreetingScreen(CustomerVerificationActivity.this, loginPreferences.getProfile());
                } else {
                    Intents.openStartScreen(CustomerVerificationActivity.this, mPreferencesStorage, mAnalyticsProvider);
                }
                loginPreferences.isLoggedIn();
                finish();
            }

            // Hides the step controls and container so only the error panel shows; status 3 on
            // that panel brings the container back with the OTP step.
            @Override
            protected void onError(int status) {
                signupProgressBar.setVisibility(View.GONE);
                hidePrevious();
                nextOptionFAB.setVisibility(View.GONE);
                fragmentContainer.setVisibility(View.GONE);
                getError(status);
                showError();
            }
        }.SignInCustomer(mNewPerson.customer, mApi, loginPreferences, mPreferencesStorage);
    }

    /**
     * Sends the OTP verified event with a channel taken from oauthType: facebook and google map to
     * themselves, and any other value, manual included, maps to phone. Name and email are added
     * only when a response is given.
     */
    public void logOTPVerifiedWebEngageEvent(@Nullable RegistrationResponse registrationResponse) {
        Map<String, Object> data = new HashMap<>();
        switch (mNewPerson.oauthType) {
            case "facebook":
                data.put("channel", "facebook");
                break;
            case "google":
                data.put("channel", "google");
                break;
            default:
                data.put("channel", "phone");
                break;
        }
        data.put("phone_no", mNewPerson.customer.getPhone());
        if (registrationResponse != null) {
            data.put("name", registrationResponse.getName());
            data.put("email", registrationResponse.getEmail());
        }
        MyWebengage.logEvent("OTP verified", data);
    }

    /**
     * Reads the list from preferences on the first call and reuses it afterwards. A null result is
     * not cached, so the next call reads again.
     */
    public List<CountryPhoneCode> getCountryCodes() {
        if (countryPhoneCodeList == null) {
            countryPhoneCodeList = mPreferencesStorage.getCountryPhoneCodeList();
        }
        return countryPhoneCodeList;
    }

    /**
     * Returns the request set to run on the io scheduler and deliver on the main thread. Nothing
     * here subscribes, so the caller must.
     */
    public Observable verifyReferralCode(String referralCode) {
        return mApi.getCustomerApi().verifyReferralCode(referralCode).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Unlike the verify methods, this subscribes at once and registers the subscription under
     * SEND_OTP. The request carries the record's phone and city and the default locale's language
     * code, such as en.
     */
    public void sendPhoneNo(Subscriber<GenericResponse> mSubscriber) {
        subscribe(SEND_OTP, mApi.getCustomerApi()
                .sendPhoneNo(new PhoneNoVerificationRequest(mNewPerson.customer.getPhone(), mNewPerson.customer.getCity(), Locale.getDefault().getLanguage())).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(mSubscriber));
    }

    /**
     * Sends the record's phone with the entered code, so the phone must already be set. It uses
     * the same scheduling as verifyReferralCode, and the caller must subscribe.
     */
    public Observable verifyOTP(String otp) {
        return mApi.getCustomerApi().verifyOTP(new OtpAcknowledgement(mNewPerson.customer.getPhone(), otp)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
