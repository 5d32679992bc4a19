/*
 * Runs the app's launch screen. It picks the backend endpoints, plays the logo animation, checks
 * the app version with the server, then sends the user to the next screen. On non-release builds
 * it reads stored endpoint URLs; if that fails, it shows a dialog backed by URLAdapter where the
 * user picks or types them. startApp runs only after reinitializeNetworkHandlers has rebuilt the
 * API. When the slide animation ends, a delayed callback calls checkVersion. Its server result
 * leads to an update screen, an update popup, the login screen, or, for signed-in users, a banner
 * fetch and then openActivity, which opens a deep link or a screen chosen from the pending order
 * and stored profile state.
 */
package com.calnovo.customer.activities.signuprevamp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;
import com.calnovo.customer.BuildConfig;
import com.calnovo.api.ApiConstants;
import com.calnovo.customer.CampaignReceiver;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.URLPreferences;
import com.calnovo.customer.activities.BaseCustomerActivity;
import com.calnovo.customer.activities.GenericPopup;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.analytics.trends.TrendsManager;
import com.calnovo.customer.api.LoginManager;
import com.calnovo.customer.api.OrderManager;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.customviews.CustomTextView;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.models.AppVersionInfo;
import com.calnovo.customer.models.CustomerProperties;
import com.calnovo.customer.models.InAppMessage;
import com.calnovo.customer.models.LoadPropertiesInput;
import com.calnovo.entity.NewPerson;
import com.calnovo.entity.Order;
import com.calnovo.entity.Profile;
import com.calnovo.navigation.LocationProvider;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.utils.TimeUtils;
import com.calnovo.widget.ToastFactory;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.android.schedulers.AndroidSchedulers;
import rx.observers.SafeSubscriber;
import rx.schedulers.Schedulers;

public class SplashWithoutLoginActivity extends BaseCustomerActivity {
    /**
     * Request code for the tracking screen. onActivityResult matches it and then opens the start
     * screen.
     */
    private static final int TRACK_SCREEN = 48;
    private static final String TAG = SplashWithoutLoginActivity.class.getSimpleName();

    @Inject
    private LoginManager loginManager = null;
    @Inject
    private LoginPreferences loginPreferences = null;
    @Inject
    private PreferencesStorage preferencesStorage = null;
    @Inject
    private Api api = null;
    @Inject
    private OrderManager orderManager = null;
    @Inject
    private DatabaseHelper databaseHelper;

    @Inject
    private
    Analytics analytics = null;
    @Inject
    private
    AnalyticsProvider mAnalyticsProvider = null;
    @Inject
    private
    LocationProvider locationProvider = null;
    /**
     * Shared customer-in-progress object from NewPerson.getInstance(). Its customer supplies the
     * email checked in openStartScreenOrInterstageProfileScreen and receives the referral code
     * after the register popup.
     */
    private NewPerson person = NewPerson.getInstance();
    private LatLng location;

    /**
     * Set only in the delayed callback after the slide animation ends, right before checkVersion.
     * Every server result that reaches openActivity therefore sees it as true.
     */
    boolean isAnimationComplete = false;
    private boolean isLoadingComplete = false;

    /**
     * Runs the delayed install-referrer broadcast from onResume. onPause clears every pending
     * message on it.
     */
    private Handler handler = new Handler();
    /**
     * Data URI of the launch intent, set by resolveIntent. When it is non-null, openActivity tries
     * it as a deep link.
     */
    private Uri intentData;
    private BroadcastReceiver firstTimeBroadcastReceiver;
    /**
     * Reported by onResume through MyWebengage.logAppOpen. resolveIntent changes it to "url" when
     * the launch intent carries data.
     */
    private String appOpenSource = "direct";

    /**
     * The update request.
     */
    private static final int UPDATE_REQUEST = 47;
    CustomTextView customTextView;
    View view;
    ProgressBar progressBar;
    TextView mBuildInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_without_login);
        // The logo text view, recoloured by fillLogo and startGlowingAnimation.
        customTextView = findViewById(R.id.calnovo_logo);
        // The mask view that slideLogo animates.
        view = findViewById(R.id.mask);
        progressBar = findViewById(R.id.pb_update);
        mBuildInfo = findViewById(R.id.tv_build_label);
        // Starts the whole launch sequence. Either it calls startApp directly, or the URL dialog
        // calls it once endpoints are chosen.
        setURLPreferences();
        // Signed-in users are identified to MyWebengage on every creation of this screen, before
        // the open event is logged in onResume.
        if (loginPreferences.isLoggedIn()) {
            MyWebengage.login(loginPreferences);
        }
    }

    /**
     * Returns true when the whole string is a single DNS label: 1 to 63 letters, digits or
     * hyphens, not starting or ending with a hyphen. "qa-2" passes, while "-qa", "qa-" and
     * "qa.dev" fail because dots are outside the character class. The pattern is compiled again
     * into the static field on every call.
     */
    public boolean isValidDomainName(String str) {
        pDomainNameOnly = Pattern.compile(DOMAIN_NAME_PATTERN);
        Matcher m = pDomainNameOnly.matcher(str);
        return m.find();
    }

    private void setURLPreferences() {

        // Only non-release builds take endpoints from URLPreferences. Release builds keep the
        // ApiConstants values and start at once.
        if (!BuildConfig.BUILD_TYPE.equals("release")) {
            try {
                ApiConstants.API_URL = ((URLPreferences.getInstance()).getAPIURL());
                ApiConstants.API_WEB_URL = ((URLPreferences.getInstance()).getWebBase());
                if (ApiConstants.BUILD_TYPE != ApiConstants.BUILD.RELEASE && ApiConstants.BUILD_FLAVOUR != ApiConstants.FLAVOUR.DELTA) {
                    ApiConstants.PUBNUB_PUBLISH_KEY = "YOUR_PUBNUB_PUBLISH_KEY";
                }
                // The API clients are rebuilt with the new URLs before startApp, because
                // startApp's analytics step already calls api.getTrendsApi().
                reinitializeNetworkHandlers();
                startApp();
                setBuildVariant();
            } catch (IOException e) {
                // If the stored URLs cannot be read, nothing starts here. startApp runs only after
                // the user confirms a choice in the dialog.
                showUrlPopup();
            }
        } else {
            startApp();
        }
    }


    //show dialog for url change
    public void showUrlPopup() {
        /**
         * Represents the switching state, whether the popup is in list view or manual input state.
         */
        final AtomicReference<Boolean> isListMode = new AtomicReference<>(true);
        /**
         * Represents the switching state, this controls which function must be invoked for selection.
         */
        final AtomicReference<Boolean> isSelectMode = new AtomicReference<>(true);
        /**
         * Holds the URL currently selected in the list.
         */
        final String url[] = new String[1];
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.popup_url_endpoints);
        Button manualButton = dialog.findViewById(R.id.manual);
        Button selectButton = dialog.findViewById(R.id.select);
        RecyclerView recyclerView = dialog.findViewById(R.id.url_rv);
        EditText apiUrlEditText = dialog.findViewById(R.id.url_et);
        EditText webUrlEditText = dialog.findViewById(R.id.url_web_et);
        LinearLayout linearLayout = dialog.findViewById(R.id.url_ll);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter reports the highlighted row through this listener while binding, so url[0]
        // holds whichever row is currently drawn as selected.
        URLAdapter adapter = new URLAdapter(URLPreferences.ServerEndpointUtil.getURLOptions(), (item, position) -> url[0] = item);
        recyclerView.setAdapter(adapter);

        selectButton.setOnClickListener(v -> {

            // In list mode the saved value is url[0]. If saving throws IOException, the stack
            // trace is printed and the steps after it, including startApp, are skipped, but the
            // dialog is still dismissed.
            if (isSelectMode.get()) {
                try {
                    URLPreferences.ServerEndpointUtil.setEndpoitURL(url[0]);
                    ApiConstants.API_URL = (URLPreferences.getInstance()).getAPIURL();
                    ApiConstants.API_WEB_URL = (URLPreferences.getInstance()).getWebBase();

                    reinitializeNetworkHandlers();
                    startApp();
                    setBuildVariant();

                } catch (IOException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            } else {
                String configApiUrl = apiUrlEditText.getText().toString().trim();
                String configWebUrl = webUrlEditText.getText().toString().trim();
                boolean validApiURL = false, validWebURL = false;
                if (!TextUtils.isEmpty(configApiUrl) && isValidDomainName(configApiUrl)) {
                    configApiUrl = String.format("https://%s.transit.example/", configApiUrl);
                    validApiURL = true;
                }
                if (!TextUtils.isEmpty(configWebUrl) && isValidDomainName(configWebUrl)) {
                    configWebUrl = String.format("https://%s.transit.example/", configWebUrl);
                    validWebURL = true;
                }
                // Both fields must be valid. Otherwise a toast is shown and the dialog stays open
                // for another attempt.
                if (validApiURL == true && validWebURL == true) {
                    try {
                        URLPreferences.ServerEndpointUtil.manualSetEndpoitURL(configApiUrl, configWebUrl);
                        ApiConstants.API_URL = (URLPreferences.getInstance()).getAPIURL();
                        ApiConstants.API_WEB_URL = (URLPreferences.getInstance()).getWebBase();
                        try {
                            reinitializeNetworkHandlers();
                            startApp();
                            setBuildVariant();
                            dialog.dismiss();
                        } catch (Exception e) {e.printStackTrace();}
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toasty.error(this, "Invalid domain name", Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        manualButton.setOnClickListener(v -> {
            // Toggles between list and manual entry. isListMode and isSelectMode are always set
            // together, so the Select/Done button acts in the same mode the user is viewing.
            if (isListMode.get()) {
                recyclerView.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);
                // Focus must be on the API field before showKeyboard, because showKeyboard targets
                // the dialog's current focus.
                apiUrlEditText.requestFocus();
                showKeyboard(this, dialog);
                manualButton.setText("CANCEL");
                isListMode.set(false);
                selectButton.setText("DONE");
                isSelectMode.set(false);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                linearLayout.setVisibility(View.GONE);
                apiUrlEditText.clearFocus();
                hideSoftKeyboard(this, dialog);
                // Leaving manual mode empties both fields, so reopening it starts blank.
                apiUrlEditText.setText("");
                webUrlEditText.setText("");
                selectButton.setText("SELECT");
                manualButton.setText("MANUAL");
                isSelectMode.set(true);
                isListMode.set(true);
            }
        });
        // Outside touches do not close the dialog. On this path the app has not started yet, so
        // the user has to confirm an endpoint.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // used to hide keyboard if it is currently shown
    public static void hideSoftKeyboard(Activity activity, Dialog dialog) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when the dialog has a focused view to take a window token from;
        // otherwise it does nothing.
        if (inputMethodManager != null && dialog.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    dialog.getCurrentFocus().getWindowToken(), 0);
        }
    }

    // used to show keyboard if it is currently hidden
    private static void showKeyboard(Activity a, Dialog dialog) {
        // Opens the keyboard for the dialog's focused view. Callers request focus first, as the
        // manual-mode toggle does.
        View view = dialog.getCurrentFocus();
        InputMethodManager inputManager = (InputMethodManager) a
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private void reinitializeNetworkHandlers() {
        // reinitialize the API classes with new url
        this.api.reinit(loginPreferences, orderManager);

    }


    //start app animation
    private void startApp() {
        // The animation is only set up here; checkVersion and all navigation happen after it ends.
        // resolveIntent runs before onResume, so the open source it sets is the one logged.
        slideLogo();
        resolveIntent();
        prepareAndSendAnalytics();
    }

    //change environment label text
    private void setBuildVariant() {
        // The build-type label appears only for flavours other than DELTA in non-release builds.
        if (ApiConstants.BUILD_FLAVOUR != ApiConstants.FLAVOUR.DELTA && ApiConstants.BUILD_TYPE != ApiConstants.BUILD.RELEASE) {
            mBuildInfo.setVisibility(View.VISIBLE);
            mBuildInfo.setText(BuildConfig.BUILD_TYPE);
        }
    }

    /**
     * appOpenSource becomes "url" only when the intent carries data. startApp runs from
     * onCreate, so this is set before onResume logs the open source.
     */
    private void resolveIntent() {
        Intent inputIntent = getIntent();
        if (inputIntent != null) {
            intentData = inputIntent.getData();
            if (intentData != null) {
                appOpenSource = "url";
                // The "newAct" extra marks the intent as handled, so an OK result is set only the
                // first time a given intent is processed.
                if (!inputIntent.getBooleanExtra("newAct", false)) {
                    inputIntent.putExtra("newAct", true);
                    setResult(RESULT_OK, new Intent());
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyWebengage.logAppOpen(appOpenSource);
        Intents.startInAppNotificationService(mApp, false);
        // On first opening, a CampaignReceiver listens for the install-referrer broadcast.
        if (loginPreferences.isFirstOpening()) {
            firstTimeBroadcastReceiver = new CampaignReceiver();
            registerReceiver(firstTimeBroadcastReceiver, new IntentFilter("com.android.vending.INSTALL_REFERRER"));
            // check for referrer code saved in prefs
            final String referralCode = loginPreferences.getReferralCode();
            // A referral code already stored in preferences means the receiver is no longer
            // needed, so it is unregistered at once.
            if (referralCode != null) {
                Log.d(TAG, "got intentData from shared prefs = " + referralCode);
                unregisterReceiver(firstTimeBroadcastReceiver);
                firstTimeBroadcastReceiver = null;
            } else {
                Log.d(TAG, "no intentData :( waiting for fired intent from our CustomReceiver");
                Activity activity = this;
                // With no stored code, this broadcasts the install-referrer action itself after
                // 2000 ms so the registered receiver gets a call. In this branch the "referrer"
                // extra is referralCode, which is null here. onPause removes the pending post if
                // the receiver is still registered.
                handler.postDelayed(() -> {
                    Log.d(TAG, "CustomReceiver did not fire any intent");
                    // fire INSTALL_REFERRER after 2 secs
                    Intent referrerIntent = new Intent("com.android.vending.INSTALL_REFERRER");
                    referrerIntent.putExtra("referrer", referralCode);
                    activity.sendBroadcast(referrerIntent);
                }, 2000);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleanup happens only while the receiver is still registered. If onResume already
        // unregistered it, the handler is not cleared here.
        if (firstTimeBroadcastReceiver != null) {
            unregisterReceiver(firstTimeBroadcastReceiver);
            firstTimeBroadcastReceiver = null;
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void prepareAndSendAnalytics() {
        // Every start makes a new analytics session token and stores it before the OPEN_APP event
        // is logged.
        String token = mAnalyticsProvider.generateSessionToken();
        preferencesStorage.setAnalyticsSessionToken(token);
        Map<Analytics.Parameter, String> map = new HashMap<>();
        location = locationProvider.getLastLocation();
        // Location is added only when the provider has a last known position. The customer id is
        // added only when signed in, while the LOGGED flag is always sent.
        if (location != null) {
            map.put(Analytics.Parameter.LOCATION, location.toString());
        }
        map.put(Analytics.Parameter.TIME, DateUtils.formatDate(DateUtils.getToday()));
        if (loginPreferences.isLoggedIn()) {
            map.put(Analytics.Parameter.CUSTOMER_ID, loginPreferences.getId());
        }
        map.put(Analytics.Parameter.LOGGED, String.valueOf(loginPreferences.isLoggedIn()));
        analytics.logEvent(Analytics.Event.OPEN_APP, map);


        // TrendsManager is initialised with the trends API before the first event is logged
        // through it.
        TrendsManager.initialize(this, api.getTrendsApi(), loginPreferences, preferencesStorage);
        TrendsManager.logGPEvent(TrendsManager.Event.OPEN_APP);

        // Log network type
        if (loginPreferences.isLoggedIn()) {
            analytics.logEvent(Analytics.Event.NETWORK_TYPE,
                    Analytics.Parameter.CUSTOMER_ID, loginPreferences.getId(),
                    Analytics.Parameter.TYPE, NetworkUtils.getNetworkType(this));
        } else {
            analytics.logEvent(Analytics.Event.NETWORK_TYPE,
                    Analytics.Parameter.TYPE, NetworkUtils.getNetworkType(this));
        }
    }

    /**
     * Fetches customer properties and uses them to choose the next step. A newer server version
     * with a minimum allowed version above this build forces the update screen. A newer version
     * above the minimum shows the update popup at most once per 24 hours. Otherwise the version is
     * uploaded and the user moves on. Example: build 150, server version 160, minimum 140, last
     * popup 10 hours ago gives no popup, an upload, then banners or login.
     */
    final void checkVersion() {
        // Record starting time, used as the initial system time for server time sync.
        final long start = SystemClock.elapsedRealtime();

        subscribe(api.getCustomerApi().getProperties(new LoadPropertiesInput(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkSubscriber<CustomerProperties>(
                        SplashWithoutLoginActivity.this, true) {
                    @Override
                    public void onNext(CustomerProperties properties) {
                        if (properties != null) {
                            Log.d(TAG, properties.toString());
                            Log.d(TAG, " device id" + (new LoadPropertiesInput(SplashWithoutLoginActivity.this)).getDeviceId());
                            preferencesStorage.storeCustomerProperties(properties);
                            mApp.setCountriesCityList(properties.getCountryCitiesList());
                            setServerTime(properties, start);
                            if (properties.getAppVersion() > BuildConfig.VERSION_CODE) {
                                if (properties.getLastAppVersionAllowed() > BuildConfig.VERSION_CODE) {
                                    Intents.openUpdateActivity(SplashWithoutLoginActivity.this);
                                    finish();
                                } else {
                                    long lastOpenedTime = preferencesStorage.getLastOpenedTime();
                                    // 86400000 ms is 24 hours. A stored time of -1 counts as never
                                    // shown, so that case goes to the popup branch and records
                                    // now.
                                    if (TimeUtils.getNow() - lastOpenedTime <= 86400000L && lastOpenedTime != -1) {
                                        uploadAppVersion();
                                        if (loginPreferences.isLoggedIn()) {
                                            updateBannerMessages();
                                        } else {
                                            Intents.openLoginOrSignupScreen(SplashWithoutLoginActivity.this);
                                            finish();
                                        }
                                    } else {
                                        // The flow pauses here. onActivityResult with
                                        // UPDATE_REQUEST continues to the store page, the banners
                                        // or the login screen.
                                        showPopupWithUpdateInformation(properties);
                                        preferencesStorage.setLastOpenedTime(TimeUtils.getNow());
                                    }
                                }
                            } else {
                                uploadAppVersion();
                                if (loginPreferences.isLoggedIn()) {
                                    updateBannerMessages();
                                } else {
                                    Intents.openLoginOrSignupScreen(SplashWithoutLoginActivity.this);
                                    finish();
                                }
                            }
                        } else {
                            ToastFactory.showErrorToast(mApp, R.string.invalid_server);
                            finish();
                        }
                    }

                }));
    }

    /**
     * Sends the build, device model, manufacturer and OS name to the server. This happens only
     * when an SSO token exists and the stored last app version is below this build.
     */
    public void uploadAppVersion() {
        if (loginPreferences.getSsoToken() != null &&
                loginPreferences.getLastAppVersion() < BuildConfig.VERSION_CODE) {
            Class lOSVersionsClass = Build.VERSION_CODES.class;
            String lOSName = "";
            // Finds the Build.VERSION_CODES constant whose value equals the running SDK level to
            // get its name. The fields are static, so the object passed to getInt does not matter.
            // lOSName is set before the comparison, so with no match it keeps the name of the last
            // field visited, and with no fields it stays empty.
            for (Field lSDKIntField : lOSVersionsClass.getFields()) {
                lOSName = lSDKIntField.getName();
                int lSDKIntFieldInt = -1;
                try {
                    lSDKIntFieldInt = lSDKIntField.getInt(new Object());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                if (lSDKIntFieldInt == Build.VERSION.SDK_INT) {
                    Log.d(TAG, "osName :  " + lOSName);
                    break;
                }
            }
            Log.d(TAG, "preference version: " + loginPreferences.getLoginAppVersion() + "  4.0.4  " + Build.MODEL + "  " + Build.BRAND + "   " + Build.VERSION.SDK_INT + " " + lOSName);

            final AppVersionInfo appVersionInfo = new AppVersionInfo(BuildConfig.VERSION_CODE, Build.MODEL, Build.MANUFACTURER, Build.VERSION.RELEASE + " (" + lOSName + ")");

            subscribe(api.getCustomerApi().sendVersionInfo(appVersionInfo)
                    .subscribe(new NetworkSubscriber<AppVersionInfo.Response>((SplashWithoutLoginActivity.this)) {
                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            Log.d(TAG, "Update app info failed");
                        }

                        @Override
                        public void onNext(AppVersionInfo.Response customerApiResponse) {
                            if (customerApiResponse != null && customerApiResponse.getStatus() != null) {
                                Log.d(TAG, "customerApiResponse: " + customerApiResponse.getStatus());
                                // The current version is stored as uploaded only on an "OK" status
                                // with profile status 1 and a real gender answer. Otherwise the
                                // upload is attempted again on a later start.
                                if (customerApiResponse.getStatus().equalsIgnoreCase("OK") && preferencesStorage.getProfileCompleteStatus() == 1 && checkValidGender(preferencesStorage.getProfileGender())) {
                                    loginPreferences.setLastAppVersion(BuildConfig.VERSION_CODE);
                                }
                            }
                        }
                    }));
        }
    }

    /**
     * Rejects empty gender values and the two placeholder answers, compared without regard to
     * case.
     */
    private boolean checkValidGender(String gender) {
        return !TextUtils.isEmpty(gender) && !gender.equalsIgnoreCase("decline to state") &&
                !gender.equalsIgnoreCase("select gender");
    }

    /**
     * Stores the newest in-app banner, then continues to updateTransitData. The stored banner is
     * cleared first, so a failed fetch leaves none instead of an old one.
     */
    public void updateBannerMessages() {
        preferencesStorage.setLatestBanner(null);
        subscribe(api.getCustomerApi().getBannerMessages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkSubscriber<List<InAppMessage>>(SplashWithoutLoginActivity.this, true) {
                    @Override
                    public void onError(Throwable e) {
                        // Errors are handled here without calling the superclass handler, and
                        // navigation goes on, so a banner failure never blocks the launch.
                        updateTransitData();
                    }

                    @Override
                    public void onNext(List<InAppMessage> inAppMessages) {
                        InAppMessage latestBanner = null;
                        long latestTimestamp = 0;
                        // Keeps the banner with the greatest createdAt; on equal times the earlier
                        // entry wins. Banners with createdAt of 0 or less are never chosen, and an
                        // empty list stores null.
                        for (InAppMessage banner : inAppMessages) {
                            if (banner.getCreatedAt() > latestTimestamp) {
                                latestTimestamp = banner.getCreatedAt();
                                latestBanner = banner;
                            }
                        }
                        preferencesStorage.setLatestBanner(latestBanner);
                    }

                    @Override
                    public void onCompleted() {
                        updateTransitData();
                    }
                }));
    }

    private void updateTransitData() {
        // Navigation continues only for a signed-in user. The preferred city is saved as the
        // start-screen city first.
        if (loginPreferences.isLoggedIn()) {
            preferencesStorage.setCityStartScreen(loginPreferences.getPreferredCity());
            openActivity();
        }
    }


    /**
     * Open next activity, if initialization and slide animation finished. Otherwise do nothing.
     */
    private void openActivity() {
        // Set on every call, although the method goes on only when the animation flag and sign-in
        // both hold.
        isLoadingComplete = true;
        if (isAnimationComplete && loginPreferences.isLoggedIn()) {
            boolean openedDeepLink = false;
            if (intentData != null) {
                // The screen finishes whenever a deep link exists. If openDeepLink returns false,
                // the default route still starts from the finishing activity.
                openedDeepLink = mApp.getDeepLinkManager().openDeepLink(this, intentData, preferencesStorage, mAnalyticsProvider);
                finish();
            }

            if (!openedDeepLink) {
                startDefaultActivity();
            }
        }
    }

    private void startDefaultActivity() {
        Intents.startPushNotificationService(this);
        // -1 means no pending order, so the profile-based routing runs at once.
        long orderId = preferencesStorage.getLastPendingOrderId();
        if (orderId != -1) {
            // The fetched order decides the screen. An upcoming order opens tracking for a result.
            // An elapsed one opens missed feedback. A finished, non-canceled one opens feedback.
            // Any other order, or null, falls through to the profile routing. The order is saved
            // to the database before this choice.
            subscribe(api.getOrdersApi().getOrder(orderId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SafeSubscriber<>(new NetworkSubscriber<Order>(this) {
                        @Override
                        public void onError(Throwable e) {
                            // Any failure to load the pending order goes straight to the start
                            // screen.
                            Intents.openStartScreen(SplashWithoutLoginActivity.this, preferencesStorage, mAnalyticsProvider);
                            finish();
                        }

                        @Override
                        public void onNext(Order order) {
                            if (order != null) {
                                databaseHelper.insert(order);
                                if (order.isUpcoming()) {
                                    preferencesStorage.setForceFeedback(false);
                                    Intent intent = Intents.trackingScreenIntent(mApp);
                                    intent.putExtra("order", order);
                                    startActivityForResult(intent, TRACK_SCREEN);
                                    // This branch returns without finishing. onActivityResult with
                                    // TRACK_SCREEN later opens the start screen and finishes.
                                    return;
                                } else if (order.getOrderStatus() == Order.Status.Elapsed) {
                                    Intents.openMissedFeedbackActivity(SplashWithoutLoginActivity.this, order);
                                    finish();
                                    return;
                                } else if (order.getOrderStatus() != Order.Status.Canceled && order.isFinished()) {
                                    Intents.openFeedbackActivity(SplashWithoutLoginActivity.this, order);
                                    finish();
                                    return;
                                }
                            }
                            openStartScreenOrInterstageProfileScreen();
                        }
                    })));
        } else {
            openStartScreenOrInterstageProfileScreen();
        }
    }

    /**
     * Chooses from the stored profile status and last app version. -1 means unknown, so the
     * profile is fetched. The incomplete constant opens verification. A last version of -1 goes to
     * the start screen. An older version with status 0 leads to the greeting or verification.
     * Everything else opens the start screen.
     */
    public void openStartScreenOrInterstageProfileScreen() {
        Log.d(TAG, "interStageUpdate   profile complete status: " + preferencesStorage.getProfileCompleteStatus());
        if (preferencesStorage.getProfileCompleteStatus() == -1) {
            getUserProfile();
        } else if (preferencesStorage.getProfileCompleteStatus() == ProfileVerificationActivity.PROFILE_MANDATORY_FIELD_INCOMPLETE) {
            Intents.openProfileVerificationActivity(this, preferencesStorage.getProfile());
            finish();
        } else if (loginPreferences.getLastAppVersion() == -1) {
            Intents.openStartScreen(this, preferencesStorage, mAnalyticsProvider);
            finish();
        } else if (loginPreferences.getLastAppVersion() < BuildConfig.VERSION_CODE && preferencesStorage.getProfileCompleteStatus() == 0) {
            // With an email already on the shared customer, the greeting screen opens with a slide
            // transition and this activity is not finished. Without one, profile verification
            // opens and this activity finishes.
            if (!TextUtils.isEmpty(person.customer.getEmail())) {
                Intents.openGreetingScreen(this, null);
                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_out_left);
                return;
            } else {
                Intents.openProfileVerificationActivity(this, null);
                finish();
            }
        } else {
            Intents.openStartScreen(this, preferencesStorage, mAnalyticsProvider);
            finish();
        }
    }

    /**
     * Fetches the profile when its completion status is unknown. On failure it logs, lets
     * NetworkSubscriber handle the error, and opens the start screen.
     */
    private void getUserProfile() {
        subscribe(api.getCustomerApi().getProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkSubscriber<Profile>(this, true) {
                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Error fetching user profile!", e);
                        super.onError(e);
                        Intents.openStartScreen(SplashWithoutLoginActivity.this, preferencesStorage, mAnalyticsProvider);
                        finish();
                    }

                    @Override
                    public void onNext(Profile profile) {
                        openAccordingToMandatory(profile);
                    }
                }));
    }

    /**
     * Uses the stored completion result to open either the start screen or profile verification
     * with the fetched profile. Both paths finish this activity.
     */
    private void openAccordingToMandatory(Profile profile) {
        if (setProfileMandatoryFiledCompleteStatus(profile)) {
            Intents.openStartScreen(SplashWithoutLoginActivity.this, preferencesStorage, mAnalyticsProvider);
            finish();
        } else {
            Intents.openProfileVerificationActivity(SplashWithoutLoginActivity.this, profile);
            finish();
        }
    }

    /**
     * Saves the profile's mandatory field list, then records complete or incomplete, together with
     * a last app version, in preferences. Later starts read these in
     * openStartScreenOrInterstageProfileScreen. Returns true only when gender and all mandatory
     * fields pass ProfileVerificationActivity's checks.
     */
    private boolean setProfileMandatoryFiledCompleteStatus(Profile profile) {
        preferencesStorage.setMandatoryCustomerFields(profile.getMandatoryCustomerFields());
        if (ProfileVerificationActivity.checkValidGender(profile.getGender()) &&
                ProfileVerificationActivity.checkMandatoryFields(profile, preferencesStorage)) {
            preferencesStorage.setProfileComplete(ProfileVerificationActivity.PROFILE_MANDATORY_FIELD_COMPLETE);
            loginPreferences.setLastAppVersion(BuildConfig.VERSION_CODE);
            return true;
        } else {
            preferencesStorage.setProfileComplete(ProfileVerificationActivity.PROFILE_MANDATORY_FIELD_INCOMPLETE);
            loginPreferences.setLastAppVersion(144);
            return false;
        }
    }

    /**
     * Opens GenericPopup with yes and no buttons and no cancel option. Its result returns to
     * onActivityResult under UPDATE_REQUEST. The properties argument is not read.
     */
    private void showPopupWithUpdateInformation(CustomerProperties customerProperties) {
        Intent intent = new Intent(mApp, GenericPopup.class);
        intent.putExtra("btn_yes", true);
        intent.putExtra("btn_no", true);
        intent.putExtra("is_cancel", false);
        intent.putExtra("yes_btn_txt", getResources().getString(R.string.update_popup_update_button));
        intent.putExtra("yes_no_txt", getResources().getString(R.string.update_cancel));
        intent.putExtra("title", getResources().getString(R.string.update));
        intent.putExtra("mess", getResources().getString(R.string.update_popup_message));
        startActivityForResult(intent, UPDATE_REQUEST);
    }

    private void setServerTime(CustomerProperties customerProperties, long start) {
        // The customer time zone is fixed to "Asia/Kolkata" before the server time and the local
        // start time are stored. The DateUtils formatters and calendar are then set up from that
        // state.
        TimeUtils.setCustomerTimeZone("Asia/Kolkata");
        TimeUtils.setInitServerTime(customerProperties.getServerTime());
        TimeUtils.setInitSysTime(start);
        DateUtils.initializeSimpleDateFormatTimeZones();
        DateUtils.setCurrentDateTime();
        DateUtils.setCalendarTime();
    }

    /**
     * Slides the mask out after an 800 ms offset and keeps its final position. About one second
     * after it ends, checkVersion starts and the progress bar appears, so no server call happens
     * during the animation.
     */
    private void slideLogo() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_slide_out_right);
        animation.setStartOffset(800);
        animation.setFillAfter(true);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Handler mHandler = new Handler();
                mHandler.postDelayed(() -> {
                    isAnimationComplete = true;
                    checkVersion();
                    progressBar.setVisibility(View.VISIBLE);
                }, 1000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.setAnimation(animation);
    }

    /**
     * Fades the logo text from white to black over 800 ms after a 400 ms delay, then starts the
     * glow loop with the text set fully black.
     */
    private void fillLogo() {
        ValueAnimator colorTransitionForLogo = ValueAnimator.ofFloat(0f, 1f);
        colorTransitionForLogo.setDuration(800);
        colorTransitionForLogo.setStartDelay(400);
        colorTransitionForLogo.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                customTextView.setTextColor(getResources().getColor(R.color.black));
                startGlowingAnimation();
            }
        });
        colorTransitionForLogo.addUpdateListener(animation -> {
            float mul = (Float) animation.getAnimatedValue();
            int color = ColorUtils.blendARGB(getResources().getColor(R.color.white), getResources().getColor(R.color.black), mul);
            customTextView.setTextColor(color);
        });
        colorTransitionForLogo.start();

    }

    /**
     * Pulses the logo between black and gray_16. Each 600 ms animator starts the other when it
     * ends, so the pulse repeats for as long as the animators run.
     */
    private void startGlowingAnimation() {
        ValueAnimator colorTransitionForLogoDarkGray = ValueAnimator.ofFloat(0f, 1f);
        colorTransitionForLogoDarkGray.setDuration(600);
        colorTransitionForLogoDarkGray.addUpdateListener(animation -> {
            float mul = (Float) animation.getAnimatedValue();
            int color = ColorUtils.blendARGB(getResources().getColor(R.color.black), getResources().getColor(R.color.gray_16), mul);
            customTextView.setTextColor(color);
        });

        ValueAnimator colorTransitionForLogoDarkGrayReverse = ValueAnimator.ofFloat(0f, 1f);
        colorTransitionForLogoDarkGrayReverse.setDuration(600);
        colorTransitionForLogoDarkGrayReverse.addUpdateListener(animation -> {
            float mul = (Float) animation.getAnimatedValue();
            int color = ColorUtils.blendARGB(getResources().getColor(R.color.gray_16), getResources().getColor(R.color.black), mul);
            customTextView.setTextColor(color);
        });
        colorTransitionForLogoDarkGrayReverse.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                colorTransitionForLogoDarkGray.start();
            }
        });
        colorTransitionForLogoDarkGray.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                colorTransitionForLogoDarkGrayReverse.start();
            }
        });
        colorTransitionForLogoDarkGray.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the register popup, a "register" result copies any stored referral code onto the
        // shared customer and opens the greeting screen. A null result clears the login
        // preferences.
        if (requestCode == Intents.GENERIC_POPUP_REGISTER) {
            if (data != null) {
                if (data.getStringExtra("register").equals("register")) {
                    if (loginPreferences != null && loginPreferences.getReferralCode() != null) {
                        person.customer.setReferralCode(loginPreferences.getReferralCode());
                    }
                    Intents.openGreetingScreen(this, null);
                }
            } else {
                loginPreferences.clear();
            }
        } else if (requestCode == UPDATE_REQUEST) {
            // A result code of 1 means the user chose to update, so the store page opens in the
            // viewer and this screen stays. Any other answer continues the flow that checkVersion
            // paused.
            if (resultCode == 1) {
                Intents.openViewerActivity(this, "https://play.google.com/store/apps/details?id=com.calnovo.customer");
            } else if (loginPreferences.isLoggedIn()) {
                updateBannerMessages();
            } else {
                Intents.openLoginOrSignupScreen(this);
                finish();
            }
        } else if (requestCode == TRACK_SCREEN) {
            Intents.openStartScreen(this, preferencesStorage, mAnalyticsProvider);
            finish();
        }
    }

    //url selection listener interface
    private interface ClickListener {
        /**
         * Gets the item text and position of the row bound as selected.
         */
        void onSelected(String item, int position);
    }

    //url selection adapter
    class URLAdapter extends RecyclerView.Adapter<URLAdapter.URLViewHolder> {
        private List<String> data;
        private ClickListener clickListener;
        private int selected = 1;

        URLAdapter(List<String> data, ClickListener clickListener) {
            this.data = data;
            this.clickListener = clickListener;
        }

        @NonNull
        @Override
        public URLViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent,
                int viewType) {

            return new URLViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_url_endpoint, parent, false));
        }

        @Override
        public void onBindViewHolder(
                @NonNull URLViewHolder holder,
                int position) {
            holder.onBind(data.get(position), position);

        }

        @Override
        public int getItemCount() {
            if (data != null) {
                return data.size();
            }
            return 0;
        }

        /**
         * Redraws every row, so the new selection is reported by onBind and the previous row is
         * enabled again.
         */
        private void highlightItem(int position) {
            selected = position;
            notifyDataSetChanged();
        }

        class URLViewHolder extends RecyclerView.ViewHolder {
            URLViewHolder(View view) {
                super(view);
            }

            void onBind(String item, int position) {
                LinearLayout linearLayout = itemView.findViewById(R.id.item_url_ll);
                TextView textView = itemView.findViewById(R.id.url_text);
                // The selected row disables its text view and reports its item to the listener on
                // every bind. Other rows enable their text view so they show as selectable.
                if (position == selected) {
                    clickListener.onSelected(item, position);
                    textView.setEnabled(false);

                } else {
                    textView.setEnabled(true);
                }
                linearLayout.setOnClickListener(v -> {
                    highlightItem(position);
                });
                // Text is shown upper-cased, but the listener gets the item unchanged.
                textView.setText(item.toUpperCase());

            }
        }

    }

    /**
     * One DNS label: 1 to 63 letters, digits or hyphens, with no hyphen at the start or end. The
     * lookahead and lookbehind enforce those two edge rules.
     */
    private static final String DOMAIN_NAME_PATTERN = "^(?!-)[A-Za-z0-9-]{1,63}(?<!-)$";

    /**
     * Holds the pattern compiled by the most recent isValidDomainName call.
     */
    private static Pattern pDomainNameOnly;

}
