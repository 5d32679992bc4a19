/*
 * Runs the app's first screen. It plays an intro animation with a five-page onboarding pager that
 * advances on its own, fetches server properties and time, and then either routes a logged-in user
 * onward or lets a new user sign in by phone, Facebook or Google. For a logged-in user the chain
 * is checkVersion, updateBannerMessages, updateTransitData, openActivity, then a deep link or
 * startDefaultActivity. That last step checks for a pending order before
 * openStartScreenOrInterstageProfileScreen picks the next screen from the stored profile state.
 * Social sign-in fills the shared NewPerson singleton, and RegisterVerification sends it to the
 * server; on success it stores the account, sets socialSignIn and re-enters the same
 * banner-and-routing chain. Activity results are dispatched by request code in onActivityResult,
 * and unmatched codes go to the Facebook callback manager.
 */
package com.calnovo.customer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.inject.Inject;
import com.rd.PageIndicatorView;
import com.calnovo.customer.BuildConfig;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.signuprevamp.BaseCustomerSemiBoldActivity;
import com.calnovo.customer.activities.signuprevamp.ProfileVerificationActivity;
import com.calnovo.customer.adapters.OnboardingViewPagerAdapter;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.analytics.trends.Payload;
import com.calnovo.customer.analytics.trends.TrendsManager;
import com.calnovo.customer.api.CountryCodes;
import com.calnovo.customer.api.GetTokenFromFacebook;
import com.calnovo.customer.api.RegistrationResponse;
import com.calnovo.customer.api.VerifySocialLoginTask;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.models.CustomerProperties;
import com.calnovo.customer.models.FacebookTokenResponse;
import com.calnovo.customer.models.InAppMessage;
import com.calnovo.customer.models.LoadPropertiesInput;
import com.calnovo.customer.utils.CrashnalyticsUtils;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;
import com.calnovo.customer.v3.activities.CustomViewPager;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.entity.Customer;
import com.calnovo.entity.NewPerson;
import com.calnovo.entity.Order;
import com.calnovo.entity.Profile;
import com.calnovo.navigation.LocationProvider;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.utils.TimeUtils;
import com.calnovo.widget.ToastFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.observers.SafeSubscriber;
import rx.schedulers.Schedulers;

/**
 * <b>SplashActivity</b> class.
 * This class displays a splash screen for some time and then redirects to a specific activity.
 */
public class SplashActivity extends BaseCustomerSemiBoldActivity implements PopupSms.ActivityFinishListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Serves both as the key of the extra read from the popup's result and as the value that extra
     * must hold for the user to continue to registration.
     */
    public static final String REGISTER_EXTRA = "register";
    /**
     * Request code for the registration popup; in onActivityResult a null data intent for this
     * code clears the login preferences.
     */
    public static final int GENERIC_POPUP_REGISTER = 789;
    /**
     * Request code for resolving a Google connection failure; the same value 0 is also passed as
     * the request code of the Play Services error dialog.
     */
    private static final int RC_SIGN_IN = 0;
    static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Request code whose result 1 opens the store page and whose other results continue with
     * updateBannerMessages.
     */
    private static final int UPDATE_REQUEST = 47;
    /**
     * Request code for the tracking screen; whatever it returns, the splash then opens the start
     * screen and finishes.
     */
    private static final int TRACK_SCREEN = 48;
    /**
     * Disabled until the pager layout's slide-in ends, so it cannot be swiped while the intro is
     * still moving.
     */
    CustomViewPager mOnboardingPager;
    private ImageView bus;
    private AccessTokenTracker accessTokenTracker;
    /**
     * Drives the onboarding auto-advance; once cancelled, by a touch or in onDestroy, a Timer
     * cannot be scheduled again.
     */
    private Timer timer = new Timer();
    private FrameLayout transparentOverlayFrameLayout;
    private FrameLayout busFrameLayout;
    private ConstraintLayout introConstraintLayout;
    private ConstraintLayout pagerConstraintLayout;
    /**
     * Set to 1 after a successful social registration so that
     * openStartScreenOrInterstageProfileScreen shows the greeting screen with the stored profile
     * instead of the start screen.
     */
    private int socialSignIn = 0;
    /**
     * Set by the first touch on the pager; once true, moveToNextPage no longer advances.
     */
    private boolean mTutorialTouched = false;
    /**
     * Index of the page the auto-advance last selected, starting at 0 and counted up by one per
     * timer tick.
     */
    private int mTutorialPage = 0;
    private LinearLayout logoLayout;
    private LinearLayout signInLinearLayout;

    private TextView mNoTextViewButton;

    private ImageView busStopView;
    private CardView mFacebookCardViewButton;
    private CardView mGoogleCardViewButton;

    private PageIndicatorView pageIndicatorView;
/**
 * Runs on the Timer's background thread, so the page change is posted to the UI thread; before the
 * pager has been found it does nothing.
 */
TimerTask timerTask=new TimerTask() {
    @Override
    public void run() {
        if (mOnboardingPager != null) {
            runOnUiThread(()->{
            moveToNextPage();
    });}
    }
};
    private LatLng location = null;

    private Handler handler = new Handler();


    private ProgressBar mSignInProgressBar;

    private BroadcastReceiver firstTimeBroadcastReceiver;

    /**
     * Shared sign-up record, captured when the activity is created; only the phone sign-up
     * listener replaces it, after NewPerson.destroy().
     */
    NewPerson person = NewPerson.getInstance();

    @Inject
    private LoginPreferences loginPreferences = null;
    @Inject
    PreferencesStorage preferencesStorage = null;

    @Inject
    private WalletProvider walletProvider = null;

    @Inject
    private Api api = null;

    @Inject
    private Analytics analytics = null;

    @Inject
    private AnalyticsProvider mAnalyticsProvider = null;

    @Inject
    private LocationProvider locationProvider = null;

    @Inject
    private DatabaseHelper databaseHelper;

    /**
     * Deep-link data from the launching intent, offered to the deep link manager before the
     * default flow runs.
     */
    private Uri intentData;
    private GoogleApiClient googleApiClient;
    /**
     * True while a Google sign-in the user started is pending; onConnectionFailed starts a
     * resolution only while it is set.
     */
    private boolean signInClicked;
    /**
     * True while a resolution intent is running, so a further connection failure does not start a
     * second one.
     */
    private boolean intentInProgress;
    /**
     * The last failure that had a resolution, kept for resolveSignInError.
     */
    private ConnectionResult connectionResult;

    /**
     * Receives the Facebook login activity results that onActivityResult forwards for unmatched
     * request codes.
     */
    private CallbackManager callbackManager;

    /**
     * The order of these calls matters: views are found before the sign-in clients and animations
     * use them. intentData is read before checkVersion, whose chain may open a deep link from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        float density = getResources().getDisplayMetrics().density;
        Log.d(TAG, "Display Density " + density);
        initializeMembers();
        intentData = getIntent().getData();
        initializeGoogleSignIn();
        initializeFacebookSignIn();
        checkVersion();
        setViewPagerAndStartAnimations();

    }

    @SuppressLint("ClickableViewAccessibility")
    private void setViewPagerAndStartAnimations() {
        // The five pages are inflated with the pager as parent for layout parameters but not
        // attached; the adapter owns adding them.
        List<View> items = new ArrayList<>(5);
        LayoutInflater inflater = LayoutInflater.from(this);
        items.add(inflater.inflate(R.layout.page_onboarding_1, mOnboardingPager, false));
        items.add(inflater.inflate(R.layout.page_onboarding_2, mOnboardingPager, false));
        items.add(inflater.inflate(R.layout.page_onboarding_3, mOnboardingPager, false));
        items.add(inflater.inflate(R.layout.page_onboarding_4, mOnboardingPager, false));
        items.add(inflater.inflate(R.layout.page_onboarding_5, mOnboardingPager, false));

        // Each pair holds a raw resource and a drawable for the page at the same index in items,
        // so both lists must stay the same length and order.
        List<Pair<Integer, Integer>> data = new ArrayList<>();
        data.add(new Pair<>(R.raw.page_1, R.drawable.item_pager_1));
        data.add(new Pair<>(R.raw.page_2, R.drawable.item_pager_2));
        data.add(new Pair<>(R.raw.page_3, R.drawable.item_pager_3));
        data.add(new Pair<>(R.raw.page_4, R.drawable.item_pager_4));
        data.add(new Pair<>(R.raw.page_5, R.drawable.item_pager_5));

        // Keeps two pages on each side of the current one alive; for the middle page that is all
        // five.
        mOnboardingPager.setOffscreenPageLimit(2);
        mOnboardingPager.setAdapter(new OnboardingViewPagerAdapter(items,data,this));
        // Binding the indicator lets it follow swipes; moveToNextPage also sets its selection
        // directly for automatic moves.
        pageIndicatorView.setViewPager(mOnboardingPager);
        pageIndicatorView.setAnimationDuration(100);


        // The counter is reset before startSignInAnimationAndListeners schedules the first tick.
        mTutorialPage = 0;
        startSignInAnimationAndListeners();
    }



    /**
     * start the sign in animation and listeners for sign in options
     */
    private void startSignInAnimationAndListeners() {

        // The pager stays disabled until pagerLayoutSlideInAnimation ends and its listener enables
        // it.
        mOnboardingPager.setEnabled(false);


        // Each view gets its own Animation instance, because an instance keeps its own start time
        // and listener.
        Animation faddeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        Animation faddeInAnimationSignInLayout = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        Animation faddeOutAnimationSignInLayout = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        Animation busLayoutSlideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.bus_layout_slide_out);
        Animation pagerLayoutSlideInAnimation = AnimationUtils.loadAnimation(this, R.anim.view_pager_layout_slide_in);
        Animation logoSlideAnimation = AnimationUtils.loadAnimation(this, R.anim.logo_slide);
        Animation faddeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_out);

        // With fill-after each view keeps the last frame of its animation instead of snapping back
        // when the animation ends.
        busLayoutSlideOutAnimation.setFillAfter(true);
        pagerLayoutSlideInAnimation.setFillAfter(true);
        faddeInAnimation.setFillAfter(true);
        faddeInAnimationSignInLayout.setFillAfter(true);
        faddeOutAnimationSignInLayout.setFillAfter(true);
        faddeOutAnimation.setFillAfter(true);
        logoSlideAnimation.setFillAfter(true);

        faddeInAnimationSignInLayout.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Click listeners are attached only once the sign-in buttons have finished fading
                // in, so taps during the intro do nothing.
                mFacebookCardViewButton.setOnClickListener(onFacebookSignInListener);
                mGoogleCardViewButton.setOnClickListener(onGoogleSignInListener);
                mNoTextViewButton.setOnClickListener(signupListener);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        pagerLayoutSlideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public void onAnimationEnd(Animation animation) {

                mOnboardingPager.setEnabled(true);
                // The touch listener returns false, so the pager still gets the event and scrolls;
                // the touch only stops the auto-advance.
                mOnboardingPager.setOnTouchListener((view, motionEvent) -> {

                    setPagerTouched();

                    return false;
                });

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        // setAnimation hands the slide-out to the intro layout to run when it is next drawn, while
        // the sign-in and pager layouts start theirs at once with startAnimation.
        introConstraintLayout.setVisibility(View.VISIBLE);
        introConstraintLayout.setAnimation(busLayoutSlideOutAnimation);
        busFrameLayout.setVisibility(View.VISIBLE);
        startBusAnimation();
        signInLinearLayout.setVisibility(View.VISIBLE);
        signInLinearLayout.startAnimation(faddeInAnimationSignInLayout);
        pagerConstraintLayout.setVisibility(View.VISIBLE);
        pagerConstraintLayout.startAnimation(pagerLayoutSlideInAnimation);
        // The first auto-advance comes after 7300 ms, then one every 4000 ms: page 1 at 7.3 s,
        // page 2 at 11.3 s, and on the fifth tick at 23.3 s the counter reaches 5 and the task is
        // cancelled.
        timer.schedule(timerTask,7300,4000);


    }

    /**
     * Moves the pager and the indicator together by one page unless the user has touched the
     * pager. The check for 5 runs after the increment, so the task is cancelled on the same tick
     * that selects index 5.
     */
    final void moveToNextPage() {
        if (!mTutorialTouched) {
                mTutorialPage += 1;
            if(mTutorialPage>=5){
                timerTask.cancel();
            }
                mOnboardingPager.setCurrentItem(mTutorialPage);
                pageIndicatorView.setSelection(mTutorialPage);
            }
    }

    /**
     * Cancels the whole Timer, not just the task, so auto-advance cannot restart for the life of
     * this activity.
     */
    final void setPagerTouched() {
        mTutorialTouched = true;
        timer.cancel();
    }
    /**
     * Fetches customer properties on an IO thread and handles them on the main thread. If the
     * result is null or no one is logged in, nothing more happens here and the user stays on the
     * sign-in screen.
     */
    private void checkVersion() {

        // store start time
        long prevTime = SystemClock.elapsedRealtime();


        // prevTime is captured before the request goes out and passed on to setServerTime, so the
        // server time is paired with the local elapsed-realtime clock as it stood when the request
        // started.
        subscribe(api.getCustomerApi().getProperties(new LoadPropertiesInput(SplashActivity.this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkSubscriber<CustomerProperties>(SplashActivity.this, true) {
                    @Override
                    public void onNext(CustomerProperties customerProperties) {
                        if (customerProperties != null) {
                            Log.d(TAG, customerProperties.toString());
                            Log.d(TAG, " device id" + new LoadPropertiesInput(SplashActivity.this).getDeviceId());
                            // Properties are stored and the country-city list is given to the
                            // application before the server time is set and before any routing
                            // starts.
                            preferencesStorage.storeCustomerProperties(customerProperties);
                            mApp.setCountriesCityList(customerProperties.getCountryCitiesList());
                            setServerTime(customerProperties, prevTime);
                            // Only logged-in users go on to fetch banners, and through them to
                            // routing.
                            if (loginPreferences.isLoggedIn()) {
                                updateBannerMessages();
                            }

                        }
                    }
                }));


    }

    /**
     * This method sets the server time zone and date
     *
     * @param customerProperties has the server time
     * @param prevTime           elapsed realtime taken when the properties were requested
     */

    private void setServerTime(CustomerProperties customerProperties, long prevTime) {

        // The customer time zone is fixed to the Asia/Kolkata zone ID. Server time and local
        // elapsed time are set as a pair, and DateUtils is initialised only after both are in
        // place.
        TimeUtils.setCustomerTimeZone("Asia/Kolkata");
        // The server time comes from the same properties response whose request start prevTime
        // marks.
        TimeUtils.setInitServerTime(customerProperties.getServerTime());
        TimeUtils.setInitSysTime(prevTime);

        DateUtils.initializeSimpleDateFormatTimeZones();
        DateUtils.setCurrentDateTime();
        DateUtils.setCalendarTime();

    }

    /**
     * Clears the stored banner first, so a failed fetch leaves no stale banner. Both onError and
     * onCompleted call updateTransitData, so routing continues whether or not the banners arrive;
     * onError is overridden without calling super.
     */
    public void updateBannerMessages() {
        final boolean showSpinner = true;
        preferencesStorage.setLatestBanner(null);

        subscribe(api.getCustomerApi().getBannerMessages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkSubscriber<List<InAppMessage>>(this, showSpinner) {

                    @Override
                    public void onError(Throwable e) {
                        updateTransitData();
                    }

                    @Override
                    public void onNext(List<InAppMessage> banners) {
                        // Keeps the message with the largest createdAt; a tie keeps the earlier
                        // one, and a list that is empty or has no createdAt above 0 stores null.
                        // For createdAt values 10, 30, 30 the first 30 wins.
                        long lastMsgTime = 0;
                        InAppMessage latestMsg = null;
                        for (InAppMessage msg : banners) {
                            if (msg.getCreatedAt() > lastMsgTime) {
                                lastMsgTime = msg.getCreatedAt();
                                latestMsg = msg;
                            }
                        }
                        preferencesStorage.setLatestBanner(latestMsg);

                    }

                    @Override
                    public void onCompleted() {
                        updateTransitData();
                    }
                }));

    }

    /**
     * Logged-out users are left on this screen with the overlay hidden so they can pick a sign-in
     * option. Logged-in users first have their preferred city stored as the start city, then are
     * routed.
     */
    private void updateTransitData() {
        if (loginPreferences.isLoggedIn()) {
            preferencesStorage.setCityStartScreen(loginPreferences.getPreferredCity());
            hideProgressDialog();
            openActivity();

        } else {
            hideProgressDialog();
        }

    }

    /**
     * A deep link is tried first; the default flow runs when there is no link data or when the
     * deep link manager returns false for it.
     */
    private void openActivity() {
        if (loginPreferences.isLoggedIn()) {
            if (intentData == null ||
                    !mApp.getDeepLinkManager().openDeepLink(SplashActivity.this, intentData, preferencesStorage, mAnalyticsProvider)) {
                startDefaultActivity();
            }
        }

    }

    /**
     * This starts the default flow typically when profile is complete and the tracking screen for pending order
     */
    private void startDefaultActivity() {
        Intents.startPushNotificationService(this);

        // A stored value of -1 means no pending order; any other id is fetched and the order
        // decides the next screen.
        long orderId = preferencesStorage.getLastPendingOrderId();
        // a pending order is loaded first to route to tracking or feedback screens
        if (orderId != -1) {
            // SafeSubscriber wraps the handler so a terminal event is delivered at most once and
            // later events are dropped.
            subscribe(api.getOrdersApi().getOrder(orderId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SafeSubscriber<>(new NetworkSubscriber<Order>(this) {
                @Override
                public void onNext(Order order) {
                    if (order != null) {
                        // The fetched order is saved to the local database before any screen is
                        // chosen.
                        databaseHelper.insert(order);// storing the order object in local DB
                        // Routing by order state: upcoming opens tracking for a result, Elapsed
                        // opens missed feedback, a finished order that was not Canceled opens
                        // feedback, and anything else goes to the profile checks.
                        if (order.isUpcoming()) {
                            preferencesStorage.setForceFeedback(false);

                            Intent intent = Intents.trackingScreenIntent(mApp);
                            intent.putExtra("order", order);
                            // Started for a result so that, when tracking closes, onActivityResult
                            // opens the start screen and finishes this activity.
                            startActivityForResult(intent, TRACK_SCREEN);
                        } else {
                            if(order.getOrderStatus()==Order.Status.Elapsed){
                                Intents.openMissedFeedbackActivity(SplashActivity.this, order);
                                finish();
                            }else if (order.getOrderStatus() != Order.Status.Canceled && order.isFinished()) {
                                Intents.openFeedbackActivity(SplashActivity.this, order);
                                finish();
                            } else {
                                openStartScreenOrInterstageProfileScreen();
                            }
                        }
                    } else {
                        openStartScreenOrInterstageProfileScreen();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // When the order fetch fails, the profile checks are skipped and the start
                    // screen opens directly.
                    Intents.openStartScreen(SplashActivity.this, preferencesStorage, mAnalyticsProvider);
                    finish();
                }
            })));

        } else {
            openStartScreenOrInterstageProfileScreen();
        }

    }

    /**
     * Displays profile complete screen forcefully
     */

    public void openStartScreenOrInterstageProfileScreen() {

        Log.d(TAG, "interStageUpdate   profile complete status: " + preferencesStorage.getProfileCompleteStatus());
        // profile complete status should be force checked only once using call to profile
        if(preferencesStorage.getProfileCompleteStatus()==-1){
            // The checks run in this order: status -1 fetches the profile from the server; a last
            // app version of -1 opens the start screen; an older stored version with status 0
            // leads to the greeting or verification screen; otherwise socialSignIn picks between
            // the greeting and the start screen.
            getUserProfile();
        }
        else if (loginPreferences.getLastAppVersion() == -1) {
            Intents.openStartScreen(SplashActivity.this, preferencesStorage, mAnalyticsProvider);
            finish();
        }
        else if ((loginPreferences.getLastAppVersion() < BuildConfig.VERSION_CODE) && (preferencesStorage.getProfileCompleteStatus() == 0)) {
            // If the shared customer record already has an email, the greeting screen opens
            // without finishing this activity; without one the verification screen opens and this
            // activity finishes.
            if (!TextUtils.isEmpty(person.customer.getEmail())) {
                Intents.openGreetingScreen(SplashActivity.this, null);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                Intents.openProfileVerificationActivity(this, null);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            }
        }
        else {
            // socialSignIn is 1 only after RegisterVerification has stored a new social account.
            // The phone number from login preferences is copied to the shared record before the
            // greeting screen opens with the stored profile.
            if (socialSignIn == 1) {
                NewPerson.getInstance().customer.setPhone(loginPreferences.getPhoneNumber());
                Intents.openGreetingScreen(SplashActivity.this, loginPreferences.getProfile());
            } else {
                Intents.openStartScreen(SplashActivity.this, preferencesStorage, mAnalyticsProvider);
                finish();
            }
        }

    }

    /**
     * Requests user profile for  check on mandatory fields
     */
    private void getUserProfile() {


        // On error the overlay is hidden, the base handler runs and the start screen opens. On
        // success the profile decides between the start and verification screens.
        subscribe(api.getCustomerApi().getProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkSubscriber<Profile>(SplashActivity.this, true) {
                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Error fetching user profile!", e);
                        hideProgressDialog();

                        super.onError(e);
                        Intents.openStartScreen(SplashActivity.this, preferencesStorage, mAnalyticsProvider);
                        finish();
                    }

                    @Override
                    public void onNext(Profile profile) {

                        // The overlay is hidden before the next screen opens, so it is not left
                        // showing if the user comes back here.
                        hideProgressDialog();
                        openAccordingToMandatory(profile);

                    }
                }));


    }

    /**
     * Opens either the start screen or the verification screen according to the mandatory fields present or not in Profile
     *
     * @param profile is the user profile retrived
     */
    private void openAccordingToMandatory(Profile profile) {
        // Both branches finish this activity. The check also records the completeness status and
        // the last app version along the way.
        if (setProfileMandatoryFiledCompleteStatus(profile)) {
            Intents.openStartScreen(SplashActivity.this, preferencesStorage, mAnalyticsProvider);
            finish();
        } else {
            Intents.openProfileVerificationActivity(this, profile);
            finish();

        }

    }

    /**
     * Check for all mandatory fields and set ProfileComplete faleg... User will be redirected to VERIFICATION SCREEN if  this flag false.
     *
     * @param profile the user profile to check
     * @return if all mandatory filds present
     */
    private boolean setProfileMandatoryFiledCompleteStatus(Profile profile) {
        // The mandatory field list is stored before the check, which is given the same storage.
        preferencesStorage.setMandatoryCustomerFields(profile.getMandatoryCustomerFields());
        if (ProfileVerificationActivity.checkValidGender(profile.getGender()) && ProfileVerificationActivity.checkMandatoryFields(profile, preferencesStorage)) {
            // Storing the current version code makes getLastAppVersion() < VERSION_CODE false on
            // later launches, so the interstage branch in openStartScreenOrInterstageProfileScreen
            // is skipped.
            preferencesStorage.setProfileComplete(ProfileVerificationActivity.PROFILE_MANDATORY_FIELD_COMPLETE);
            loginPreferences.setLastAppVersion(BuildConfig.VERSION_CODE);
            return true;
        } else {
            preferencesStorage.setProfileComplete(ProfileVerificationActivity.PROFILE_MANDATORY_FIELD_INCOMPLETE);
            loginPreferences.setLastAppVersion(144);
            return false;

        }


    }


    private void showProgressDialog() {

        // The transparent overlay stands in for a progress dialog. It is shown when a Google or
        // Facebook sign-in starts and hidden on failures and when routing ends.
        transparentOverlayFrameLayout.setVisibility(View.VISIBLE);
    }

    final void hideProgressDialog() {

        transparentOverlayFrameLayout.setVisibility(View.GONE);
    }


    /**
     * class to hold facebook request response
     */
    static class FacebookRequestData {
        /**
         * Gson fills each field from the Graph API JSON key named in its annotation. Keys that
         * were not requested stay null, and the token tracker checks email, gender and location
         * for that.
         */
        @SerializedName("name")
        String name;

        @SerializedName("id")
        String id;

        @SerializedName("email")
        String email;

        @SerializedName("gender")
        String gender;
        @SerializedName("location")
        String location;

        /**
         * Gson can build the object through this private no-argument constructor.
         */
        private FacebookRequestData() {
        }
    }

    /**
     * Facebook login is handled through the access token tracker rather than the login callback.
     * onSuccess is empty, and the tracker fires when the login sets a new current token; cancel
     * and error only hide the overlay.
     */
    private void initializeFacebookSignIn() {

        callbackManager = CallbackManager.Factory.create();
        accessTokenTracker = new AccessTokenTracker() {

            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

                // A logout also changes the current token, to null, and this check ignores that
                // change.
                if (AccessToken.getCurrentAccessToken() != null) {
                    GraphRequest request = GraphRequest.newMeRequest(currentAccessToken,
                            (object, response) -> {
                                if (object != null) {
                                    Log.d(TAG, object.toString());

                                    // The me response is converted back to a string and parsed
                                    // into FacebookRequestData by field name.
                                    FacebookRequestData facebookRequestData = new Gson().fromJson(object.toString(), SplashActivity.FacebookRequestData.class);

                                    person.customer.setName(facebookRequestData.name);
                                    person.customer.setFb_id(facebookRequestData.id);
                                    // The photo is a Graph API picture URL built from the user's
                                    // access token.
                                    person.customer.setPhoto("https://graph.facebook.com/v2.6/me/picture?type=normal&method=GET&access_token=" + currentAccessToken.getToken());

                                    // Without an email the user gets an explanatory popup and the
                                    // flow stops here, before the token is verified or the
                                    // Facebook session is logged out.
                                    if (facebookRequestData.email == null) {
                                        hideProgressDialog();
                                        Intent intent = new Intent(SplashActivity.this, GenericPopup.class);
                                        intent.putExtra("btn_yes", true);
                                        intent.putExtra("yes_btn_txt", getResources().getString(R.string.ok));
                                        intent.putExtra("btn_no", false);
                                        intent.putExtra("is_cancel", false);
                                        intent.putExtra("title", getString(R.string.fb_email_issue_dialog_title));
                                        intent.putExtra("mess", getString(R.string.fb_email_issue_dialog_msg));
                                        startActivity(intent);
                                        return;
                                    } else {
                                        person.customer.setEmail(facebookRequestData.email);
                                    }
                                    // Gender is kept in storage for the later profile step, not on
                                    // the customer record.
                                    if (facebookRequestData.gender != null) {
                                        preferencesStorage.setSocialGender(facebookRequestData.gender);
                                    }
                                    if (facebookRequestData.location != null) {
                                        person.customer.setCity(facebookRequestData.location);
                                    }

                                    CrashnalyticsUtils.setUserInfo(SplashActivity.this, person.customer);

                                    // oauthType is read back by sendForCheck when it fills the
                                    // customer's OAuth fields.
                                    person.oauthType = "facebook";
                                    // The check needs the network; offline, the user gets a toast
                                    // and the overlay is hidden instead.
                                    if (NetworkUtils.isConnected(SplashActivity.this)) {
                                        String appToken = currentAccessToken.getToken();

                                        sendForCheck(appToken, getString(R.string.facebook_app_id), getString(R.string.facebook_app_secret), person.customer);
                                    } else {
                                        ToastFactory.showErrorToast(mApp, R.string.no_internet_connection);
                                        hideProgressDialog();
                                    }
                                    // Logging out right after the check starts resets the current
                                    // token to null, which fires this tracker again with nothing
                                    // to do.
                                    LoginManager.getInstance().logOut();
                                }

                            });

                    // Email, gender and location are requested only when the email permission was
                    // granted. Otherwise only id and name are requested, so email comes back null
                    // and the popup above is shown.
                    Bundle parameters = new Bundle();
                    if (AccessToken.getCurrentAccessToken().getPermissions().contains("email")) {
                        parameters.putString("fields", "id, name, email, gender, location");
                    } else {
                        parameters.putString("fields", "id, name");
                    }
                    request.setParameters(parameters);
                    // The me request runs asynchronously; its callback above runs when the
                    // response arrives.
                    request.executeAsync();
                }

            }
        };


        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                    }

                    @Override
                    public void onCancel() {
                        hideProgressDialog();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        hideProgressDialog();
                    }
                });

    }


    private void initializeGoogleSignIn() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestProfile()
                .requestEmail()
                .build();

        // enableAutoManage ties the client to this activity's lifecycle and reports unresolved
        // failures to onConnectionFailed. The options ask for profile and email, which
        // getGoogleProfileInformation reads.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

    }

    private void googleLogin() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // The result returns to onActivityResult under Intents.GOOGLE_SIGN_IN.
        startActivityForResult(signInIntent, Intents.GOOGLE_SIGN_IN);


    }

    /**
     * Method to resolve any signin errors.
     */
    private void resolveSignInError() {

        // Only a failure that has a resolution is retried. intentInProgress is set before the
        // resolution starts so onConnectionFailed does not start another, and the RC_SIGN_IN
        // result resets it.
        if (connectionResult != null && connectionResult.hasResolution()) {

            try {
                intentInProgress = true;
                connectionResult.startResolutionForResult(this, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent.  Return to the default
                // state and attempt to connect to get an updated ConnectionResult.
                intentInProgress = false;
                googleApiClient.connect();
            }
        }

    }


    /**
     * Must run before anything touches these views; setViewPagerAndStartAnimations and the click
     * listeners use them directly.
     */
    private void initializeMembers() {
        signInLinearLayout = (LinearLayout) findViewById(R.id.sing_in_options_linear_layout);
        logoLayout = (LinearLayout) findViewById(R.id.linearLayout3);
        transparentOverlayFrameLayout = (FrameLayout) findViewById(R.id.transparent_overlay);
        busFrameLayout = (FrameLayout) findViewById(R.id.bus_animation_frame_layout);
        introConstraintLayout = (ConstraintLayout) findViewById(R.id.intro_bus_animation_constraintLayout);
        pagerConstraintLayout = (ConstraintLayout) findViewById(R.id.pager_constraintLayout);
        bus = (ImageView) findViewById(R.id.animation_bus);
        busStopView = (ImageView) findViewById(R.id.splash_img_bus_stop);
        mSignInProgressBar = (ProgressBar) findViewById(R.id.pb_general);
        mNoTextViewButton =  findViewById(R.id.btnPhoneNo);
        mGoogleCardViewButton = findViewById(R.id.btn_google);
        mFacebookCardViewButton = findViewById(R.id.btn_facebook);
        mOnboardingPager = findViewById(R.id.vp_onboarding);
        pageIndicatorView=findViewById(R.id.cpi_onboarding);
    }



    /**
     * Start the bus exit and entry animations.
     */
    private void startBusAnimation() {

        // The entry animation runs first. When it ends, the bus-stop image is swapped and the exit
        // animation starts, and the bus is hidden once the exit ends.
        Animation slide_in_left_anim = AnimationUtils.loadAnimation(this, R.anim.bus_exit);
        slide_in_left_anim.setFillAfter(true);


        slide_in_left_anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding the bus after the exit keeps it from reappearing at its layout position.
                bus.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Animation slide_in_left_anim_2 = AnimationUtils.loadAnimation(this, R.anim.bus_entry);
        slide_in_left_anim_2.setFillAfter(true);

        slide_in_left_anim_2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The bus becomes visible only when the entry starts.
                bus.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Swapping the bus-stop drawable here ties the image change to the moment the bus
                // arrives.
                busStopView.setImageDrawable(getResources().getDrawable(R.drawable.img_intro_without_girl));
                bus.setAnimation(slide_in_left_anim);
                bus.animate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The chain starts with the entry animation; its listener hands over to the exit
        // animation.
        bus.setAnimation(slide_in_left_anim_2);
        bus.animate();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Starts the in-app notification service for logged in users and connects the google client
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The in-app notification service starts for logged-in users on every resume. The Google
        // client also connects on every resume, and onConnected then clears the default account.
        if (loginPreferences.isLoggedIn()) {
            Intents.startInAppNotificationService(mApp, false);
        }
        googleApiClient.connect();
    }


    @Override
    protected void onDestroy() {
        // Cancelling the Timer stops its thread from posting page changes to a destroyed activity.
        // The Google listeners are unregistered and the token tracker is stopped so neither calls
        // back into it, and registering a null callback drops the Facebook login callback.
        super.onDestroy();

        // compliance over memory leaks

        timer.cancel();
        // The client is disconnected only while connected or connecting; the listeners are removed
        // either way.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
                googleApiClient.disconnect();
            }
            googleApiClient.unregisterConnectionCallbacks(this);
            googleApiClient.unregisterConnectionFailedListener(this);
        }

        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
        }
        LoginManager.getInstance().registerCallback(callbackManager, null);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the whole task to the background instead of finishing the splash screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receive the results from another Activity that is launches over the current one
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "RequestCode:" + requestCode + ", onActivityResultCode:" + resultCode);

        // Dispatches by request code; unknown codes fall through to the Facebook callback manager
        // at the end.
        if (requestCode == Intents.GOOGLE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // On success the profile is sent for verification, and the default account is then
            // cleared so the account picker appears again next time.
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                getGoogleProfileInformation(acct);
                if (acct != null && googleApiClient.isConnected()) {
                    googleApiClient.clearDefaultAccountAndReconnect();
                }
            } else {
                // On failure the sign-in flag and overlay are reset, and the client is stopped and
                // disconnected if it is connected.
                signInClicked = false;
                hideProgressDialog();
                unregisterGoogleApiClient();
            }

        } else if (requestCode == RC_SIGN_IN) {
            // A cancelled resolution counts as a failed login. Either way the client reconnects
            // unless a connection is already in progress.
            if (resultCode != RESULT_OK) {
                signInClicked = false;
                hideProgressDialog();
                Log.d(TAG, "verify failed");
                ToastFactory.showErrorToast(mApp, R.string.login_failed);
            }
            intentInProgress = false;
            if (!googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        } else if (requestCode == GENERIC_POPUP_REGISTER) {
            // A null data intent means the popup returned without a choice, and the login
            // preferences are cleared. Otherwise the greeting screen opens only when the returned
            // extra equals REGISTER_EXTRA, with any stored referral code copied first.
            if (data != null) {
                String action = data.getStringExtra(SplashActivity.REGISTER_EXTRA);
                if (action.equals(SplashActivity.REGISTER_EXTRA)) {
                    if (loginPreferences != null && loginPreferences.getReferralCode() != null) {
                        person.customer.setReferralCode(loginPreferences.getReferralCode());
                    }

                    Intents.openGreetingScreen(SplashActivity.this, null);
                }
            } else {
                loginPreferences.clear();

            }

        } else if (requestCode == UPDATE_REQUEST) {
            if (resultCode == 1) {
                String playStoreUrl = "https://play.google.com/store/apps/details?id=com.calnovo.customer";
                Intents.openViewerActivity(this, playStoreUrl);
            } else {
                updateBannerMessages();
            }

        } else if (requestCode == TRACK_SCREEN) {
            // Returning from tracking always ends on the start screen, whatever result the
            // tracking screen set.
            Intents.openStartScreen(SplashActivity.this, preferencesStorage, mAnalyticsProvider);
            finish();

        } else {
            super.onActivityResult(requestCode, resultCode, data);
            // if not from google login then other option is facebook login so calling super functionality of
            // activity as well as facebook callback manager.
            callbackManager.onActivityResult(requestCode, resultCode, data);

        }

    }


    /**
     * For each signing certificate of the app package, logs the SHA digest of its bytes encoded
     * with Base64 default flags (0). A missing package or digest algorithm is only printed to the
     * stack trace.
     */
    @SuppressLint("PackageManagerGetSignatures")

    public static void showHashKey(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    BuildConfig.APPLICATION_ID,
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String something = new String(Base64.encode(md.digest(), 0));

                Log.v(TAG, "KeyHash: " + something);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

        }
    }


    /**
     * Required by PopupSms.ActivityFinishListener; nothing is done here.
     */
    @Override
    public void closeActivity() {

    }

    private enum LOADING_PHASE {
        FETCHING_LATEST_CONFIGURATION,
        LOADING_LATEST_DATA,
        UPDATING_LOCAL_DATA,
        FINISH_ALL
    }

    /**
     * for Google + integration
     */
    @Override
    public void onConnected(Bundle bundle) {

        // Each connection clears the default Google account and then disconnects once that
        // finishes, so the next sign-in starts from the account picker.
        signInClicked = false;

        if (googleApiClient.isConnected()) {
            googleApiClient.clearDefaultAccountAndReconnect().setResultCallback(status -> {
                googleApiClient.disconnect();
            });

        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is reconnected at once.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        // Without a resolution the Play Services error dialog is shown, with a notification as the
        // fallback when the dialog cannot be shown in the current state.
        if (!result.hasResolution()) {
            try {
                GooglePlayServicesUtil.showErrorDialogFragment(result.getErrorCode(),SplashActivity.this,0);
            }
            catch (IllegalStateException e){
                GooglePlayServicesUtil.showErrorNotification(result.getErrorCode(),SplashActivity.this);

            }
        } else if (!intentInProgress) {
            // Store the ConnectionResult for later usage
            this.connectionResult = result;
            // The failure is resolved only if the user has already asked to sign in; otherwise it
            // waits in connectionResult.
            if (signInClicked) {
                // The user has already clicked 'sign-in' so we attempt to resolve all
                // errors until the user is signed in, or they cancel.
                resolveSignInError();
            }
        } else {
            // A failure while a resolution is already running only hides the overlay.
            hideProgressDialog();
        }
    }


    /**
     * Does nothing unless connected. stopAutoManage detaches the client from this activity's
     * lifecycle before the disconnect, and onResume connects it again on the next resume.
     */
    private void unregisterGoogleApiClient() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.stopAutoManage(this);
            googleApiClient.disconnect();
        }

    }


    // send for social login with token from facebook
    // now a new method to get app access token.
    public void sendForCheck(final String token, final String facebookAppId, final String facebookAppSecret, final Customer customer) {
        // Requests an app access token with the client credentials grant. A non-empty response
        // leads on to social verification, and an empty one shows a server-problem toast.
        String url = "https://graph.facebook.com/oauth/access_token?client_id=" +
                facebookAppId + "&client_secret=" + facebookAppSecret + "&grant_type=client_credentials";

        // access facebook apps url for app access token
        new GetTokenFromFacebook(SplashActivity.this, url) {
            @Override
            protected void onSuccess(String response) throws Exception {

                // publicly exposed response param is of type facebook token response.
                if (!TextUtils.isEmpty(response)) {
                    super.onSuccess(response);

                    Gson gson = new Gson();
                    gson.fromJson(response, FacebookTokenResponse.class);
                    // The user's own token, not the app token, becomes the customer's OAuth token.
                    // The Facebook id becomes the OAuth id and person.oauthType the type.
                    person.token = token;
                    customer.setOauthId(customer.getFb_id());
                    customer.setOauthType(person.oauthType);
                    customer.setOauthToken(token);
                    RegisterVerification registerVerification = new RegisterVerification(SplashActivity.this, preferencesStorage);
                    registerVerification.verifySocialLogin(customer);
                } else {
                    ToastFactory.showErrorToast(mApp, R.string.server_problems);
                }

            }
        }.execute();
    }

    /**
     * Fills the shared customer record from the Google account, with the Google id serving as both
     * OAuth id and OAuth token. It copies any stored referral code and starts verification; a null
     * account throws inside the outer try and is only printed.
     */
    private void getGoogleProfileInformation(GoogleSignInAccount acct) {
        try {
            String personName = acct.getDisplayName();
            Uri personPhoto = acct.getPhotoUrl();
            String email = acct.getEmail();


            Log.i(TAG, "Name: " + personName + ", plusProfile: " + null
                    + ", email: " + email + ", Image: " + personPhoto);

            person.oauthType = "google";
            person.customer.setName(personName);
            person.customer.setEmail(email);
            CrashnalyticsUtils.setUserInfo(SplashActivity.this, person.customer);
            person.customer.setGoogle_id(acct.getId());
            person.customer.setPhoto(personPhoto);
            person.customer.setOauthId(person.customer.getGoogle_id());
            person.customer.setOauthType(person.oauthType);
            person.customer.setOauthToken(person.customer.getGoogle_id());
            // The referral code is copied only when login preferences exist and hold one.
            if (loginPreferences != null && loginPreferences.getReferralCode() != null) {
                person.customer.setReferralCode(loginPreferences.getReferralCode());
            }

            RegisterVerification registerVerification = new RegisterVerification(SplashActivity.this, preferencesStorage);
            try {
                // A failure while starting verification is logged with its message and does not
                // reach the outer catch.
                registerVerification.verifySocialLogin(person.customer);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Logs the initiation to the analytics channels, then starts sign-in only if the client is not
     * in the middle of connecting; otherwise the tap is only logged.
     */
    View.OnClickListener onGoogleSignInListener = view -> {
        Bundle params3 = new Bundle();
        params3.putString("channel", "google");
        MyFirebaseAnalaytics.logEvent(getApplicationContext(), "sign_up_initiate", params3);
        Map<String, Object> weEvent = new HashMap<>();
        weEvent.put("channel", "google");
        MyWebengage.logEvent("Sign Up: Initiate", weEvent);
        analytics.logEvent(Analytics.Event.CLICK_ON_LOGIN_BUTTONS,
                Analytics.Parameter.TYPE, "Google");

        Payload payload = new Payload(TrendsManager.Event.LOGIN);
        payload.add(TrendsManager.Parameter.MEDIUM, "Google");
        TrendsManager.logEvent(payload);

        if (!googleApiClient.isConnecting()) {
            showProgressDialog();
            signInClicked = true;
            googleLogin();
        }
    };



    /**
     * The main purpose of this class is for post data of register to server.
     */
    public class RegisterVerification {

        /**
         * An inner class, so it reads the outer activity's loginPreferences, analytics and
         * walletProvider and calls its routing methods. The storage comes from the constructor.
         */
        private final String TAG = RegisterVerification.class.getSimpleName();
        @Inject
        private PreferencesStorage mPreferencesStorage;
        private Activity mActivity;

        RegisterVerification(Activity activity, PreferencesStorage resetPreference) {
            mActivity = activity;
            mPreferencesStorage = resetPreference;
        }

        /**
         * verifySocialLogin after getting required information of the social profile
         */
        public void verifySocialLogin(Customer customer) {
            // Verification runs only with a non-null activity and storage and while the activity
            // is not finishing. A null storage shows a server-problem toast, and a finishing
            // activity is skipped without a message.
            if (mActivity != null && mPreferencesStorage != null) {
                if (!mActivity.isFinishing()) {
                    new VerifySocialLoginTask(mActivity, customer) {

                        @Override
                        protected void onException(Exception exception) throws RuntimeException {
                            super.onException(exception);
                            // A thrown verification hides the overlay, stops the Google client and
                            // shows a failed-login toast.
                            hideProgressDialog();
                            unregisterGoogleApiClient();
                            Log.e(RegisterVerification.this.TAG, "verify 2", exception);
                            ToastFactory.showErrorToast(RegisterVerification.this.mActivity, R.string.login_failed);
                        }

                        @Override
                        protected void onSuccess(RegistrationResponse result) throws Exception {

                            NewPerson person = NewPerson.getInstance();
                            if (result != null) {
                                super.onSuccess(result);

                                // A successful verification is recognised by non-empty
                                // profileCreatedContent on the shared record, which is parsed as
                                // the account.
                                if (!TextUtils.isEmpty(person.profileCreatedContent)) {
                                    RegistrationResponse registrationResponse = new Gson().fromJson(person.profileCreatedContent,
                                            RegistrationResponse.class);
                                    if (registrationResponse != null) {

                                        analytics.logEvent(Analytics.Event.AUTHORIZE, Analytics.Parameter.USED, person.customer.getOauthType());

                                        loginPreferences.setPhoto(person.customer.getPhoto());
                                        setAccount(registrationResponse);
                                        CrashnalyticsUtils.setUserInfo(SplashActivity.this, mPreferencesStorage, loginPreferences.getId());
                                        Intents.startInAppNotificationService(mApp, false);
                                        // Setting socialSignIn to 1 before updateBannerMessages
                                        // re-enters the logged-in routing chain, and there it
                                        // picks the greeting screen in the last branch of
                                        // openStartScreenOrInterstageProfileScreen.
                                        socialSignIn = 1;
                                        updateBannerMessages();
                                        walletProvider.sync();


                                    }
                                }

                            } else {

                                // A null result is a failed verification. The overlay is hidden
                                // and the Google client stopped before the status code decides
                                // what to show.
                                hideProgressDialog();
                                unregisterGoogleApiClient();
                                Log.i(RegisterVerification.this.TAG, "reply received=" + !TextUtils.isEmpty(person.sessionConnectResponse));
                                int statusCode = person.statusCode;
                                // Status 422 on the shared record means the social account is not
                                // registered yet, so the user goes on to registration through the
                                // greeting screen with type social.
                                if (statusCode == 422) {
                                    /*register user*/
                                    if (loginPreferences != null && loginPreferences.getReferralCode() != null) {
                                        person.customer.setReferralCode(loginPreferences.getReferralCode());
                                    }
                                    person.type = "social";
                                    Intents.openGreetingScreen(SplashActivity.this, null);
                                    RegisterVerification.this.mActivity.finish();
                                } else {
                                    // Other failures read errors.message and errors.title from the
                                    // stored response body. A title opens a popup, an empty title
                                    // shows the message as a toast, and a missing title throws
                                    // into the catch and shows the generic toast.
                                    String str = person.sessionConnectResponse;
                                    if (str != null && !str.isEmpty()) {
                                        // Creating the JSONObject sits outside the try, so a
                                        // malformed body leaves onSuccess by exception.
                                        JSONObject jsonObject = new JSONObject(str);
                                        try {
                                            JSONObject errors = jsonObject.getJSONObject("errors");
                                            if (errors != null && errors.has("message")) {
                                                String message = errors.getString("message");
                                                String title = errors.getString("title");
                                                if (title != null && !title.isEmpty()) {
                                                    Intent intent = new Intent(SplashActivity.this, GenericPopup.class);
                                                    intent.putExtra("btn_yes", true);
                                                    intent.putExtra("yes_btn_txt", SplashActivity.this.getResources().getString(R.string.ok));
                                                    intent.putExtra("btn_no", false);
                                                    intent.putExtra("is_cancel", false);
                                                    intent.putExtra("title", title);
                                                    intent.putExtra("mess", message);
                                                    SplashActivity.this.startActivity(intent);
                                                } else {
                                                    ToastFactory.showErrorToast(RegisterVerification.this.mActivity, message);
                                                }
                                            } else {
                                                ToastFactory.showErrorToast(RegisterVerification.this.mActivity, R.string.server_problems);
                                            }
                                        } catch (Exception e) {
                                            ToastFactory.showErrorToast(RegisterVerification.this.mActivity, R.string.server_problems);
                                        }
                                    } else {
                                        ToastFactory.showErrorToast(RegisterVerification.this.mActivity, R.string.server_problems);
                                    }
                                }
                            }

                        }
                    }.execute();
                }
            } else if (mActivity != null) {
                ToastFactory.showErrorToast(mActivity, R.string.server_problems);
            }

        }


        /**
         * The order matters: the account goes to login preferences first, because the profile
         * copied into storage, and checked for mandatory fields at the end, is read back from
         * there.
         */
        private void setAccount(RegistrationResponse account) {

            loginPreferences.setAccount(account);

            Log.d(TAG, "name = " + account.getName());
            Log.d(TAG, "email = " + account.getEmail());
            mPreferencesStorage.setProfile(loginPreferences.getProfile());
            mPreferencesStorage.setServerBasedSuggestion(account.isServerBasedSuggestion());
            mPreferencesStorage.setHasOrders(account.hasOrders());
            mPreferencesStorage.setHoliday(account.getHoliday());
            mPreferencesStorage.setLastWorkingDay(account.getLastWorkingDay());
            mPreferencesStorage.setTwoColumn(account.isTwoColumn());

            if (account.getCountry() != null) {
                String code = CountryCodes.getCountryCodeFromCountryName(mActivity, account.getCountry());
                Log.d(TAG, "code=" + code);
                // The country code is stored with a leading plus, so code 44 becomes "+44"; with
                // no country nothing is stored.
                mPreferencesStorage.storeCountryCode("+" + code);
            }

            Log.d(TAG, "response.getCountry()=" + account.getCountry());
            mPreferencesStorage.storeEmailID(account.getEmail());
            mPreferencesStorage.storeName(account.getName());
            mPreferencesStorage.storePhoneNumber(account.getPhone());
            mPreferencesStorage.storeCountry(account.getCountry());
            mPreferencesStorage.setAssistancePhone(account.getAssistancePhone());

            mPreferencesStorage.setMandatoryCustomerFields(account.getMandatoryCustomerFields());

            Profile profile = loginPreferences.getProfile();
            // Recomputes the completeness status and last app version from the profile just
            // stored, using the mandatory fields saved above.
            setProfileMandatoryFiledCompleteStatus(profile);

            MyWebengage.login(loginPreferences);

        }
    }
    /**
     * Phone sign-up needs a stored country code list and a network connection; otherwise the
     * no-internet screen opens and this activity finishes.
     */
    View.OnClickListener signupListener=view -> {
        Bundle params2 = new Bundle();
        params2.putString("channel", "phone");
        MyFirebaseAnalaytics.logEvent(getApplicationContext(), "sign_up_initiate", params2);
        Map<String, Object> weEvent = new HashMap<>();
        weEvent.put("channel", "phone");
        MyWebengage.logEvent("Sign Up: Initiate", weEvent);

        if (preferencesStorage.getCountryPhoneCodeList() != null && NetworkUtils.isConnected(SplashActivity.this)) {

            // NewPerson is destroyed and the field rebound to the new instance so no social
            // sign-in data carries over into phone sign-up.
            NewPerson.destroy();
            person = NewPerson.getInstance();
            person.oauthType = "manual";
            Intents.openCustomerVerificationScreen(SplashActivity.this);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        } else {
            Intents.openNoInternetActivity(SplashActivity.this, false);
            finish();
        }

    };

    /**
     * Logs the initiation, shows the overlay and asks Facebook for public_profile and email. The
     * result comes back through onActivityResult and the token tracker.
     */
    View.OnClickListener onFacebookSignInListener=view -> {

        Bundle params1 = new Bundle();
        params1.putString("channel", "fb");
        MyFirebaseAnalaytics.logEvent(getApplicationContext(), "sign_up_initiate", params1);

        Map<String, Object> weEvent = new HashMap<>();
        weEvent.put("channel", "facebook");
        MyWebengage.logEvent("Sign Up: Initiate", weEvent);

        analytics.logEvent(Analytics.Event.CLICK_ON_LOGIN_BUTTONS,
                Analytics.Parameter.TYPE, "Facebook");
        Payload payload = new Payload(TrendsManager.Event.LOGIN);
        payload.add(TrendsManager.Parameter.MEDIUM, "Facebook");
        TrendsManager.logEvent(payload);

        // The key hash is logged only when the build is neither the release type nor the
        // production flavor.
        if (!BuildConfig.BUILD_TYPE.equals("release") && !BuildConfig.FLAVOR.equals("production")) {
            showHashKey(SplashActivity.this);
        }

        showProgressDialog();
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.logInWithReadPermissions(SplashActivity.this, Arrays.asList("public_profile", "email"));

    };


}
