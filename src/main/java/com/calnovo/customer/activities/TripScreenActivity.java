/*
 * Drives the quick-book screen. It shows either suggested itineraries between an origin and a
 * destination passed in the launching intent, or the customer's recent itineraries fetched from
 * the server. A 180-second timer, started in onResume and cancelled in onPause, calls reloadList.
 * reloadList picks the mode and, on the first tick only (while firstEntry is true), runs one-time
 * setup. Each API result is flattened into mStopPairs, mStopMap and mAllItineraries and handed to
 * a new StopsSuggestionAdapter, together with one of two click callbacks. Alongside this, the
 * activity shows in-app message dialogs and a banner WebView, reports their read and clicked
 * states back to the API, refreshes the unread notification badge, and uploads old trip log files
 * once storage permission is granted.
 */
package com.calnovo.customer.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.calnovo.customer.LogFileManager;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.PopupMenuAdapter;
import com.calnovo.customer.adapters.StopsSuggestionAdapter;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.Analytics.Parameter;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api.cached.CachingOrderManager;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.models.Autobus;
import com.calnovo.customer.models.BannerMessageAcknowledgement;
import com.calnovo.customer.models.CabTripsPresent;
import com.calnovo.customer.models.DeltaTransitData;
import com.calnovo.customer.models.Holiday;
import com.calnovo.customer.models.InAppMessage;
import com.calnovo.customer.models.InappMessageRead;
import com.calnovo.customer.models.Itinerary;
import com.calnovo.customer.models.MapLocation;
import com.calnovo.customer.models.NotificationDelivery;
import com.calnovo.customer.models.NotificationUnread;
import com.calnovo.customer.models.StopPair;
import com.calnovo.customer.models.SuggestedItineraries;
import com.calnovo.customer.models.ValuePack;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.MenuUtility;
import com.calnovo.entity.Stop;
import com.calnovo.http.HttpHandler;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.GeoUtils;
import com.calnovo.utils.Pair;
import com.calnovo.utils.TimeUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@ContentView(R.layout.activity_trip_screen)
public class TripScreenActivity extends BaseCustomerActivity {

    private static final String TAG = "TripScreenActivity";

    public static final int ORIGIN_PICKER_REQUEST = 401;
    public static final int DESTINATION_PICKER_REQUEST = 402;

    /**
     * Values of mode, also reused for mActivityState and mPreviousActivityState: RECENT_SHOWN
     * means the recent-itinerary list, SUGGESTIONS_FOUND means origin-to-destination suggestions.
     */
    private static final int RECENT_SHOWN = 1;
    private static final int SUGGESTIONS_FOUND = 2;

    private static final long INTERVAL = 5000;
    private static final long FASTEST_INTERVAL = 2000;
    private static final long EXPIRY_INTERVAL = 600000L;

    /**
     * Key under which the periodic reload subscription is registered with the base class; onResume
     * subscribes and onPause unsubscribes with this same key, so only one timer runs at a time.
     */
    private static final String KEY_UPDATE_LIST = "update_list";

    @Inject
    private LoginPreferences mLoginPreferences = null;
    @Inject
    private PreferencesStorage mPreferencesStorage = null;

    @Inject
    private PopupMenuAdapter mPopupMenuAdapter = null;
    @InjectView(R.id.rl_intro_view)
    private RelativeLayout mIntroView;
    @InjectView(R.id.rl_loading)
    private RelativeLayout mLoading;
    @InjectView(R.id.tv_loading_message)
    private TextView mLoadingMessage;
    /**
     * Set by every reloadList call and read by refreshUI and onBackPressed.
     */
    private int mode;
    @InjectView(R.id.btn_request_route)
    private Button mRequestRouteButton;
    @InjectView(R.id.hw_toolbar)
    private HeaderWidget mHeaderWidget;
    @InjectView(R.id.rl_possible_stops)
    private RelativeLayout mResultsContainer;
    @InjectView(R.id.lv_possible_stops)
    private ListView mResults;
    @InjectView(R.id.tv_itineraries_header)
    private TextView mResultsTitle;
    @InjectView(R.id.rl_no_stops_found)
    private RelativeLayout mNoResults;
    /**
     * Inflated once in onCreate; eventAndDisplayResults adds it again whenever the list reports no
     * footer views.
     */
    private View mResultsFooter;
    /**
     * The four intent values below choose the mode; reloadList searches only when all four are
     * non-null, and otherwise falls back to recent itineraries.
     */
    private String originString;
    private String destinationString;
    private LatLng originLatLng;
    private LatLng destinationLatLng;
    @InjectView(R.id.rl_search_by_stops)
    private RelativeLayout mSearchByStops;
    @Inject
    private AnalyticsProvider mAnalyticsProvider = null;
    @Inject
    private WalletProvider mWalletProvider = null;
    /**
     * Used for origin-to-destination suggestions; its viewAlternatives and bookNow bodies are
     * empty, so those actions do nothing in that mode.
     */
    private StopsSuggestionAdapter.SelectItineraryCallback mSuggestionClick;
    /**
     * Used for the recent-itinerary list; this callback implements every action, including booking
     * and alternatives.
     */
    private StopsSuggestionAdapter.SelectItineraryCallback mRecommendationClick;
    @Inject
    private Api mApi = null;
    private StopsSuggestionAdapter mSuggestionAdapter;
    /**
     * Total of upcoming, completed and no-trips itineraries in the latest response; zero drives
     * the empty-result handling.
     */
    private int mSuggestedItinirariesCount;
    private SuggestedItineraries mSuggestedItineraries;
    /**
     * Created lazily by addStopPairs and kept across reloads, so it gathers every stop id seen on
     * this screen; for each id the first Stop stored is the one kept.
     */
    Map<String, Stop> mStopMap;
    /**
     * Rebuilt on each response in upcoming, completed, no-trips order, the same order as
     * mAllItineraries, so index i in one matches index i in the other.
     */
    private List<StopPair> mStopPairs;
    private ArrayList<Itinerary> mAllItineraries;
    /**
     * Created lazily by the four-argument initAnalyticsData and reused for later events.
     */
    private Map<Analytics.Parameter, String> mAnalyticsParameters;
    @Inject
    private CachingOrderManager mCachedOrderManager = null;
    /**
     * Set by searchStops and cleared by onCompleted or onError of the search, so timer ticks that
     * arrive while a request is still running start no second request.
     */
    private boolean mSearchInProgress = false;
    private int mActivityState;
    private int mPreviousActivityState;
    private LocationRequest mLocationRequest;
    private MapLocation mOriginPoint;
    private MapLocation mDestinationPoint;
    private Location mUserLocation;
    private boolean mUseCurrentLocation = true;
    private Location mLastObtainedFix;
    private ListPopupWindow mPopupWindow;
    private boolean mOriginOnLocation = true;
    private int mCount = 0;
    private boolean mCityChanged = false;
    private Gson mGson;

    private DeltaTransitData mDeltaTransitData;

    @InjectView(R.id.wv_banner)
    private WebView mBanner;
    @InjectView(R.id.holiday_banner)
    private TextView holidayBanner;

    /**
     * The fade animation currently running on mResultsContainer, or null; showResults and
     * hideResults end it first so its end listener has run before the next fade starts.
     */
    private Animator mResultsAnimator;

    /**
     * Guards against handling the same WebView touch more than once: set on the first ACTION_DOWN
     * and cleared when the dialog closes or a new message is loaded.
     */
    private boolean mInAppClick;
    private boolean mBannerClick;

    /**
     * Passed to LogFileManager for the log upload in uploadTripWithPermission.
     */
    @Inject
    private HttpHandler httpHandler;

    /**
     * Sets up analytics, click callbacks, the list footer and the intent values; loading the list
     * itself waits for the first timer tick in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the stored registration flag so the FCM helper can tell whether the token was
        // already sent.
        MyFirebaseAnalaytics.registerFCMToken(getApplicationContext(), mPreferencesStorage.isFcmTokenRegistered());
        Intents.startInAppNotificationService(mApp, false);
        if (mAnalyticsProvider != null) {
            mAnalyticsProvider.startLogOpenScreen("Trip screen");
            mAnalyticsProvider.logOpenScreenEvent("Trip Screen");
        }
        // Non-null placeholders so saveOriginAndDestination has something to store even when no
        // search happened.
        mOriginPoint = new MapLocation();
        mDestinationPoint = new MapLocation();
        if (mSearchByStops == null) {
            mSearchByStops = (RelativeLayout) findViewById(R.id.rl_search_by_stops);
        }
        // Opens stop-based route search, handing over preferences and analytics.
        mSearchByStops.setOnClickListener(v -> Intents.openSearchRoute(mPreferencesStorage, this, mAnalyticsProvider));
        // Suggestion clicks lead to booking, time requests or the schedule; select and
        // viewSchedule both open the booking screen tagged "Quickbook", and viewSchedule passes
        // one more boolean, true.
        mSuggestionClick = new StopsSuggestionAdapter.SelectItineraryCallback() {
            @Override
            public void select(Stop origin, Stop destination, int position, boolean isPriority) {
                Intents.openBusBookingActivity(TripScreenActivity.this, origin, destination, null, false, isPriority, "Quickbook");
            }

            @Override
            public void request(Stop origin, Stop destination) {
                // Logs the request event before leaving, so it is counted even if the next screen
                // fails to open.
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.HOME_REQUEST_TIME);
                Intents.openBusTimeRequestActivity(mContext, origin, destination);
            }

            @Override
            public void viewAlternatives(String originName, String destinationName, LatLng originLatLng, LatLng destinationLatLng, int position) {
            }

            @Override
            public void bookNow(Stop origin, Stop destination, Autobus autobus, ValuePack valuePack, int seatCount, boolean discountedRockStar) {
            }

            @Override
            public void viewSchedule(Stop origin, Stop destination) {
                Intents.openBusBookingActivity(TripScreenActivity.this, origin, destination, null, false, false, true, "Quickbook");
            }
        };

        // Same as mSuggestionClick, except that viewAlternatives opens stop selection for the
        // given coordinates and bookNow goes straight to trip confirmation with the chosen bus,
        // value pack and discount flag.
        mRecommendationClick = new StopsSuggestionAdapter.SelectItineraryCallback() {
            @Override
            public void select(Stop origin, Stop destination, int position, boolean isPriority) {
                Intents.openBusBookingActivity(TripScreenActivity.this, origin, destination, null, false, isPriority, "Quickbook");
            }

            @Override
            public void request(Stop origin, Stop destination) {
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.HOME_REQUEST_TIME);
                Intents.openBusTimeRequestActivity(mContext, origin, destination);
            }

            @Override
            public void viewAlternatives(String originName, String destinationName, LatLng originLatLng, LatLng destinationLatLng, int position) {
                Intents.openItinerariesStopSelectionActivity(TripScreenActivity.this, originLatLng, originName, destinationLatLng, destinationName);
            }

            @Override
            public void bookNow(Stop origin, Stop destination, Autobus autobus, ValuePack valuePack, int seatCount, boolean discountedRockStar) {
                Intents.openConfirmTripActivity(TripScreenActivity.this, autobus, valuePack, origin, destination, discountedRockStar, "Quickbook");
            }

            @Override
            public void viewSchedule(Stop origin, Stop destination) {
                Intents.openBusBookingActivity(TripScreenActivity.this, origin, destination, null, false, false, true, "Quickbook");
            }

        };

        // The footer must be added before an adapter is set; mNoResults becomes the list's empty
        // view, shown when the adapter has no rows.
        mResultsFooter = getLayoutInflater().inflate(R.layout.footer_itineraries, mResults, false);
        mResults.addFooterView(mResultsFooter);
        mResults.setEmptyView(mNoResults);
        Intent intent = getIntent();

        // Any of these extras may be absent and then stays null, which makes reloadList choose the
        // recent-itinerary mode.
        originLatLng = intent.getParcelableExtra("origin_lat_lng");
        destinationLatLng = intent.getParcelableExtra("destination_lat_lng");
        originString = intent.getStringExtra("origin_display_text");
        destinationString = intent.getStringExtra("destination_display_text");
        // A trail id means the screen was opened from a notification, so the click is reported to
        // the server as "clicked".
        if (intent != null && intent.hasExtra("trail_id")) {
            String trail_id = intent.getStringExtra("trail_id");
            acknowledgeNotification(trail_id);
        }
        // Also called from onResume; this earlier call updates the badge before the first timer
        // tick.
        getNotificationCount();
        // May trigger a permission prompt on API 23 and later; the upload then continues in
        // onRequestPermissionsResult.
        sendOldTripLogFileToServer(this);
    }

    /**
     * Fetches in-app messages from the server and shows the first one, if any.
     */
    public void checkForNotification() {
        getInappMessage();
    }

    /**
     * Builds an alert dialog that holds a WebView. The dialog is shown only once the page has
     * finished loading. The one-element array lets the listeners reach a dialog that exists only
     * after the first onPageFinished; later onPageFinished calls see it non-null and do not show a
     * second dialog.
     */
    public void showNotification(final InAppMessage inAppMessage) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final AlertDialog[] alertDialog = new AlertDialog[1];
        WebView wv = new WebView(this);

        String authToken = mLoginPreferences.getSsoToken();
        String url = inAppMessage.getUrl();
        // The SSO token is appended with "&", so the message URL is expected to already carry a
        // query string.
        String urlWithAuth = url + "&authorization=" + authToken;
        Log.d(TAG, "InAppNotification: URL: " + url);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    if (alertDialog[0] == null) {
                        alert.setView(wv);
                        alertDialog[0] = alert.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // On the first touch-down, stores the message as the last one shown, opens its deep link
        // if it has one and reports "clicked"; returning false lets the WebView still handle the
        // touch.
        wv.setOnTouchListener((v, event) -> {
            if (!mInAppClick && event.getAction() == MotionEvent.ACTION_DOWN) {
                mPreferencesStorage.setLastInAppNotification(inAppMessage);
                String deeplink = inAppMessage.getDeeplink();
                if (deeplink != null && !deeplink.isEmpty()) {
                    mApp.getDeepLinkManager().openDeepLink(this, Uri.parse(deeplink), mPreferencesStorage, mAnalyticsProvider);
                }
                mInAppClick = true;
                sendInappMessageStatus(inAppMessage.getNotificationTrailId(),"clicked");
            }
            return false;
        });
        // AlertDialog.Builder.setOnDismissListener exists only from API 17, so older devices
        // report "read" only through the cancel listener and the Close button.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            alert.setOnDismissListener(dialogInterface -> {
                if (alertDialog[0].isShowing()) {
                    sendInappMessageStatus(inAppMessage.getNotificationTrailId(),"read");
                    alertDialog[0].dismiss();
                    mInAppClick = false;
                }
            });
        }

        // Back press or tapping outside the dialog counts as read: the message is stored as last
        // shown, its status is reported and the click guard is reset.
        alert.setOnCancelListener(dialogInterface -> {
            Log.d(TAG, "InAppNotification: setLastInAppNotification: " + inAppMessage.getCreatedAt());
            mPreferencesStorage.setLastInAppNotification(inAppMessage);
            sendInappMessageStatus(inAppMessage.getNotificationTrailId(),"read");
            dialogInterface.dismiss();
            mInAppClick = false;
        });

        // The Close button repeats the cancel path, so every way of closing the dialog reports
        // "read" and rearms mInAppClick.
        alert.setNegativeButton("Close", (dialog, id) -> {
            mPreferencesStorage.setLastInAppNotification(inAppMessage);
            sendInappMessageStatus(inAppMessage.getNotificationTrailId(),"read");
            dialog.dismiss();
            mInAppClick = false;
        });
        // Only starts the page load; the dialog appears later from onPageFinished.
        wv.loadUrl(urlWithAuth);
        alert.setView(wv);
        mInAppClick = false;
    }

    /**
     * interval(0, 180 s) ticks at once and then every three minutes; onBackpressureDrop discards
     * ticks the main thread has not yet taken, and firstEntry is cleared only after the first
     * reloadList has finished, so one-time setup runs once per activity instance.
     */
    private void updateListSubscribe() {
        subscribe(KEY_UPDATE_LIST, Observable
                .interval(0, 180, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(l -> {
                    reloadList();
                    firstEntry = false;
                }));
    }

    /**
     * Chooses the mode on every tick. Suggestion mode reruns the search; recent mode reloads
     * recent history. On the first tick each mode also sets up the header and its own views, and
     * later ticks only refresh the header's menu items.
     */
    private void reloadList() {
        if (originLatLng != null && destinationLatLng != null && originString != null && destinationString != null) {
            mode = SUGGESTIONS_FOUND;
            searchStops(originLatLng, originString, destinationLatLng, destinationString);
            // First suggestion load: the header gets the true flag, and the stop search entry and
            // holiday banner are hidden.
            if (firstEntry) {
                mHeaderWidget.initialize(this, "single_mode", true, MenuUtility.MenuItem.NEW_REQUEST);
                mSearchByStops.setVisibility(View.GONE);
                holidayBanner.setVisibility(View.GONE);
            } else {
                mHeaderWidget.updateMenuItems();
            }
        } else {
            mode = RECENT_SHOWN;
            checkAndShowRecentHistory();
            // First recent load: logs the screen display, fetches the banner and in-app message,
            // sets up the header, shows stop search, syncs the wallet and checks for a holiday
            // notice; none of these repeat on later ticks.
            if (firstEntry) {
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.QUICKBOOK_SCREEN_DISPLAY);
                getBannerMessage();
                checkForNotification();
                mHeaderWidget.initialize(this, "single_mode", false, MenuUtility.MenuItem.NEW_REQUEST);
                mSearchByStops.setVisibility(View.VISIBLE);
                mWalletProvider.sync();
                Holiday.checkAndUpdateHoliday(this, mPreferencesStorage, holidayBanner);
            } else {
                mHeaderWidget.updateMenuItems();
            }
        }
    }

    /**
     * Returns the display width as a percentage of 800 pixels, truncated: a width of 1080 gives
     * 1.35 and so 135, and 720 gives 90; used as the banner's initial zoom.
     */
    private int getScale() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        Double val = new Double(width) / new Double(800);
        val = val * 100d;
        return val.intValue();
    }

    /**
     * Shows the stored banner if preferences hold one; otherwise only logs BANNER_PRESENT with
     * status false.
     */
    private void checkBannerMessage() {
        InAppMessage message = mPreferencesStorage.getLatestBanner();
        if (message != null) {
            showBannerMessage(message);
        } else {
            Map<Parameter, String> paramsMap = new HashMap<Parameter, String>();
            paramsMap.put(Parameter.BANNER_PRESENT_STATUS, String.valueOf(false));
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.BANNER_PRESENT, paramsMap);
        }
    }

    /**
     * Shows the banner WebView at once, logs BANNER_PRESENT as true and loads the message URL with
     * the SSO token appended. Reads and clicks are reported back through sendBannerMessageStatus.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showBannerMessage(final InAppMessage bannerMessage) {
        mBanner.setVisibility(View.VISIBLE);
        Map<Parameter, String> paramsMap = new HashMap<Parameter, String>();
        paramsMap.put(Parameter.BANNER_PRESENT_STATUS, String.valueOf(true));
        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.BANNER_PRESENT, paramsMap);
        String authToken = mLoginPreferences.getSsoToken();
        String url = bannerMessage.getUrl();
        String urlWithAuth = url + "&authorization=" + authToken;
        Log.d(TAG, "InAppNotification: URL: " + url);
        int apiLevel = Build.VERSION.SDK_INT;
        mBanner.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    mBanner.setVisibility(View.VISIBLE);
                    // Reports "read" only while the status is "unread" and then changes the local
                    // copy, so repeated page-finished calls for the same message send it once.
                    if ("unread".equals(bannerMessage.getAppDeliveryStatus())) {
                        sendBannerMessageStatus(bannerMessage.getNotificationTrailId(), "read");
                        bannerMessage.setAppDeliveryStatus("read");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // On the first touch-down, a deep link takes precedence; without one, a non-null banner
        // URL opens in a dialog. "clicked" is sent only if the message was not already marked
        // clicked, and mBannerClick blocks repeats until reset.
        mBanner.setOnTouchListener((v, event) -> {
            if (!mBannerClick && event.getAction() == MotionEvent.ACTION_DOWN) {
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.BANNER_CLICK);
                String deeplink = bannerMessage.getDeeplink();
                Log.d(TAG, "banner " + deeplink);
                final String bannerNotificationUrl = bannerMessage.getBannerUrl();
                if (deeplink != null && !deeplink.isEmpty()) {
                    mApp.getDeepLinkManager().openDeepLink(this, Uri.parse(deeplink), mPreferencesStorage, mAnalyticsProvider);
                } else if (bannerNotificationUrl != null) {
                    showBannerNotification(bannerNotificationUrl);
                }
                if (!"clicked".equals(bannerMessage.getAppDeliveryStatus())) {
                    sendBannerMessageStatus(bannerMessage.getNotificationTrailId(), "clicked");
                    bannerMessage.setAppDeliveryStatus("clicked");
                }
                mBannerClick = true;
            }
            return false;
        });
        // Logs BANNER_LOADED when the reported progress reaches 100.
        mBanner.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100)
                    mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.BANNER_LOADED);
            }
        });
        // With overview mode, a wide viewport and the width-based initial scale, the page is sized
        // to fit the banner's width.
        mBanner.setPadding(0, 0, 0, 0);
        mBanner.setInitialScale(getScale());
        mBanner.getSettings().setLoadWithOverviewMode(true);
        mBanner.getSettings().setUseWideViewPort(true);
        mBanner.loadUrl(urlWithAuth);
        // Rearms touch handling for the newly loaded banner.
        mBannerClick = false;
    }

    /**
     * Same deferred-show dialog as showNotification, but with no status reporting: touches pass
     * straight to the WebView, and every close path only clears mBannerClick so the banner can be
     * tapped again.
     */
    public void showBannerNotification(String bannerUrl) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final AlertDialog[] alertDialog = new AlertDialog[1];
        WebView wv = new WebView(this);

        String authToken = mLoginPreferences.getSsoToken();
        String url = bannerUrl;
        String urlWithAuth = url + "&authorization=" + authToken;
        Log.d(TAG, "Banner: URL: " + url);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    if (alertDialog[0] == null) {
                        alert.setView(wv);
                        alertDialog[0] = alert.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        wv.setOnTouchListener((v, event) -> false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            alert.setOnDismissListener(dialogInterface -> {
                if (alertDialog[0].isShowing()) {
                    alertDialog[0].dismiss();
                    mBannerClick = false;
                }
            });
        }
        alert.setOnCancelListener(dialogInterface -> {
            dialogInterface.dismiss();
            mBannerClick = false;
        });

        alert.setNegativeButton("Close", (dialog, id) -> {
            dialog.dismiss();
            mBannerClick = false;
        });
        wv.loadUrl(urlWithAuth);
    }

    /**
     * In recent mode reloads recent history; in any other mode it only makes the intro view
     * visible.
     */
    private void refreshUI() {
        if (mode == RECENT_SHOWN) {
            checkAndShowRecentHistory();
        } else {
            mIntroView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the "Quick Book: Open" event. The payload carries one detail map per itinerary, plus
     * comma-joined summary strings for index, pickup, drop, fare and next bus. Commas inside names
     * become spaces so the joined strings split cleanly: pickups "A, B" and "C" give "A  B,C".
     */
    private void logQuickBookWebenagageEvent() {
        List indexes = new ArrayList<>();
        List pickPoints = new ArrayList<>();
        List dropPoints = new ArrayList<>();
        List prices = new ArrayList<>();
        List busTimeings = new ArrayList<>();
        Map<String, Object> webengageMap = new HashMap<>();
        webengageMap.put("holiday_message", holidayBanner.getText().toString());
        List trips = new ArrayList();
        // With no itineraries only the holiday text is sent, and each summary key is left out
        // because its list is empty.
        if (mAllItineraries != null && mAllItineraries.size() > 0) {
            for (int i = 0; i < mAllItineraries.size(); i++) {
                Map tripDetails = new HashMap();
                Itinerary it = mAllItineraries.get(i);
                if (it != null) {
                    tripDetails.put("index", i + 1);
                    indexes.add(String.valueOf(i + 1));
                    tripDetails.put("pick_up_stop", it.getPickupName());
                    pickPoints.add(it.getPickupName().replaceAll(",", " "));
                    tripDetails.put("drop_stop", it.getDestinationName());
                    dropPoints.add(it.getDestinationName().replaceAll(",", " "));
                    tripDetails.put("fare", it.getPrice());
                    prices.add(String.valueOf(it.getPrice()));
                    Log.v("test123", "a" + it.getArrivalTime());
                    // The arrival time is multiplied by 1000 before comparing with now, so it is
                    // taken as seconds; itineraries without a positive time add no next_bus_at, so
                    // that list can be shorter than the others and its positions need not match
                    // theirs.
                    if (it.getArrivalTime() > 0) {
                        boolean isTomorrow = DateUtils.isAfter(it.getArrivalTime() * 1000, TimeUtils.getNow());
                        Pair<String, Long> time = StopsSuggestionAdapter.getTime(it.getArrivalTime(), isTomorrow);
                        tripDetails.put("next_bus_at", time.getFirst());
                        busTimeings.add(time.getFirst().replaceAll(",", " "));
                    }
                    trips.add(tripDetails);
                }
            }
            webengageMap.put("trips", trips);
        }
        if (!indexes.isEmpty()) {
            webengageMap.put("index", TextUtils.join(",", indexes));
        }
        if (!pickPoints.isEmpty()) {
            webengageMap.put("pick_up_stop", TextUtils.join(",", pickPoints));
        }
        if (!dropPoints.isEmpty()) {
            webengageMap.put("drop_stop", TextUtils.join(",", dropPoints));
        }
        if (!prices.isEmpty()) {
            webengageMap.put("fare", TextUtils.join(",", prices));
        }
        if (!busTimeings.isEmpty()) {
            webengageMap.put("next_bus_at", TextUtils.join(",", busTimeings));
        }
        MyWebengage.logEvent("Quick Book: Open", webengageMap);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyWebengage.trackScreen("QuickBook");
    }

    /**
     * Reloads the origin and destination MapLocations that onSaveInstanceState stored in
     * preferences.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        retrieveOriginAndDestination();
    }

    /**
     * Clears the banner guard before anything else, then restarts the reload timer (which fires at
     * once) and refreshes the notification badge.
     */
    @Override
    protected void onResume() {
        mBannerClick = false;
        super.onResume();
        updateListSubscribe();
        getNotificationCount();
    }

    /**
     * Stops the periodic reload while the screen is not in the foreground; onResume starts a fresh
     * timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unsubscribe(KEY_UPDATE_LIST);
    }

    /**
     * The header widget first gets the chance to consume the press; only if it declines is the
     * back event logged (suggestion mode only) and the activity closed.
     */
    @Override
    public void onBackPressed() {
        if (!mHeaderWidget.onBackPressed()) {
            if (mode == SUGGESTIONS_FOUND) {
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTION_BACK);
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);

        // Origin and destination go to preferences rather than the bundle, so
        // onRestoreInstanceState reads them back from there.
        saveOriginAndDestination();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the header widget release its own resources and closes the open-screen timing begun
        // in onCreate.
        mHeaderWidget.onDestroy();
        mAnalyticsProvider.endLogOpenScreen();
    }

    /**
     * True until the first timer tick has run reloadList; it gates one-time setup and decides
     * whether a request shows its "loading" or its "refreshing" message.
     */
    private boolean firstEntry = true;

    /**
     * Zero or a negative id falls back to the nearest-stops message; the overlay stays up until
     * hideLoading.
     */
    private void showLoading(@StringRes int loadingMessage) {
        if (loadingMessage > 0)
            mLoadingMessage.setText(loadingMessage);
        else
            mLoadingMessage.setText(R.string.fetching_nearest_stops);
        mLoading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mLoading.setVisibility(View.GONE);
    }

    /**
     * Returns at once while a search is running. Otherwise it shows the overlay, fades out old
     * results, binds the request-route button to the current names and coordinates, and starts the
     * request.
     */
    private void searchStops(LatLng origin, final String originString, LatLng destination, final String destinationString) {
        if (mSearchInProgress)
            return;
        mSearchInProgress = true;
        showLoading(0);
        hideResults();
        mRequestRouteButton.setOnClickListener(v -> {
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.HOME_REQUEST_ROUTE);
            // The "go to pin" label is swapped for a generic "your place" text, filled with
            // "origin" or "destination", before the route request screen opens.
            String originName = originString;
            if (originString.equals(getString(R.string.go_to_pin)))
                originName = getString(R.string.your_place_template, "origin");
            String destinationName = destinationString;
            if (destinationString.equals(getString(R.string.go_to_pin)))
                destinationName = getString(R.string.your_place_template, "destination");
            Intents.openNewRouteActivity(mContext, originName, origin, destinationName, destination);
        });
        processResultsFromServer(origin, destination);
    }


    /**
     * Fetches suggested itineraries for the two coordinates. Each response rebuilds the pair list
     * and the adapter and then shows the results. Either terminal callback hides the overlay and
     * clears mSearchInProgress.
     */
    private void processResultsFromServer(LatLng origin, LatLng destination) {
        subscribe(mApi.getStopPointApi().getSuggestedItineraries(origin.latitude, origin.longitude, destination.latitude, destination.longitude)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> {
                    if (firstEntry) {
                        showLoading(R.string.loading_best_trips);
                    }
                })
                .subscribe(new NetworkSubscriber<SuggestedItineraries>(this, true) {

                    @Override
                    public void onCompleted() {
                        hideLoading();
                        mSearchInProgress = false;
                    }

                    @Override
                    public void onError(Throwable error) {
                        super.onError(error);
                        hideLoading();
                        mSearchInProgress = false;
                    }

                    @Override
                    public void onNext(SuggestedItineraries suggestedItineraries) {
                        // Later refreshes show a "refreshing" overlay that stays until
                        // onCompleted.
                        if (!firstEntry) {
                            showLoading(R.string.refreshing_trips);
                        }
                        mSuggestedItineraries = suggestedItineraries;
                        mSuggestedItinirariesCount = mSuggestedItineraries.getUpcomingItineraries().size() + mSuggestedItineraries.getCompletedItineraries().size() + mSuggestedItineraries.getNoTripsItineraries().size();
                        List<Itinerary> iplist = suggestedItineraries.getUpcomingItineraries();
                        List<Itinerary> kplist = suggestedItineraries.getCompletedItineraries();
                        List<Itinerary> qplist = suggestedItineraries.getNoTripsItineraries();
                        int resultTitle = 0;
                        // A title of 0 makes showResults build a count-based title; no_itineraries
                        // is used only when all three lists are empty.
                        if (iplist.size() == 0 && kplist.size() == 0 && qplist.size() == 0)
                            resultTitle = R.string.no_itineraries;
                        if (iplist.size() > 0) {
                            // Buckets the best walk time into ten-minute ranges: walk times of 7
                            // and 16 minutes add to 23, floor(2.3) is 2, and the parameter becomes
                            // "20.0-30.0".
                            int a = 10;
                            HashMap<Parameter, String> params = new HashMap<>();
                            double mins = iplist.get(0).getPickupStopWalkTime() + iplist.get(0).getDestinationStopWalkTime();
                            mins = Math.floor(mins / 10);
                            double bucket = a * mins;
                            params.put(Parameter.BEST_WALKING_TIME, String.valueOf(bucket) + "-" + String.valueOf(a * (mins + 1)));
                            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTION_DISPLAY_WITH_UPCOMING_TRIPS, params);
                        } else {
                            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTION_DISPLAY_NO_UPCOMING_TRIPS);
                        }
                        // Pairs are rebuilt in upcoming, completed, no-trips order, matching
                        // mAllItineraries below.
                        mStopPairs = new ArrayList<StopPair>();
                        for (Itinerary it : iplist) {
                            addStopPairs(it);
                        }
                        for (Itinerary it : kplist) {
                            addStopPairs(it);
                        }
                        for (Itinerary it : qplist) {
                            addStopPairs(it);
                        }
                        mAllItineraries = new ArrayList<Itinerary>();
                        mAllItineraries.addAll(suggestedItineraries.getUpcomingItineraries());
                        mAllItineraries.addAll(suggestedItineraries.getCompletedItineraries());
                        mAllItineraries.addAll(suggestedItineraries.getNoTripsItineraries());
                        // The search origin is passed here, while the recent list passes null;
                        // clicks go to mSuggestionClick.
                        mSuggestionAdapter = new StopsSuggestionAdapter(TripScreenActivity.this, mStopPairs, mStopMap, origin,
                                mSuggestedItineraries, mPreferencesStorage, mAllItineraries, mSuggestionClick, mAnalyticsProvider);
                        mResults.setAdapter(mSuggestionAdapter);
                        mResults.smoothScrollToPosition(0);
                        mPreviousActivityState = RECENT_SHOWN;
                        mActivityState = SUGGESTIONS_FOUND;

                        eventAndDisplayResults(resultTitle, origin, destination);
                    }
                }));
    }

    /**
     * Passing -1 drops any stale POSITION entry from the analytics map; the footer is added again
     * if the list lost it, and the results then fade in.
     */
    private void eventAndDisplayResults(int resultTitle, LatLng origin, LatLng destination) {
        initAnalyticsData(origin, destination, -1);
        if (mResults.getFooterViewsCount() < 1) {
            mResults.addFooterView(mResultsFooter);
        }
        showResults(resultTitle);
    }

    /**
     * Asks whether cab trips exist between two stop ids and stores the answer in the adapter at
     * the given row as (checked, (present, data)); an error still marks the row checked, with
     * present true and no data.
     */
    private void findFirstTrip(final int position, String origin, String destination) {
        subscribe(mApi.getStopPointApi().getCabTripsPresent(origin, destination, true, 1L)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkSubscriber<CabTripsPresent>(this, false) {

                    @Override
                    public void onError(Throwable error) {
                        super.onError(error);
                        mSuggestionAdapter.setPair(position, new Pair<>(true, new Pair<Boolean, CabTripsPresent>(true, null)));
                    }

                    @Override
                    public void onNext(CabTripsPresent tripsPresent) {
                        mSuggestionAdapter.setPair(position, new Pair<>(true, new Pair<>(tripsPresent.isCabTripPresent(), tripsPresent)));
                    }
                }));
    }

    /**
     * Makes the intro view visible and sets the title. Any running fade is ended first so that a
     * pending hide sets INVISIBLE before the container is made visible again and faded in from
     * alpha 0.
     */
    private void showResults(@StringRes int resultTitle) {

        mIntroView.setVisibility(View.VISIBLE);

        if (mResultsAnimator != null)
            mResultsAnimator.end();

        // With 3 stop pairs the title becomes itineraries_suggested filled with 3; with no pair
        // list the count is 0.
        if (resultTitle == 0) {
            int iCount = 0;
            if (mStopPairs != null)
                iCount = mStopPairs.size();
            mResultsTitle.setText(getResources().getString(R.string.itineraries_suggested, iCount));
            mResultsTitle.setVisibility(View.VISIBLE);
        } else {
            mResultsTitle.setText(resultTitle);
            // INVISIBLE rather than GONE keeps the title's space in the layout when nothing was
            // found.
            if (resultTitle == R.string.no_itineraries)
                mResultsTitle.setVisibility(View.INVISIBLE);
            else
                mResultsTitle.setVisibility(View.VISIBLE);
        }

        mResultsContainer.setVisibility(View.VISIBLE);
        mResultsContainer.setAlpha(0f);

        mResultsContainer.animate().alpha(1f)
                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mResultsAnimator = animation;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mResultsAnimator = null;
                    }
                })
                .start();
    }

    /**
     * Ends any running fade, then fades the container out and sets it INVISIBLE only when the
     * animation ends, so it can be shown again by showResults.
     */
    private void hideResults() {
        if (mResultsAnimator != null)
            mResultsAnimator.end();

        mResultsContainer.animate().alpha(0f)
                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mResultsAnimator = animation;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mResultsAnimator = null;
                        mResultsContainer.setVisibility(View.INVISIBLE);
                    }
                })
                .start();
    }

    /**
     * Recent history loads only when the server-based suggestion preference is on; otherwise this
     * mode loads nothing.
     */
    private void checkAndShowRecentHistory() {
        if (mPreferencesStorage.getServerBasedSuggestion()) {
            loadRecentFromServer();
        }
    }

    /**
     * Fetches recent itineraries for the preferred city and rebuilds the list on each response. An
     * empty response sends the user to the new-booking screen instead of showing an empty list.
     */
    private void loadRecentFromServer() {
        subscribe(mApi.getCustomerApi().getRecentItinirariesWithMembership(mLoginPreferences.getPreferredCity())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> {
                    if (firstEntry) {
                        showLoading(R.string.loading_recent_trips);
                    }
                })
                .subscribe(new NetworkSubscriber<SuggestedItineraries>(this, true) {
                    @Override
                    public void onCompleted() {
                        hideLoading();
                        mSearchInProgress = false;
                        // Logged after every successful load, refreshes included, using the
                        // itineraries just received.
                        logQuickBookWebenagageEvent();
                    }

                    @Override
                    public void onError(Throwable error) {
                        super.onError(error);
                        hideLoading();
                        mSearchInProgress = false;
                    }

                    @Override
                    public void onNext(SuggestedItineraries recents) {
                        if (!firstEntry) {
                            showLoading(R.string.refreshing_trips);
                        }
                        mSuggestedItineraries = recents;
                        mSuggestedItinirariesCount = mSuggestedItineraries.getUpcomingItineraries().size() + mSuggestedItineraries.getCompletedItineraries().size() + mSuggestedItineraries.getNoTripsItineraries().size();
                        List<Itinerary> iplist = recents.getUpcomingItineraries();
                        List<Itinerary> kplist = recents.getCompletedItineraries();
                        List<Itinerary> qplist = recents.getNoTripsItineraries();
                        int resultTitle = R.string.quick_book;
                        // Recent results get the quick_book title unless all three lists are
                        // empty.
                        if (mSuggestedItinirariesCount == 0)
                            resultTitle = R.string.no_itineraries;
                        mStopPairs = new ArrayList<StopPair>();
                        for (Itinerary it : iplist) {
                            addStopPairs(it);
                        }
                        for (Itinerary it : kplist) {
                            addStopPairs(it);
                        }
                        for (Itinerary it : qplist) {
                            addStopPairs(it);
                        }

                        mAllItineraries = new ArrayList<Itinerary>();
                        mAllItineraries.addAll(recents.getUpcomingItineraries());
                        mAllItineraries.addAll(recents.getCompletedItineraries());
                        mAllItineraries.addAll(recents.getNoTripsItineraries());

                        mSuggestionAdapter = new StopsSuggestionAdapter(TripScreenActivity.this, mStopPairs, mStopMap, null,
                                mSuggestedItineraries, mPreferencesStorage, mAllItineraries, mRecommendationClick, mAnalyticsProvider);
                        mResults.setAdapter(mSuggestionAdapter);
                        mResults.smoothScrollToPosition(0);
                        // Any response with no itineraries marks the customer as having no orders
                        // and opens the new-booking screen.
                        if (mSuggestedItinirariesCount == 0) {
                            mResultsContainer.setVisibility(View.INVISIBLE);
                            mIntroView.setVisibility(View.VISIBLE);
                            mPreferencesStorage.setHasOrders(false);
                            Intents.openNewBookingScreen(mPreferencesStorage, TripScreenActivity.this, false);
                        } else {
                            showResults(resultTitle);
                        }
                    }
                }));
    }

    /**
     * Always appends a pair; the map keeps the first Stop seen for each origin or destination id
     * and ignores later duplicates.
     */
    private void addStopPairs(Itinerary it) {
        StopPair p = new StopPair(it);
        mStopPairs.add(p);
        if (mStopMap == null)
            mStopMap = new HashMap<String, Stop>();
        if (mStopMap.get(p.getOriginId()) == null) {
            mStopMap.put(p.getOriginId(), p.getOrigin());
        }
        if (mStopMap.get(p.getDestinationId()) == null) {
            mStopMap.put(p.getDestinationId(), p.getDestination());
        }
    }

    /**
     * Fills the shared analytics map for the current results: user fix, origin, destination, pair
     * count and the serialized pair details. A negative position removes POSITION so a value left
     * from an earlier event is not sent again.
     */
    private void initAnalyticsData(LatLng origin, LatLng destination, int position) {
        if (mAnalyticsParameters == null)
            mAnalyticsParameters = new HashMap<>(6);
        int stopPairSize = 0;
        if (mStopPairs != null && !mStopPairs.isEmpty()) {
            stopPairSize = mStopPairs.size();
        }
        mAnalyticsParameters.put(Parameter.ELEMENT, "Results");
        mAnalyticsParameters.put(Parameter.USER_LAT_LNG, GeoUtils.serializeLatLng(mLastObtainedFix));
        mAnalyticsParameters.put(Parameter.ORIGIN, MapLocation.latLngToString(origin, false));
        mAnalyticsParameters.put(Parameter.DESTINATION, MapLocation.latLngToString(destination, false));
        mAnalyticsParameters.put(Parameter.COUNT, Integer.toString(stopPairSize));
        mAnalyticsParameters.put(Parameter.RESULTS, serializeStopPairsInfo(origin, destination));
        if (position >= 0)
            mAnalyticsParameters.put(Parameter.POSITION, Integer.toString(position));
        else
            mAnalyticsParameters.remove(Parameter.POSITION);
    }

    /**
     * Updates only POSITION, so the map must already exist from the four-argument overload.
     */
    private void initAnalyticsData(int position) {
        if (position >= 0)
            mAnalyticsParameters.put(Parameter.POSITION, Integer.toString(position));
        else
            mAnalyticsParameters.remove(Parameter.POSITION);
    }

    /**
     * Serializes each pair as "(originId,destinationId,a,b,c,index)", joined by commas with the
     * trailing comma cut off: two pairs give "(o1,d1,…,0),(o2,d2,…,1)", and no pairs give "".
     * Without a suggestions response, a, b and c are walk and travel distances computed from
     * mStopMap; otherwise they are the itinerary's walk times and travel distance.
     */
    private String serializeStopPairsInfo(LatLng origin, LatLng destination) {
        String result = "";
        if (mStopPairs != null && !mStopPairs.isEmpty()) {
            StopPair sp;
            Itinerary it;
            Stop originStop, destinationStop;
            for (int i = 0; i < mStopPairs.size(); i++) {
                sp = mStopPairs.get(i);
                if (mSuggestedItineraries == null) {
                    originStop = mStopMap.get(sp.getOriginId());
                    destinationStop = mStopMap.get(sp.getDestinationId());
                    result += "(" + originStop.getId() + ","// Origin ID
                            + destinationStop.getId() + "," // Destination ID
                            + (long) GeoUtils.distance(origin, originStop.getLatLng(), true) + "," // Origin walk distance
                            + (long) GeoUtils.distance(destination, destinationStop.getLatLng(), true) + "," // Destination walk distance
                            + (long) GeoUtils.distance(originStop.getLatLng(), destinationStop.getLatLng(), true) + "," // Travel distance
                            + i // Position
                            + "),";
                } else {
                    // Relies on mAllItineraries being filled in the same order as mStopPairs, so
                    // index i names the same trip in both.
                    it = mAllItineraries.get(i);
                    result += "(" + it.getPickupId() + ","// Origin ID
                            + it.getDestinationId() + "," // Destination ID
                            + (long) it.getPickupStopWalkTime() + "," // Origin walk time
                            + (long) it.getDestinationStopWalkTime() + "," // Destination walk time
                            + (long) it.getTravelDistance() + "," // Travel distance
                            + i // Position
                            + "),";
                }
            }

            // Removes the comma after the last entry; this runs only when at least one entry was
            // written.
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }


    private void saveOriginAndDestination() {
        mPreferencesStorage.setLastSearchedOrigin(mOriginPoint);
        mPreferencesStorage.setLastSearchedDestination(mDestinationPoint);
    }

    /**
     * Falls back to empty MapLocations so later saves never store null.
     */
    private void retrieveOriginAndDestination() {
        mOriginPoint = mPreferencesStorage.getLastSearchedOrigin();
        mDestinationPoint = mPreferencesStorage.getLastSearchedDestination();
        if (mOriginPoint == null)
            mOriginPoint = new MapLocation();
        if (mDestinationPoint == null)
            mDestinationPoint = new MapLocation();
    }

    /**
     * Creates the Gson instance on first use and reuses it afterwards.
     */
    private Gson getGson() {
        if (mGson == null)
            mGson = new Gson();

        return mGson;
    }

    /**
     * Reports an in-app message status without blocking; failures are only logged and nothing is
     * retried.
     */
    private void sendInappMessageStatus(String trailId, String status) {
        Log.d("read in app", " pre");
        Log.d("read in app 1 id ", " x " + trailId);
        mApi.getCustomerApi().sendInappMessageRead(new InappMessageRead(trailId, status)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<InappMessageRead.Response>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.e("read in app response", " " + e);
            }

            @Override
            public void onNext(InappMessageRead.Response response) {
                Log.d("read in app response", " " + response);
            }
        });
        Log.d("read in app trailId ", "xx " + trailId);
        Log.d("read in app", " post");
    }

    /**
     * Only the first message in the response is shown; errors are swallowed, so a failed request
     * simply shows nothing.
     */
    private void getInappMessage() {
        mApi.getCustomerApi().getInAppMessages().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new NetworkSubscriber<List<InAppMessage>>(this, true) {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable error) {

            }

            @Override
            public void onNext(List<InAppMessage> inAppMessage) {
                Log.d(TAG, "inappMessage from server" + (inAppMessage != null ? inAppMessage.size() : 0));
                if (inAppMessage != null && inAppMessage.size() > 0) {
                    InAppMessage message = inAppMessage.get(0);
                    showNotification(message);
                }
            }
        });

    }

    /**
     * Like getInappMessage, shows only the first banner returned and ignores errors.
     */
    private void getBannerMessage() {
        mApi.getCustomerApi().getBannerMessages().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new NetworkSubscriber<List<InAppMessage>>(this, true) {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable error) {

            }

            @Override
            public void onNext(List<InAppMessage> bannerMessages) {
                if (bannerMessages != null && bannerMessages.size() > 0) {
                    InAppMessage message = bannerMessages.get(0);
                    showBannerMessage(message);
                }
            }
        });
    }

    /**
     * Reports that the push notification with this trail id was clicked; the result is only
     * logged.
     */
    private void acknowledgeNotification(String trailId) {
        Log.d(TAG + "acknowledgeNotification", "trailId " + trailId);
        mApi.getCustomerApi().acknowledgePushNotification(new NotificationDelivery(trailId, "clicked")).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<NotificationDelivery.Response>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e("acknowledgeNotification", " " + e);
            }

            @Override
            public void onNext(NotificationDelivery.Response response) {
                Log.d("acknowledgeNotification", " response " + response);
            }
        });
    }

    /**
     * Posts the unread count on the event bus for the menu and turns the header's hamburger
     * indicator on when the count is above zero and off otherwise.
     */
    private void getNotificationCount() {
        mApi.getCustomerApi().getUnreadNotificationsCount().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<NotificationUnread>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, " " + e);
            }

            @Override
            public void onNext(NotificationUnread notificationUnread) {
                Log.d(TAG, " response " + notificationUnread);
                int count = notificationUnread.getCount();
                EventBus.getDefault().post(new MenuUtility.OnNotificationUpdateEvent(count));
                if (mHeaderWidget != null) {
                    if (count > 0)
                        mHeaderWidget.setHamberger(true);
                    else
                        mHeaderWidget.setHamberger(false);
                }
            }
        });
    }

    /**
     * Reports a banner status; success and failure are both ignored.
     */
    private void sendBannerMessageStatus(String trailId, String status) {
        mApi.getCustomerApi().acknowledgeBannerMessage(new BannerMessageAcknowledgement(trailId, status)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<BannerMessageAcknowledgement.Response>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(BannerMessageAcknowledgement.Response response) {
            }
        });
    }

    /**
     * On API 23 and later, uploads at once if READ_EXTERNAL_STORAGE is already granted and
     * otherwise requests it, continuing in onRequestPermissionsResult; below API 23 the permission
     * comes from the manifest, so the upload starts directly.
     */
    public void sendOldTripLogFileToServer(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            int cameraPermission = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
                uploadTripWithPermission();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Intents.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        } else {
            uploadTripWithPermission();
        }
    }

    /**
     * A new LogFileManager is created for each call and passed to its own upload method together
     * with the injected HTTP handler.
     */
    public void uploadTripWithPermission() {
        LogFileManager logFileManager = new LogFileManager();
        logFileManager.uploadOldLogFiles(this, logFileManager, httpHandler);
        Log.d(TAG, "file is uploading");
    }

    /**
     * Uploads only when the storage request's first result is granted; a denial or an empty result
     * array leaves the logs unsent until the next onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case Intents.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    uploadTripWithPermission();
                }
        }
    }
}
