/*
 * Runs a four-step signup wizard that collects a customer's home and work locations and commute
 * timings, then submits the resulting Profile to the customer API. onCreate loads the Profile from
 * the intent or from stored preferences and builds an ordered list of StateFragment steps. It then
 * shows the first step, and moveToNextFragment advances the shared state index one step at a time.
 * When the index passes the last step, the Profile is sent: success stores it and opens the start
 * screen, failure returns to the last step, and a 401 response triggers a full logout. Static
 * helpers check mandatory profile fields, timings and gender, and add a red star to mandatory
 * labels.
 */
package com.calnovo.customer.activities.signuprevamp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.google.inject.Inject;
import com.calnovo.api.ApiConstants;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.database.NotificationDatabaseConnector;
import com.calnovo.customer.fragments.signuprevampfragments.GenericLocationFragment;
import com.calnovo.customer.fragments.signuprevampfragments.HomeWorkIntroFragment;
import com.calnovo.customer.fragments.signuprevampfragments.WorkHomeTimeFragment;
import com.calnovo.customer.utils.AddressSelectorUtils;
import com.calnovo.entity.NewPerson;
import com.calnovo.entity.Profile;
import com.calnovo.http.HttpHandler;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.widget.ToastFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.HttpException;

import roboguice.fragment.RoboFragment;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements OnConnectionFailedListener so the auto-managed client from getGeoApiClient reports
 * connection failures to onConnectionFailed.
 */
public class ProfileVerificationActivity extends BaseCustomerSemiBoldActivity implements GoogleApiClient.OnConnectionFailedListener {
    public static final String PROFILE_RELAXED = "profile_relaxed";
    public static final String PROFILE_STRICT = "profile_strict";
    public static String TAG = "InterStageProfileUpdate";
    /**
     * Values passed to setProfileComplete: 1 after a successful update, 0 after a failed one.
     */
    public static int PROFILE_MANDATORY_FIELD_COMPLETE = 1;
    public static int PROFILE_MANDATORY_FIELD_INCOMPLETE = 0;
    /**
     * Bundle argument keys that getFragment puts into each step fragment's arguments.
     */
    public final static String PREVIOUS_ENABLED = "previous_enabled";
    public final static String NEXT_ENABLED = "next_enabled";
    public final static String KEYBOARD_CLOSE = "keyboard_close";

    private FragmentManager fragmentManager;
    public NewPerson mNewPerson = NewPerson.getInstance();
    @Inject
    public SharedPreferences mPreferences;

    /**
     * Preference key that logout resets to false.
     */
    private final static String ORDERS_ARE_FETCHED = "orders are fetched";

    @Inject
    private PreferencesStorage mPreferencesStorage = null;
    @Inject
    private Api mApi = null;


    private TextView previous, skip;
    private FloatingActionButton next;
    private List<StateFragment> fragmentList;
    /**
     * Index into fragmentList of the current step. It starts at -1, so the first
     * moveToNextFragment makes it 0. While a submit is in flight it equals fragmentList.size().
     */
    private int state = -1;
    private Profile profile;

    private InputMethodManager mInputMethodManager;
    /**
     * Gates onBackPressed: while false, back presses are ignored entirely. showPrevious,
     * hidePrevious and setBackPressAllowed change it.
     */
    private boolean isBackPressAllowed;
    private FrameLayout progressbarFrameLayout;
    private GoogleApiClient mGeoApiClient = null;
    /**
     * Counts connection failures of the geo client; onConnectionFailed uses it to cap reconnect
     * attempts.
     */
    private int apicount = 0;


    @Inject
    private AnalyticsProvider mAnalyticsProvider;
    @Inject
    private LoginPreferences mLoginPreferences;
    @Inject
    private HttpHandler mHttpHandler;
    /**
     * Field identifiers compared against the server-provided mandatory list in
     * checkMandatoryFields. PROFILE_GENDER and PROFILE_DOB have no case there, so listing them
     * imposes no check.
     */
    public static final String PROFILE_GENDER = "profile_gender";
    public static final String PROFILE_DOB = "profile_dob";
    public static final String HOME_PREFERENCES = "home_preferences";
    public static final String WORK_PREFERENCES = "work_preferences";
    public static final String HOME_LOCATION = "home_location";
    public static final String WORK_LOCATION = "work_location";
    public static final String HOME_TIMINGS = "home_timings";
    public static final String WORK_TIMINGS = "work_timings";
    public static final String ROUTE_PREFERENCES = "route_preferences";

    /**
     * Step tags: getFragment switches on them, and changeFragment uses them as back stack entry
     * names that onBackPressed pops back to.
     */
    class CustomerFragmentConstants {
        static final String CUSTOMER_HOME_WORK_INTRO = "customer_work_home_intro";
        static final String CUSTOMER_HOME_LOCATION = "customer_home_location";
        static final String CUSTOMER_WORK_LOCATION = "customer_work_location";
        static final String CUSTOMER_WORK_HOME_TIME = "customer_work_home_time";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_verification);
        hideKeyBoard();
        getIntentData();
        createFragmentStateList();
        initializeVariables();
        startFragments();
    }

    private void initializeVariables() {
        previous = findViewById(R.id.sv_previous);
        skip = findViewById(R.id.pv_skip);
        next = findViewById(R.id.sv_next_fab);
        progressbarFrameLayout = findViewById(R.id.transparent_overlay);

        fragmentManager = getSupportFragmentManager();
    }

    private void startFragments() {
        moveToNextFragment();
    }


    /**
     * Increments before switching. Called from the last step (state 3), it makes state 4, which
     * changeFragment turns into a profile submit.
     */
    public void moveToNextFragment() {
        state++;
        changeFragment(state);

    }


    public void changeFragment(int index) {
        // With four steps this is 3, the highest index that maps to a fragment.
        int maxFragemnts = fragmentList.size() - 1;
        // Moving past the last step (index 4 with four steps) submits the profile instead of
        // showing a fragment. state stays at that value until a failed submit moves it back to the
        // last step.
        if (index > maxFragemnts) {
            gotoNextActivity();
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        try {
            String fragmentName = fragmentList.get(index).fragmentName;
            boolean previousEnabled = fragmentList.get(index).previousEnabled;
            // The step's next, previous and mandatory flags are forwarded to the new fragment as
            // arguments.
            RoboFragment fragment = getFragment(fragmentName, fragmentList.get(index).nextEnabled, previousEnabled, fragmentList.get(index).mandatory);

            // The first step enters with sign_up_start and, if it were also the last step, exits
            // with sign_up_complete. Later steps set four animations; the last two play when the
            // entry is popped by onBackPressed. Step 1 enters with slide_in_bottom, while the
            // other steps use sign_up_slide_in_bottom.
            if (index == 0) {
                if (index == maxFragemnts) {
                    fragmentTransaction.setCustomAnimations(R.anim.sign_up_start, R.anim.sign_up_complete);
                } else {
                    fragmentTransaction.setCustomAnimations(R.anim.sign_up_start, R.anim.slide_out_top);
                }
            } else {
                if (index == maxFragemnts) {
                    fragmentTransaction.setCustomAnimations(R.anim.sign_up_slide_in_bottom, R.anim.sign_up_slide_out_top,
                            R.anim.sign_up_slide_in_top, R.anim.sign_up_slide_out_bottom);
                } else if (index == 1) {
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top,
                            R.anim.sign_up_slide_in_top, R.anim.sign_up_slide_out_bottom);
                } else {
                    fragmentTransaction.setCustomAnimations(R.anim.sign_up_slide_in_bottom, R.anim.sign_up_slide_out_top,
                            R.anim.sign_up_slide_in_top, R.anim.sign_up_slide_out_bottom);
                }
            }
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            // The entry is named after the step so onBackPressed can call
            // popBackStackImmediate(name, 0). That call keeps the named entry and removes every
            // entry above it.
            fragmentTransaction.addToBackStack(fragmentName);

            fragmentTransaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Submits the same Profile object that getProfile hands out.
     */
    private void gotoNextActivity() {
        updateUserProfile(profile);
    }

    private void updateUserProfile(Profile profile) {

        // The request runs on the IO scheduler, and the progress overlay is shown when the
        // subscription starts. Results are observed on the main thread, so the callbacks below can
        // touch views, show toasts and start activities.
        subscribe(mApi.getCustomerApi().updateProfile(profile)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(() -> showProgressBar())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(Throwable::printStackTrace)
                .subscribe(new NetworkSubscriber<Profile>(this, true) {
                    @Override
                    public void onError(Throwable e) {
                        // Only a 401 logs the user out. Every error, including that one, also runs
                        // the rollback below.
                        if (e instanceof HttpException) {
                            if (((HttpException) e).code() == 401) {
                                logout();
                            }
                        }
                        hideProgressBar();
                        // No fragment was shown for the submit index, so the last step is still on
                        // screen. Resetting state from 4 to 3 lets onBackPressed step back again
                        // and lets the next moveToNextFragment retry the submit.
                        state = fragmentList.size() - 1;
                        mPreferencesStorage.setProfileComplete(PROFILE_MANDATORY_FIELD_INCOMPLETE);
                        super.onError(e);
                    }

                    @Override
                    public void onNext(Profile profile) {
                        hideProgressBar();
                        // Stores the server's returned profile in both stores and caches its name
                        // and email. The analytics event below uses the activity's submitted
                        // profile field instead of that response.
                        mPreferencesStorage.setProfileComplete(PROFILE_MANDATORY_FIELD_COMPLETE);
                        mLoginPreferences.setProfile(profile);
                        mPreferencesStorage.setProfile(profile);
                        mPreferencesStorage.storeName(profile.getName());
                        mPreferencesStorage.storeEmailID(profile.getEmail());
                        logEventHomeWorkWebengage(ProfileVerificationActivity.this.profile);
                        ToastFactory.showSuccessToast(ProfileVerificationActivity.this, R.string.profile_update);
                        // finish runs after opening the start screen, so back from there does not
                        // return to the wizard.
                        Intents.openStartScreen(ProfileVerificationActivity.this, mPreferencesStorage, mAnalyticsProvider);
                        finish();
                    }

                    @Override
                    public void onCompleted() {

                    }
                }));
    }

    private void logout() {
        // Logout needs a connection. Offline, only an error toast is shown and nothing is cleared.
        if (NetworkUtils.isConnected(this)) {
            LoginManager.getInstance().logOut();
            MyWebengage.logout();
            mAnalyticsProvider.logEvent(Analytics.Event.LOGOUT, Analytics.Parameter.CUSTOMER_ID, mLoginPreferences.getId());
            if (mHttpHandler != null) {
                // The session delete runs on its own thread because Android forbids network I/O on
                // the main thread. Its result is only logged, and the local cleanup below does not
                // wait for it.
                new Thread(() -> {
                    String responseString = null;
                    try {
                        responseString = mHttpHandler.executeDelete(ApiConstants.API_URL + "sessions/customers");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "deleted=" + responseString);
                }).start();
            }
            Intents.stopPushNotificationService(this);
            Intents.terminateNotificationService(this);
            // Clears local state in turn: notification messages, the app databases, both
            // preference stores, the fetched-orders flag and the "calnovo" preferences file.
            NotificationDatabaseConnector notificationDatabaseConnector = new NotificationDatabaseConnector(this);
            notificationDatabaseConnector.deleteAllMess();
            DatabaseHelper.dropAll(this.getApplicationContext());
            mLoginPreferences.clear();
            mPreferencesStorage.clear();
            if (mPreferences != null) {
                mPreferences.edit().putBoolean(ORDERS_ARE_FETCHED, false).apply();
            }
            deleteAppData(this);
            Intents.openLoginOrSignupScreen(this);
            // Called right after starting the login activity, so this slide transition replaces
            // the default one for that switch.
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
            finish();
        } else {
            ToastFactory.showErrorToast(this, R.string.no_internet_connection);
        }

    }

    /**
     * Clears the "calnovo" preferences file. commit writes synchronously, before the login screen
     * opens. Exceptions are printed and ignored.
     */
    private static void deleteAppData(Context applicationContext) {
        SharedPreferences settings;
        try {
            settings = CalnovoApp.getInstance().getSharedPreferences("calnovo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgressBar() {
        progressbarFrameLayout.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressbarFrameLayout.setVisibility(View.GONE);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyWebengage.trackScreen("Home Work");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyWebengage.logEvent("Home Work: Open");
    }

    /**
     * Needs a focused view for the window token. If nothing has focus, the keyboard is left as it
     * is.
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

    /**
     * Sends the home and work address, latitude and longitude twice: once flat at the top level
     * and once nested under home_detail and work_detail. The formatted reach-work and leave-work
     * times are added alongside.
     */
    private void logEventHomeWorkWebengage(Profile user) {
        Map<String, Object> webEngageFullData = new HashMap<String, Object>();
        Map<String, Object> work = new HashMap<>();
        Map<String, Object> home = new HashMap<>();
        home.put("home_address", user.getHomeLocation());
        home.put("home_latitude", user.getHomeLatitude());
        home.put("home_longitude", user.getHomeLongitude());

        webEngageFullData.put("home_address", user.getHomeLocation());
        webEngageFullData.put("home_latitude", user.getHomeLatitude());
        webEngageFullData.put("home_longitude", user.getHomeLongitude());

        work.put("work_address", user.getWorkLocation());
        work.put("work_latitude", user.getWorkLatitude());
        work.put("work_longitude", user.getWorkLongitude());

        webEngageFullData.put("work_address", user.getWorkLocation());
        webEngageFullData.put("work_latitude", user.getWorkLatitude());
        webEngageFullData.put("work_longitude", user.getWorkLongitude());

        webEngageFullData.put("home_detail", home);
        webEngageFullData.put("work_detail", work);

        webEngageFullData.put("reach_work_by", user.getTimeToReachWorkFormatted());
        webEngageFullData.put("leave_work_by", user.getTimeToLeaveWorkFormatted());
        MyWebengage.logEvent("Home Work: Complete", webEngageFullData);
    }

    /**
     * Enables back presses and wires the previous label to onBackPressed. The label becomes
     * visible as the 650 ms fade-in starts, and setFillAfter keeps the faded-in state.
     */
    public void showPrevious() {
        this.isBackPressAllowed = true;
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        animation.setDuration(650);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                previous.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

        previous.setOnClickListener(view -> onBackPressed());
        // clearAnimation cancels a fade still running from hidePrevious before this one starts.
        previous.clearAnimation();
        previous.startAnimation(animation);
    }

    /**
     * Disables back presses and detaches the click listener at once. The label stays visible until
     * the 400 ms fade-out ends, and only then becomes GONE.
     */
    public void hidePrevious() {
        this.isBackPressAllowed = false;
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animation.setFillAfter(true);
        animation.setDuration(400);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                previous.setVisibility(View.GONE);

            }
        });

        previous.setOnClickListener(null);
        previous.clearAnimation();
        previous.startAnimation(animation);
    }

    /**
     * Uses the given view's window token, so it works even when no view holds focus, unlike
     * hideSoftKeyboard.
     */
    public void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void hideKeyBoard() {
    }

    public void showKeyBoard() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public TextView getPrevious() {
        return previous;
    }

    public TextView getSkip() {
        return skip;
    }

    public FloatingActionButton getNext() {
        return next;
    }

    /**
     * Reads the "user_profile" extra. When there are no extras, or that entry is missing or null,
     * it falls back to the profile held in PreferencesStorage.
     */
    private void getIntentData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            profile = (Profile) bundle.getSerializable("user_profile");
        }
        if (profile == null) {
            profile = createUserProfile();
        }
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * List order is the wizard order. Constructor flags are (name, next, previous, mandatory): the
     * intro has neither next nor previous, home location only next, work location both, and
     * timings only previous. All four are mandatory.
     */
    private void createFragmentStateList() {
        fragmentList = new ArrayList<>();
        fragmentList.add(new StateFragment(CustomerFragmentConstants.CUSTOMER_HOME_WORK_INTRO, false, false, true));
        fragmentList.add(new StateFragment(CustomerFragmentConstants.CUSTOMER_HOME_LOCATION, true, false, true));
        fragmentList.add(new StateFragment(CustomerFragmentConstants.CUSTOMER_WORK_LOCATION, true, true, true));
        fragmentList.add(new StateFragment(CustomerFragmentConstants.CUSTOMER_WORK_HOME_TIME, false, true, true));
    }

    /**
     * Per-step configuration read by changeFragment and onBackPressed; it holds no fragment
     * instance.
     */
    private class StateFragment {
        private String fragmentName;
        private boolean nextEnabled;
        private boolean previousEnabled;
        private boolean mandatory;

        public StateFragment(String fragmentName, boolean nextEnabled, boolean previousEnabled, boolean mandatory) {
            this.fragmentName = fragmentName;
            this.nextEnabled = nextEnabled;
            this.previousEnabled = previousEnabled;
            this.mandatory = mandatory;
        }
    }

    private Profile createUserProfile() {

        return mPreferencesStorage.getProfile();
    }

    /**
     * Both location steps use GenericLocationFragment. They differ by the "type" argument, "Home"
     * or "Work", and by KEYBOARD_CLOSE, which is false for home and true for work. A name not
     * listed here yields null.
     */
    private RoboFragment getFragment(String fragmentName, boolean nextEnabled, boolean previousEnabled, boolean mandatory) {
        switch (fragmentName) {
            case CustomerFragmentConstants.CUSTOMER_HOME_WORK_INTRO: {
                RoboFragment fragment = new HomeWorkIntroFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean(PREVIOUS_ENABLED, previousEnabled);
                bundle.putBoolean(NEXT_ENABLED, nextEnabled);
                bundle.putBoolean("mandatory", mandatory);
                fragment.setArguments(bundle);
                return fragment;
            }
            case CustomerFragmentConstants.CUSTOMER_HOME_LOCATION : {
                RoboFragment fragment = new GenericLocationFragment();
                Bundle bundle = new Bundle();
                bundle.putString("type", "Home");
                bundle.putBoolean(PREVIOUS_ENABLED, previousEnabled);
                bundle.putBoolean(NEXT_ENABLED, nextEnabled);
                bundle.putBoolean(KEYBOARD_CLOSE, false);
                bundle.putBoolean("mandatory", mandatory);
                fragment.setArguments(bundle);
                return fragment;
            }
            case CustomerFragmentConstants.CUSTOMER_WORK_LOCATION: {
                RoboFragment fragment = new GenericLocationFragment();
                Bundle bundle = new Bundle();
                bundle.putString("type", "Work");
                bundle.putBoolean(PREVIOUS_ENABLED, previousEnabled);
                bundle.putBoolean(NEXT_ENABLED, nextEnabled);
                bundle.putBoolean(KEYBOARD_CLOSE, true);
                bundle.putBoolean("mandatory", mandatory);
                fragment.setArguments(bundle);
                return fragment;
            }
            case CustomerFragmentConstants.CUSTOMER_WORK_HOME_TIME: {
                RoboFragment fragment = new WorkHomeTimeFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean(PREVIOUS_ENABLED, previousEnabled);
                bundle.putBoolean(NEXT_ENABLED, nextEnabled);
                bundle.putBoolean("mandatory", mandatory);
                fragment.setArguments(bundle);
                return fragment;
            }
        }
        return null;
    }

    public void setBackPressAllowed(boolean value) {
        this.isBackPressAllowed = value;
    }

    /**
     * Built lazily on first call and then reused. enableAutoManage ties connect and disconnect to
     * this activity's lifecycle and routes unresolved failures to this activity as listener.
     */
    public GoogleApiClient getGeoApiClient() {
        if (mGeoApiClient == null) {
            mGeoApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Places.GEO_DATA_API)
                    .build();
        }
        return mGeoApiClient;
    }


    /**
     * Each failure increments the counter first, so failures 1 to 9 trigger a reconnect and the
     * tenth and later do not, giving at most nine reconnect attempts.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        apicount++;
        if (apicount < 10) {
            mGeoApiClient.reconnect();
        }
    }

    /**
     * Returns true when the server-provided mandatory list is null or empty. Otherwise it returns
     * false at the first listed field that fails, skipping null entries and unknown names.
     * Example: with [home_location, work_timings], the home address and coordinates must pass
     * checkAddressValidation, and timeToLeaveWork must be a non-negative number.
     */
    public static boolean checkMandatoryFields(Profile currentProfile, PreferencesStorage preferencesStorage) {
        ArrayList<String> mandateFieldList = preferencesStorage.getMandatoryCustomerFields();
        if (mandateFieldList == null || mandateFieldList.size() == 0) {
            return true;
        }
        for (int index = 0; index < mandateFieldList.size(); index++) {
            String field = mandateFieldList.get(index);
            if (field == null) {
                continue;
            }
            switch (field) {
                // HOME_PREFERENCES pairs the home address with the time to reach work, and
                // WORK_PREFERENCES pairs the work address with the time to leave work.
                // ROUTE_PREFERENCES requires all four checks.
                case HOME_PREFERENCES:
                    if (!AddressSelectorUtils.checkAddressValidation(currentProfile.getHomeLocation(), currentProfile.getHomeLatitude(), currentProfile.getHomeLongitude())) {
                        return false;
                    }
                    if (!checkValidTimings(currentProfile.getTimeToReachWork())) {
                        return false;
                    }
                    break;
                case WORK_PREFERENCES:
                    if (!AddressSelectorUtils.checkAddressValidation(currentProfile.getWorkLocation(), currentProfile.getWorkLatitude(), currentProfile.getWorkLongitude())) {
                        return false;
                    }
                    if (!checkValidTimings(currentProfile.getTimeToLeaveWork())) {
                        return false;
                    }
                    break;
                case ROUTE_PREFERENCES:
                    if (!AddressSelectorUtils.checkAddressValidation(currentProfile.getHomeLocation(), currentProfile.getHomeLatitude(), currentProfile.getHomeLongitude())) {
                        return false;
                    }
                    if (!AddressSelectorUtils.checkAddressValidation(currentProfile.getWorkLocation(), currentProfile.getWorkLatitude(), currentProfile.getWorkLongitude())) {
                        return false;
                    }
                    if (!checkValidTimings(currentProfile.getTimeToReachWork())) {
                        return false;
                    }
                    if (!checkValidTimings(currentProfile.getTimeToLeaveWork())) {
                        return false;
                    }
                    break;
                case HOME_LOCATION:
                    if (!AddressSelectorUtils.checkAddressValidation(currentProfile.getHomeLocation(), currentProfile.getHomeLatitude(), currentProfile.getHomeLongitude())) {
                        return false;
                    }
                    break;
                case WORK_LOCATION:
                    if (!AddressSelectorUtils.checkAddressValidation(currentProfile.getWorkLocation(), currentProfile.getWorkLatitude(), currentProfile.getWorkLongitude())) {
                        return false;
                    }
                    break;
                case HOME_TIMINGS:
                    if (!checkValidTimings(currentProfile.getTimeToReachWork())) {
                        return false;
                    }
                    break;
                case WORK_TIMINGS:
                    if (!checkValidTimings(currentProfile.getTimeToLeaveWork())) {
                        return false;
                    }
                    break;

            }
        }
        return true;
    }

    /**
     * super is never called, so the system back behavior does not run. With more than one back
     * stack entry and state above 0, it steps back one: state 2 becomes 1, and popping to
     * customer_home_location removes the work location entry. While a submit is in flight, state
     * equals the list size and the press does nothing. Otherwise the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (isBackPressAllowed) {
            if (fragmentManager.getBackStackEntryCount() > 1 && state > 0) {
                if (state < fragmentList.size()) {
                    state--;
                    fragmentManager.popBackStackImmediate(fragmentList.get(state).fragmentName, 0);
                }
            } else {
                finish();
            }
        }
    }

    /**
     * A non-empty value is parsed as a long: "0" passes, "-5" fails, and null or "" fail. A
     * non-numeric string throws NumberFormatException, which is not caught here.
     */
    private static boolean checkValidTimings(String timeToReachWork) {
        if (!TextUtils.isEmpty(timeToReachWork))
            return Long.parseLong(timeToReachWork) >= 0;
        return false;
    }

    /**
     * Comparisons ignore case, so "Decline To State" and "SELECT GENDER" are rejected along with
     * empty or null values, while "Male" passes.
     */
    public static boolean checkValidGender(String gender) {
        return !TextUtils.isEmpty(gender) && !gender.equalsIgnoreCase("decline to state") &&
                !gender.equalsIgnoreCase("select gender");
    }

    /**
     * Marks a field label as mandatory with a red star after its text. A label that already ends
     * with the star is left as it is, so repeated calls add one star only.
     */
    public static void makeMandatory(Context context, TextView label) {
        CharSequence text = label.getText();
        if (text.toString().endsWith("*")) {
            return;
        }
        SpannableStringBuilder marked = new SpannableStringBuilder(text).append(" *");
        marked.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.red_cinnabar)),
                marked.length() - 1, marked.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setText(marked);
    }

}
