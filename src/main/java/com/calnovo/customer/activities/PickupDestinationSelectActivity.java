/*
 * Lets a customer choose a trip's pickup and destination, either by panning a map under a fixed
 * pin or through a separate text-search screen, and then passes both points to the itinerary stop
 * selection screen. Map setup finishes asynchronously in onMapReady, which checks location
 * permission before displayOnMap installs the pan listener. Every camera move goes through
 * safeUpdateCamera, which replays a rejected move after the next layout pass. Search results and
 * reverse-geocoding results land in setPlace, setAddress, setDisplayText or setLatLng. Each fills
 * mOriginPoint or mDestinationPoint and then calls checkIfBothSet, which recentres the map, shows
 * the forward button and can open the trip screen automatically. Separately, the activity fetches
 * in-app messages, a banner and an unread count from the customer API and shows them in WebViews
 * and in the header.
 */
package com.calnovo.customer.activities;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.inject.Inject;
import com.jakewharton.rxbinding3.view.RxView;
import com.uxcam.UXCam;
import com.calnovo.customer.LogFileManager;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.PopupMenuAdapter;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.constants.CityConfig;
import com.calnovo.customer.models.BannerMessageAcknowledgement;
import com.calnovo.customer.models.DeltaTransitData;
import com.calnovo.customer.models.Holiday;
import com.calnovo.customer.models.InAppMessage;
import com.calnovo.customer.models.InappMessageRead;
import com.calnovo.customer.models.MapLocation;
import com.calnovo.customer.models.NotificationUnread;
import com.calnovo.customer.models.PlaceParcelable;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.MapStateListener;
import com.calnovo.customer.widgets.MenuUtility;
import com.calnovo.customer.widgets.TouchableLayout;
import com.calnovo.customer.widgets.CalnoVoProgressBar;
import com.calnovo.http.HttpHandler;
import com.calnovo.navigation.CurrentLocationListener;
import com.calnovo.navigation.LocationProvider;
import com.calnovo.navigation.LocationSourceListener;
import com.calnovo.utils.GeoUtils;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.utils.Pair;
import com.calnovo.widget.ToastFactory;

import de.greenrobot.event.EventBus;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Receives device fixes from LocationProvider through the CurrentLocationListener callbacks and a
 * LocationSource through LocationSourceListener; the map itself is delivered to onMapReady by
 * getMapAsync.
 */
@ContentView(R.layout.activity_pickup_destination_select) public class PickupDestinationSelectActivity extends BaseCustomerMapActivity
        implements CurrentLocationListener, LocationSourceListener {
    private static final String TAG = PickupDestinationSelectActivity.class.getSimpleName();
    /**
     * Street-level zoom used by the current-location button and by the point-based camera moves in
     * checkIfBothSet.
     */
    private static final float DEFAULT_ZOOM_LEVEL = 15f;
    private static final long FASTEST_INTERVAL = 2000L;
    private static final long INTERVAL = 5000L;
    public static final String KEY_PLACE = "place";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_LATLNG = "lat_long";
    /**
     * Request code for a location-settings resolution; onActivityResult matches it ahead of the
     * two search result codes.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    @Inject private HttpHandler mHttpHandler;
    @Inject private LocationProvider locationProvider;
    @InjectExtra(optional = true, value = "place") private Bundle mExtraBundle = null;
    @InjectView(R.id.tv_pickup) private TextView mPickupSearch;
    @InjectView(R.id.tv_destination) private TextView mDestinationSearch;
    @InjectView(R.id.ll_pickup) private LinearLayout llPickup;
    @InjectView(R.id.ll_drop) private LinearLayout llDrop;
    @InjectView(R.id.btn_forward) private Button mForward;
    @InjectView(R.id.btn_current_location) private Button mCurrentLocation;
    /**
     * Wraps the map so MapStateListener can detect finger contact, which the map's own camera
     * callbacks do not report.
     */
    @InjectView(R.id.tl_places) private TouchableLayout mMapWrapper;
    @InjectView(R.id.mv_places) private MapView mMapView;
    @InjectView(R.id.cv_search_bar) private CardView searchBar;
    /**
     * Fixed pin drawn over the map centre; when the user stops panning, the camera target under it
     * becomes the pickup.
     */
    @InjectView(R.id.iv_marker) private ImageView mMarker;
    @InjectView(R.id.btn_swap) private ImageView btnSwap;
    @InjectView(R.id.hw_toolbar) private HeaderWidget mHeaderWidget;
    /**
     * Spinner over the map, shown from onCreate until onMapReady hides it.
     */
    @InjectView(R.id.pb_map) private CalnoVoProgressBar mLoadingMap;
    /**
     * Full-screen loading overlay toggled by showLoading and hideLoading; mLoadingMessage holds
     * its text.
     */
    @InjectView(R.id.rl_loading) private RelativeLayout mLoading;
    @InjectView(R.id.tv_loading_message) private TextView mLoadingMessage;
    @InjectView(R.id.holiday_banner) private TextView holidayBanner;

    @InjectView(R.id.wv_banner) private WebView mBanner;

    private Address mAddress;
    /**
     * Most recent fix from onNewCurrentLocation, possibly null; the current-location button
     * centres on it.
     */
    private Location mLastLocation;
    private LatLng mLatLng;
    private DeltaTransitData mDeltaTransitData;
    private LocationSettingsRequest mLocationSettingsRequest;

    private GoogleMap mMap;

    private LocationSource mLocationSource;

    @Inject private LoginPreferences mLoginPreferences = null;
    @Inject private PreferencesStorage mPreferencesStorage = null;
    @Inject private WalletProvider mWalletProvider = null;
    @Inject private PopupMenuAdapter mPopupMenuAdapter = null;
    @Inject private AnalyticsProvider mAnalyticsProvider = null;
    @Inject private Api mApi = null;

    private ListPopupWindow mPopupWindow;

    private MarkerOptions destinationMarker;

    /** Ensures that the current location is displayed only once **/
    private boolean mUserInteracted = false;
    /**
     * Once true, further fixes no longer move the camera; set after the first fix is shown and
     * cleared by the current-location button.
     */
    private boolean mDontTrack = false;

    private MapStateListener mMapStateListener;

    /**
     * True while the camera is making a programmatic move to the chosen origin, so the next
     * onMapSettled clears it instead of reverse-geocoding the centre as a new pickup.
     */
    private boolean mMovingMapToPlace = false;

    private boolean mCityChanged = false;

    private boolean mLabelOrigin = true;

    /**
     * Cleared when an in-app message dialog is closed, cancelled or dismissed, and set when its
     * page is touched.
     */
    private boolean mInAppClick;
    /**
     * Gates the banner's touch handler so only the first press acts; reset when the banner popup
     * closes, in onResume and when a banner is loaded.
     */
    private boolean mBannerClick;
    /**
     * A camera update that the map rejected with IllegalStateException, paired with its immediate
     * flag, kept until the next global layout replays it.
     */
    private Pair<CameraUpdate, Boolean> mPendingCameraUpdate;
    /**
     * The two points are swapped by reference in swapOriginAndDestination, so any code holding one
     * must reread these fields.
     */
    private MapLocation mOriginPoint = new MapLocation();
    private MapLocation mDestinationPoint = new MapLocation();

    /**
     * Sent to the destination search screen as "display_dest"; false after the camera is centred
     * on the user's own position, true after a map touch or a chosen pickup.
     */
    private boolean displayDest = true;
    /**
     * When true, checkIfBothSet centres on setLatLng, the coordinate most recently sent to reverse
     * geocoding, rather than on the origin's own coordinate; reset at the end of every
     * checkIfBothSet.
     */
    private boolean setViaLatLng;
    private LatLng setLatLng;
    private boolean permissionAlertShown = false;

    /**
     * The map view must get onCreate before getMapAsync, and later lifecycle calls are forwarded
     * to it; the header and the message fetches depend on whether the customer already has orders.
     */
    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The analytics provider is null-checked here, but later calls on it are not.
        if (mAnalyticsProvider != null) {
            mAnalyticsProvider.startLogOpenScreen("Pickup Destination Select screen");
            mAnalyticsProvider.logOpenScreenEvent("Pickup Destination Select screen");
        }

        // Starts UXCam only on a Wi-Fi connection and for customers with no orders, keyed by the
        // login id.
        if (NetworkUtils.getNetworkType(this).equals("Wifi") && !mPreferencesStorage.hasOrders()) {
            UXCam.startWithKey(getString(R.string.uxcam_key), mLoginPreferences.getId());
        }

        MyFirebaseAnalaytics.registerFCMToken(getApplicationContext(), mPreferencesStorage.isFcmTokenRegistered());

        // Registers this activity for high-accuracy updates; fixes then arrive through
        // onNewCurrentLocation and may come before the map is ready.
        locationProvider.requestLocationUpdates(this, LocationProvider.Accuracy.HIGH_ACCURACY);

        if (!isGooglePlayServicesAvailable()) {
            finish();
        }

        // A failing MapView.onCreate ends the activity, and the return skips all later view setup
        // that would touch the broken map.
        try {
            mMapView.onCreate(savedInstanceState);
        } catch (Exception e) {
            Log.e(TAG, "Unable to initialize MapView!", e);
            ToastFactory.showErrorToast(this, R.string.error_init_maps, Toast.LENGTH_LONG);
            finish();
            return;
        }

        /* Hint: Asynchronously calls onMapReady(GoogleMap) */
        mPickupSearch.setText(getResources().getString(R.string.go_to_pin));
        // The spinner stays up until onMapReady hides it.
        mLoadingMap.setVisibility(View.VISIBLE);
        mMapView.getMapAsync(this);
        // Clears mDontTrack and displayDest so the user's position is treated as freshly shown,
        // then animates to the last fix at zoom 15; with no fix yet there is no coordinate to move
        // to.
        mCurrentLocation.setOnClickListener(view -> {
            displayDest = false;
            mDontTrack = false;
            final LatLng coord = GeoUtils.extractLatLng(mLastLocation);
            if (coord != null) {
                safeUpdateCamera(

                        CameraUpdateFactory.newLatLngZoom(coord, DEFAULT_ZOOM_LEVEL),

                        false);
            }
        });

        mMarker.setImageResource(R.drawable.ic_marker_green);

        mForward.setOnClickListener(view -> {
            openTripScreenActivity();
        });

        // throttleFirst lets through only the first tap in any 300 ms window, so a double tap
        // cannot start the search screen twice.
        Disposable pickupClick = RxView.clicks(llPickup).throttleFirst(300, TimeUnit.MILLISECONDS).subscribe(onclick -> {
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.MAP_ORIGIN_BAR);

            openTextBasedSelectActivity("pickup", Intents.PICKUP_RESULT, true);
        });

        Disposable destionclick = RxView.clicks(llDrop).throttleFirst(300, TimeUnit.MILLISECONDS).subscribe(onclick -> {
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.MAP_DESTINATION_BAR);
            // The destination search is told whether to show its extra option from displayDest;
            // the pickup search always gets true.
            openTextBasedSelectActivity("destination", Intents.DESTINATION_RESULT, displayDest);
        });

        subscribe(pickupClick);
        subscribe(destionclick);

        // Taps are ignored while the swap animation runs, so a second swap cannot start from
        // positions the first animation is still moving.
        btnSwap.setOnClickListener(view -> {
            if (switchDestinationAnimator == null || !switchDestinationAnimator.isRunning()) {
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.MAP_SWAP);
                swapOriginAndDestination();
            }
        });

        // Setting even a null click listener makes the card clickable, so taps on its background
        // are consumed instead of reaching the map beneath it.
        searchBar.setOnClickListener(null);

        // Run once at startup so the forward button's visibility and the two bars match the
        // initial points.
        checkIfBothSet();

        getIntent().getBooleanExtra("is_app_launch", false);

        // Customers without orders get a different header flag, a new-user event, the banner and
        // the in-app message; returning customers only get the header and a wallet sync.
        if (!mPreferencesStorage.hasOrders()) {
            mHeaderWidget.initialize(this, "single_mode", false, getString(R.string.menu_new_request));
            mWalletProvider.sync();

            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.MAP_NEW_USER_DISPLAY);

            getBannerMessage();

            checkForNotification();
        } else {
            mHeaderWidget.initialize(this, "single_mode", true, getString(R.string.menu_new_request));
            mWalletProvider.sync();
        }

        //support for holiday text view
        Holiday.checkAndUpdateHoliday(this, mPreferencesStorage, holidayBanner);
        // Also refreshed in every onResume, so the menu dot follows notifications read on other
        // screens.
        getNotificationCount();
    }

    /**
     * Requires either location permission and asks for fine location otherwise. With permission it
     * starts the old-log upload, turns on the my-location layer without the built-in button,
     * installs the pan listener and jumps to the preferred city's centre. Without a map it
     * recreates the activity.
     */
    private void displayOnMap() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showPermissionAlert();
        } else {
            sendOldTripLogFileToServer(this);

            if (mMap != null) {
                // The built-in locate button is turned off because mCurrentLocation provides the
                // same action with this screen's own flag handling.
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);

                mMapStateListener = new MapStateListener(mMap, mMapWrapper, this) {
                    @Override public void onMapTouched() {
                        // Any touch marks the map as user-driven, so onNewCurrentLocation stops
                        // recentring on later fixes.
                        mUserInteracted = true;
                        displayDest = true;
                    }

                    @Override public void onMapUnsettled() {
                        // During a user drag the pickup bar shows the go-to-pin hint until the map
                        // settles; programmatic moves leave the bar text alone.
                        if (mMovingMapToPlace == false) {
                            final String text = getString(R.string.go_to_pin);
                            setTextInPickupBar(text);
                        }
                    }

                    @Override public void onMapReleased() {
                    }

                    @Override public void onMapSettled() {
                        // A settle that ends a programmatic move only clears the flag; a settle
                        // after a user pan marks the pickup as chosen and reverse-geocodes the
                        // centre, which ends in setAddress or setLatLng for the origin.
                        if (mMovingMapToPlace) {
                            mMovingMapToPlace = false;
                        } else {
                            pickupSet = true;
                            getGeocodedAddress(mMap.getCameraPosition().target, true);
                        }
                    }
                };

                // Zoom 11 shows the whole city, and immediate=true uses moveCamera so the first
                // frame is already there.
                final LatLng target = CityConfig.getFor(mLoginPreferences.getPreferredCity()).getCenter();
                safeUpdateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(target).zoom(11).build()),
                        true);
            } else {
                recreate();
            }
        }
    }

    /** Check the inapp message and show notification immediately **/
    public void checkForNotification() {
        getInappMessage();
    }

    /**
     * Builds a dialog around a new WebView but shows it only from onPageFinished, so the dialog
     * appears with a loaded page; if the page never finishes, no dialog appears. The session token
     * is appended to the message URL as an extra "&authorization=" query parameter.
     */
    public void showNotification(InAppMessage message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // A one-element array lets the anonymous WebViewClient store the shown dialog; the null
        // check keeps a second onPageFinished, such as after a redirect, from showing it twice.
        final AlertDialog[] alertDialog = new AlertDialog[1];
        WebView webView = new WebView(this);
        final String messageURL = message.getUrl();
        String ssoToken = mLoginPreferences.getSsoToken();
        final String URL = messageURL + "&authorization=" + ssoToken;

        Log.d(TAG, "InAppNotification: URL: " + messageURL);
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView webView, String url) {
                try {
                    if (alertDialog[0] == null) {
                        alert.setView(webView);
                        alertDialog[0] = alert.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // On the first finger-down the message is recorded as the last one shown, its deep link is
        // opened if it has one and "clicked" is reported; returning false leaves the touch to the
        // WebView.
        webView.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPreferencesStorage.setLastInAppNotification(message);
                String deeplink = message.getDeeplink();
                if ((deeplink != null) && (!deeplink.isEmpty())) {
                    mApp.getDeepLinkManager().openDeepLink(PickupDestinationSelectActivity.this, Uri.parse(deeplink), mPreferencesStorage, mAnalyticsProvider);
                }
                mInAppClick = true;
                sendInappMessageStatus(message.getNotificationTrailId(), "clicked");
            }
            return false;
        });
        // AlertDialog.Builder.setOnDismissListener exists only from API 17, so older devices
        // report "read" only through cancel or Close.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface dialog) {
                    // "read" is reported from dismissal only while the dialog is still showing.
                    if (alertDialog[0].isShowing()) {
                        sendInappMessageStatus(message.getNotificationTrailId(), "read");
                        alertDialog[0].dismiss();
                        mInAppClick = false;
                    }
                }
            });
        }
        // Cancel covers the back key and an outside touch; like Close, it stores the message as
        // last shown and reports "read".
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface arg0) {
                Log.d(TAG, "InAppNotification: setLastInAppNotification: " + message.getCreatedAt());
                mPreferencesStorage.setLastInAppNotification(message);
                sendInappMessageStatus(message.getNotificationTrailId(), "read");
                arg0.dismiss();
                mInAppClick = false;
            }
        });
        alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                mPreferencesStorage.setLastInAppNotification(message);
                sendInappMessageStatus(message.getNotificationTrailId(), "read");
                dialog.dismiss();
                mInAppClick = false;
            }
        });
        // Loading starts here; the dialog itself is shown later from onPageFinished.
        webView.loadUrl(URL);
        alert.setView(webView);
        mInAppClick = false;
    }

    /**
     * Returns the WebView initial-scale percentage that fits an 800-pixel-wide page to the screen
     * width; for example, a 1080-pixel display gives 1080 / 800 = 1.35, then 135.
     */
    private int getScale() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        Double val = new Double(width) / new Double(800);
        val = val * 100d;
        return val.intValue();
    }

    /**
     * Shows the banner stored in preferences, or hides the banner view and logs that no banner is
     * present.
     */
    private void checkBannerMessage() {
        InAppMessage message = mPreferencesStorage.getLatestBanner();
        if (message != null) {
            showBannerMessage(message);
        } else {
            mBanner.setVisibility(View.GONE);
            Map<Analytics.Parameter, String> properties = new HashMap<>();
            properties.put(Analytics.Parameter.BANNER_PRESENT_STATUS, String.valueOf(false));
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.BANNER_PRESENT, properties);
        }
    }

    /**
     * Makes the banner visible, logs it, and loads its URL with the session token. A finished load
     * moves an "unread" banner to "read" once, and a touch opens a deep link or a popup and
     * reports "clicked" once.
     */
    private void showBannerMessage(InAppMessage bannerMessage) {
        mBanner.setVisibility(View.VISIBLE);

        Map<Analytics.Parameter, String> properties = new HashMap<>();
        properties.put(Analytics.Parameter.BANNER_PRESENT_STATUS, String.valueOf(true));
        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.BANNER_PRESENT, properties);

        final String messageURL = bannerMessage.getUrl();
        String ssoToken = mLoginPreferences.getSsoToken();
        final String URL = messageURL + "&authorization=" + ssoToken;


        Log.d(TAG, "InAppNotification: URL: " + messageURL);

        int sdkVersion = Build.VERSION.SDK_INT;
        mBanner.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView webView, String url) {
                try {
                    mBanner.setVisibility(View.VISIBLE);
                    // The local status is updated together with the report, so reloading the same
                    // message object does not send "read" again.
                    if ("unread".equals(bannerMessage.getAppDeliveryStatus())) {
                        sendBannerMessageStatus(bannerMessage.getNotificationTrailId(), "read");
                        bannerMessage.setAppDeliveryStatus("read");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mBanner.setOnTouchListener((view, event) -> {
            // Only the first finger-down acts until mBannerClick is reset. A deep link takes
            // priority over the banner URL, which opens in showBannerNotification only when no
            // deep link is set.
            if (!mBannerClick) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.BANNER_CLICK);
                    String deeplink = bannerMessage.getDeeplink();
                    String bannerURL = bannerMessage.getBannerUrl();
                    Log.d(TAG, "banner " + deeplink);
                    if ((deeplink != null) && (!deeplink.isEmpty())) {
                        mApp.getDeepLinkManager().openDeepLink(PickupDestinationSelectActivity.this, Uri.parse(deeplink), mPreferencesStorage, mAnalyticsProvider);
                    } else if (bannerURL != null) {
                        showBannerNotification(bannerURL);
                    }
                    // The local status is checked first, so repeated clicks on the same message
                    // object report "clicked" once.
                    if (!"clicked".equals(bannerMessage.getAppDeliveryStatus())) {
                        sendBannerMessageStatus(bannerMessage.getNotificationTrailId(), "clicked");
                        bannerMessage.setAppDeliveryStatus("clicked");
                    }
                    mBannerClick = true;
                }
                return false;
            }
            return false;
        });
        mBanner.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int progress) {
                // Progress reaches 100 when the page has loaded, and only then is the loaded event
                // logged.
                if (progress == 100) {
                    mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.BANNER_LOADED);
                }
            }
        });
        mBanner.setPadding(0, 0, 0, 0);
        // Overview mode, a wide viewport and the initial scale from getScale together make the
        // page fill the banner's width.
        final int scale = getScale();
        mBanner.setInitialScale(scale);
        mBanner.getSettings().setLoadWithOverviewMode(true);
        mBanner.getSettings().setUseWideViewPort(true);
        mBanner.loadUrl(URL);

        // Cleared after setup so a newly loaded banner accepts its first tap.
        mBannerClick = false;
    }

    /**
     * Stored here and installed on the map in onMapReady.
     */
    @Override public void onLocationSourceFound(final LocationSource locationSource) {
        mLocationSource = locationSource;
    }

    /**
     * Shows a banner's linked page in a dialog, using the same show-on-load pattern as
     * showNotification but without status reports. Any way of closing it clears mBannerClick so
     * the banner can be tapped again.
     */
    public void showBannerNotification(String pBanner) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final AlertDialog[] alertDialog = new AlertDialog[1];
        WebView webView = new WebView(this);
        final String messageURL = pBanner;
        String ssoToken = mLoginPreferences.getSsoToken();
        final String URL = messageURL + "&authorization=" + ssoToken;

        Log.d(TAG, "Banner: URL: " + messageURL);
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView webView, String url) {
                try {
                    if (alertDialog[0] == null) {
                        alert.setView(webView);
                        alertDialog[0] = alert.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Returning false leaves every touch to the WebView.
        webView.setOnTouchListener((view, event) -> {
            return false;
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override public void onDismiss(DialogInterface dialog) {
                    if (alertDialog[0].isShowing()) {
                        alertDialog[0].dismiss();
                        mBannerClick = false;
                    }
                }
            });
        }
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface arg0) {
                arg0.dismiss();
                mBannerClick = false;
            }
        });
        alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mBannerClick = false;
            }
        });
        webView.loadUrl(URL);
        alert.setView(webView);
    }

    // -- Private

    private void logSearchNewRouteWenengageEvent() {
        Map<String, Object> eventAttributes = new HashMap<>();
        Map<String, String> fromMap = new HashMap<>();
        fromMap.put("from_address", mOriginPoint.getDisplayText());
        eventAttributes.put("from_address", mOriginPoint.getDisplayText());
        final LatLng originCoord = mOriginPoint.getLatLng(true);

        if (originCoord != null) {
            fromMap.put("from_latitude", String.valueOf(originCoord.latitude));
            eventAttributes.put("from_latitude", String.valueOf(originCoord.latitude));

            fromMap.put("from_longitude", String.valueOf(originCoord.longitude));
            eventAttributes.put("from_longitude", String.valueOf(originCoord.longitude));
        }

        Map<String, String> toMap = new HashMap<>();
        toMap.put("to_address", mDestinationPoint.getDisplayText());
        eventAttributes.put("to_address", mDestinationPoint.getDisplayText());

        final LatLng destinationCoord = mDestinationPoint.getLatLng(true);
        if (destinationCoord != null) {
            toMap.put("to_latitude", String.valueOf(destinationCoord.latitude));
            toMap.put("to_longitude", String.valueOf(destinationCoord.longitude));
            eventAttributes.put("to_latitude", String.valueOf(destinationCoord.latitude));
            eventAttributes.put("to_longitude", String.valueOf(destinationCoord.longitude));
        }

        eventAttributes.put("from", fromMap);
        eventAttributes.put("to", toMap);
        MyWebengage.logEvent("Search New Route", eventAttributes);
    }

    /**
     * Open itinerary stop selection for the selected origin and destination
     */
    private void openTripScreenActivity() {
        // The event is logged before the flags are cleared, while both points still hold their
        // chosen values.
        logSearchNewRouteWenengageEvent();
        // Clearing the three flags keeps a later selection on this screen, after returning, from
        // opening the trip screen again on its own.
        bothSet = false;
        destinationSet = false;
        pickupSet = false;

        Intents.openItinerariesStopSelectionActivity(this, mOriginPoint.getLatLng(true), mOriginPoint.getDisplayText(),
                mDestinationPoint.getLatLng(true), mDestinationPoint.getDisplayText());
    }

    /**
     * The extra named by inputIdentifier ("pickup" or "destination") tells the search screen which
     * field it fills. The request code is searchMode, and onActivityResult also expects the result
     * code to equal that same constant.
     */
    private void openTextBasedSelectActivity(String inputIdentifier, int searchMode, boolean displayDest) {
        Intent intent = new Intent(this, TextBasedSelectActivity.class);
        intent.putExtra(inputIdentifier, true);
        intent.putExtra("display_dest", displayDest);
        startActivityForResult(intent, searchMode);
    }

    /**
     * Swaps the two point objects and clears all selection flags so the swap cannot open the trip
     * screen by itself. It then animates, lets checkIfBothSet recentre on the new origin, and
     * refreshes both bars, because checkIfBothSet does this only when a point is empty.
     */
    private void swapOriginAndDestination() {
        MapLocation temp = mOriginPoint;
        mOriginPoint = mDestinationPoint;
        mDestinationPoint = temp;
        destinationSet = false;
        pickupSet = false;
        bothSet = false;
        animateSwitchingDestinationAndPickup();
        checkIfBothSet();
        updatePlacesText();
    }

    /**
     * Read by the swap button's listener so taps are ignored while this animation is running.
     */
    private AnimatorSet switchDestinationAnimator;

    private void animateSwitchingDestinationAndPickup() {
        switchDestinationAnimator = new AnimatorSet();
        // Each bar starts one bar-height toward the other's place and slides back to where it is
        // now, so the texts look as if they traded places while the swap icon turns a full circle
        // in 300 ms.
        ObjectAnimator pickupAnimator = ObjectAnimator.ofFloat(llPickup, "y", llPickup.getY() + llPickup.getHeight(), llPickup.getY());
        ObjectAnimator destinationAnimator = ObjectAnimator.ofFloat(llDrop, "y", llDrop.getY() - llDrop.getHeight(), llDrop.getY());

        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(btnSwap, "rotation", 0, 360);
        switchDestinationAnimator.playTogether(pickupAnimator, destinationAnimator, rotationAnimator);
        switchDestinationAnimator.setDuration(300);
        switchDestinationAnimator.start();
    }

    /**
     * Check if both origin and destination are set
     * If yes, show the forward button
     */
    private boolean destinationSet, pickupSet;
    /**
     * Set in onActivityResult when a search result arrives and the other point was chosen earlier;
     * the checkIfBothSet that follows then opens the trip screen.
     */
    private boolean bothSet;

    /**
     * Recentres on a non-empty origin: on a place's viewport, on the place's coordinate, on the
     * last geocoded coordinate or on the origin's own coordinate. It then shows or hides the
     * forward button and opens the trip screen when both points are filled and bothSet is true.
     */
    private void checkIfBothSet() {

        if (!mOriginPoint.isEmpty()) {
            final PlaceParcelable place = mOriginPoint.getPlace();
            if (place != null) {
                final LatLngBounds viewPort = place.getViewport();
                // Without this flag the move's own settle would reverse-geocode the centre, call
                // setAddress and come back here, repeating the cycle.
                mMovingMapToPlace = true;
                if (viewPort != null) {

                    // A bounds update with padding 0 throws IllegalStateException if the map has
                    // not been laid out yet; safeUpdateCamera then replays it after layout.
                    safeUpdateCamera(CameraUpdateFactory.newLatLngBounds(viewPort, 0), false);
                } else {
                    safeUpdateCamera(CameraUpdateFactory.newLatLngZoom(mOriginPoint.getLatLng(true), DEFAULT_ZOOM_LEVEL), false);
                }
            } else {
                mMovingMapToPlace = true;
                // After a reverse geocode, the map centres on the exact coordinate that was sent
                // for geocoding.
                if (!setViaLatLng) {
                    safeUpdateCamera(CameraUpdateFactory.newLatLngZoom(mOriginPoint.getLatLng(true), DEFAULT_ZOOM_LEVEL), false);
                } else {
                    safeUpdateCamera(CameraUpdateFactory.newLatLngZoom(setLatLng, DEFAULT_ZOOM_LEVEL), false);
                }
            }
        }

        if (!mOriginPoint.isEmpty() && !mDestinationPoint.isEmpty()) {
            mForward.setVisibility(View.VISIBLE);
            if (bothSet)
                openTripScreenActivity();
        } else {
            // INVISIBLE keeps the button's layout space, so the bars do not shift when it appears.
            mForward.setVisibility(View.INVISIBLE);
            updatePlacesText();
        }

        // Cleared here, so only the checkIfBothSet that directly follows a geocode uses setLatLng.
        setViaLatLng = false;
    }

    private void updatePlacesText() {
        mPickupSearch.setText(mOriginPoint.getDisplayText());
        mDestinationSearch.setText(mDestinationPoint.getDisplayText());
    }

    /**
     * -- Activity Lifecycle
     */

    @Override protected void onStart() {
        super.onStart();
    }

    /**
     * MapView needs every lifecycle call forwarded. mBannerClick is reset so a banner tapped
     * before leaving can be tapped again.
     */
    @Override protected void onResume() {
        super.onResume();
        mBannerClick = false;
        mMapView.onResume();
        mHeaderWidget.updateMenuItems();
        getNotificationCount();
    }

    @Override protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override protected void onStop() {
        super.onStop();
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        // The map view is null-checked here, unlike in the other lifecycle calls.
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        mHeaderWidget.onDestroy();
        mAnalyticsProvider.endLogOpenScreen();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Empties both points, then refreshes the bars and recalculates the camera and forward button
     * from the emptied state.
     */
    private void clearSelection() {
        mOriginPoint.clear();
        mDestinationPoint.clear();
        updatePlacesText();
        checkIfBothSet();
    }

    private void hideLoading() {
        mLoading.setVisibility(View.GONE);
    }

    /**
     * Any resource id of 0 or less falls back to the default transit-data message; for example,
     * showLoading(0) shows loading_transit_data.
     */
    private void showLoading(@StringRes int messageRes) {
        if (messageRes > 0) {
            mLoadingMessage.setText(messageRes);
        } else {
            mLoadingMessage.setText(R.string.loading_transit_data);
        }

        mLoading.setVisibility(View.VISIBLE);
    }

    /**
     * For any status other than SUCCESS it shows the Play services error dialog, with request code
     * 0, before returning false.
     */
    private boolean isGooglePlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
            return false;
        }
    }

    /**
     * The settings result either lets the next fix recentre the map again or stores that the user
     * should not be asked again. A search result is used only when its result code equals its
     * request code, so a back press, which returns RESULT_CANCELED, changes nothing.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {

                    case Activity.RESULT_OK:
                        // All required changes were successfully made
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        mUserInteracted = false;
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        mPreferencesStorage.setAskUserLocation(false);
                        break;
                }
                break;

            //Public transport places selection
            case Intents.PICKUP_RESULT:
                if (resultCode == Intents.PICKUP_RESULT) {
                    mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.MAP_SELECT_ORIGIN);
                    // Choosing the destination first gives destinationSet true and bothSet false.
                    // A later pickup finds destinationSet already true and sets bothSet, so its
                    // checkIfBothSet opens the trip screen. Panning the map also sets pickupSet,
                    // so a destination chosen after a pan does the same.
                    pickupSet = true;
                    displayDest = true;
                    if (destinationSet)
                        bothSet = true;

                    // The flags are set before the extraction, because extraction ends in
                    // checkIfBothSet, which reads bothSet.
                    extractLocationInfo(data, true);
                }
                break;
            case Intents.DESTINATION_RESULT:
                if (resultCode == Intents.DESTINATION_RESULT) {
                    mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.MAP_SELECT_DESTINATION);
                    destinationSet = true;
                    if (pickupSet)
                        bothSet = true;

                    extractLocationInfo(data, false);
                }
                break;
        }
    }

    @Override public void onBackPressed() {
        // The header widget gets the back press first, and the activity finishes only when the
        // widget does not consume it.
        if (!mHeaderWidget.onBackPressed()) {
            finish();
        }
    }

    /**
     * Uses the first non-null result in this order: place, address, display text with an optional
     * coordinate, then a bare coordinate that must first be reverse-geocoded. With none of them,
     * nothing changes.
     */
    private void extractLocationInfo(Intent data, boolean isPickup) {
        final PlaceParcelable place = data.getParcelableExtra(KEY_PLACE);
        final Address address = data.getParcelableExtra(KEY_ADDRESS);
        final LatLng coord = data.getParcelableExtra("lat_lng");
        final String displayText = data.getStringExtra("display_text");

        if (place != null) {
            setPlace(place, isPickup);
        } else if (address != null) {
            setAddress(address, isPickup);
        } else if (displayText != null) {
            setDisplayText(displayText, coord, isPickup);
        } else if (coord != null) {

            getGeocodedAddress(coord, isPickup);
        }
    }

    /**
     * Asks for fine location with code 1234, which onRequestPermissionsResult matches. If the
     * request throws, the app's own permission screen opens instead.
     */
    private void showPermissionAlert() {
        try {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1234);
        } catch (Exception e) {
            Intents.openPermissionActivity(this);
        }
    }

    /**
     * Storage results start the log upload only when granted, and codes other than 1234 are
     * ignored. For location, an empty result array, as from an interrupted request, counts as a
     * denial and opens the permission screen.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == Intents.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                uploadTripWithPermission();
            }
            return;
        } else if (requestCode != 1234) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // displayOnMap checks the permission again and then sets up the map.
            displayOnMap();
        } else {
            Intents.openPermissionActivity(this);
        }
    }

    @Override public void getLastLocation(LatLng location) {
        this.mLatLng = location;
    }

    @Override public void onNewCurrentLatLng(LatLng location) {
    }

    /**
     * Every fix is stored for the current-location button, but the camera follows only until the
     * user has touched the map, and only for the first fix, through mDontTrack. A null fix shows
     * an error toast.
     */
    @Override public void onNewCurrentLocation(Location location) {
        mLastLocation = location;
        if (mUserInteracted)
            return;

        if (mLastLocation == null) {
            ToastFactory.showErrorToast(mApp, R.string.unable_to_obtain_location);
        } else {
            final LatLng coord = new LatLng(location.getLatitude(), location.getLongitude());
            final int minimumDimension = Math.min(mMapView.getWidth(), mMapView.getHeight());
            final int ZOOM_MAX = 15;

            float accuracy = location.getAccuracy();

            // Picks a zoom at which the fix's accuracy diameter, 2 × accuracy metres, spans the
            // map's shorter side, capped at 15. With accuracy 20000 m and a 1000 px side: 40 m/px,
            // then 256 × 40 = 10240, then log2(40075004 / 10240) ≈ 11.93, plus 1 gives about 12.9.
            // Small accuracies exceed 15 and are capped, and accuracy 0 gives infinity, which is
            // also capped to 15.
            double metersPerPixel = accuracy * 2 / minimumDimension;
            double latitudeFactor = 256 * metersPerPixel;
            double equatorLength = 40075004;
            double zipPortZoom = Math.min((Math.log(equatorLength / latitudeFactor) / Math.log(2) + 1), ZOOM_MAX);

            if (!mDontTrack) {
                displayDest = false;
                safeUpdateCamera(CameraUpdateFactory.newLatLngZoom(coord, (float) zipPortZoom), false);
                mDontTrack = true;
            }
        }
    }

    private void getGeocodedAddress(LatLng coord, boolean isPickup) {
        // Remembers the coordinate so the checkIfBothSet that follows the result centres on it.
        setViaLatLng = true;
        setLatLng = coord;
        // The geocode runs on a new thread and its result is delivered on the main thread. Success
        // fills the point through setAddress. Failure still stores the bare coordinate through
        // setLatLng, with the go-to-pin hint as its text.
        Subscription geoCodeSubscription = GeoUtils.reverseGeocode(this, coord).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())

                .doOnSubscribe(() -> {

                }).subscribe(new NetworkSubscriber<Address>(this, false) {
                    @Override public void onError(Throwable e) {
                        super.onError(e);

                        setLatLng(coord, isPickup);
                    }

                    @Override public void onNext(Address address) {
                        setAddress(address, isPickup);
                    }

                    @Override public void onCompleted() {
                    }
                });

        subscribe(geoCodeSubscription);
        // The offline toast is shown right away, next to the pending request, whose failure then
        // goes to onError.
        if (!NetworkUtils.isConnected(this))
            ToastFactory.showErrorToast(this, R.string.no_internet_connection);
    }

    /**
     * Wraps the place and shows "name, address" in the chosen bar before updating the map and the
     * forward button.
     */
    private void setPlace(Place place, boolean isPickup) {
        PlaceParcelable mplace = new PlaceParcelable(place);
        String displayText = mplace.getName() + ", " + mplace.getAddress().toString();

        if (isPickup) {
            mOriginPoint.setPlace(mplace);
            setTextInPickupBar(displayText);
        } else {
            mDestinationPoint.setPlace(mplace);
            setTextInDestinationBar(displayText);
        }

        checkIfBothSet();
    }

    /**
     * Used when the search screen returned ready-made text; the coordinate may be null, and it is
     * stored as given.
     */
    private void setDisplayText(@NonNull String displayText, LatLng coord, boolean isPickup) {
        if (isPickup) {
            mOriginPoint.setLatLng(coord);
            mOriginPoint.setDisplayText(displayText);
            setTextInPickupBar(displayText);
        } else {
            mDestinationPoint.setLatLng(coord);
            mDestinationPoint.setDisplayText(displayText);
            setTextInDestinationBar(displayText);
        }

        checkIfBothSet();
    }

    private void setAddress(@NonNull Address address, boolean isPickup) {
        String addressLine1 = address.getAddressLine(0);
        String addressLine2 = "";
        String displayText = addressLine1;
        if (address.getMaxAddressLineIndex() >= 1) {
            addressLine2 = address.getAddressLine(1);
            displayText = addressLine1 + ", " + addressLine2;
        }

        if (isPickup) {
            mOriginPoint.setAddress(address);
            setTextInPickupBar(displayText);

        } else {
            mDestinationPoint.setAddress(address);
            setTextInDestinationBar(displayText);
        }

        checkIfBothSet();
    }

    /**
     * Used when reverse geocoding fails; the bar keeps the go-to-pin hint because no address text
     * exists.
     */
    private void setLatLng(@NonNull LatLng coord, boolean isPickup) {
        if (isPickup) {
            mOriginPoint.setLatLng(coord);
            setTextInPickupBar(R.string.go_to_pin);
        } else {
            mDestinationPoint.setLatLng(coord);
            setTextInDestinationBar(R.string.go_to_pin);
        }
        checkIfBothSet();
    }

    private void setTextInPickupBar(@NonNull String message) {
        mPickupSearch.setText(message);

    }

    private void setTextInDestinationBar(@NonNull String message) {
        mDestinationSearch.setText(message);
    }

    private void setTextInPickupBar(@StringRes int message) {
        mPickupSearch.setText(message);
    }

    private void setTextInDestinationBar(@StringRes int message) {
        mDestinationSearch.setText(message);
    }

    /**
     * Before the map is ready, an update is dropped rather than queued. If the map rejects an
     * update with IllegalStateException, it is kept in mPendingCameraUpdate and replayed once on
     * the next global layout.
     */
    private void safeUpdateCamera(@NonNull CameraUpdate cameraUpdate, boolean immediate) {
        if (mMap == null) {
            return;
        }

        try {
            updateCamera(cameraUpdate, immediate);
        } catch (IllegalStateException e) {
            e.printStackTrace();

            mPendingCameraUpdate = new Pair<>(cameraUpdate, immediate);

            // Each failure adds its own listener, but all of them share the one pending field. The
            // first listener to run replays the latest update and clears the field, so the others
            // find nothing to do.
            if (mMapView.getViewTreeObserver().isAlive()) {
                mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NewApi") // We check which build version we are using.
                    @Override
                    public void onGlobalLayout() {
                        // The pre-API-16 removal method has a different name. Removing the
                        // listener first makes it run only once.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        if (mPendingCameraUpdate != null) {
                            try {
                                updateCamera(mPendingCameraUpdate.getFirst(), mPendingCameraUpdate.getSecond());
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                            mPendingCameraUpdate = null;
                        }
                    }
                });
            }
        }
    }

    /**
     * immediate jumps the camera with moveCamera; otherwise animateCamera moves it smoothly. Both
     * can throw IllegalStateException, which callers handle.
     */
    private void updateCamera(@NonNull CameraUpdate cameraUpdate, boolean immediate) throws IllegalStateException {
        if (immediate) {
            mMap.moveCamera(cameraUpdate);
        } else {
            mMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Hides the spinner, keeps the map, installs the stored location source and then runs the same
     * permission gate as displayOnMap before showing the map.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        super.onMapReady(googleMap);
        mLoadingMap.setVisibility(View.GONE);
        mMap = googleMap;

        mMap.setLocationSource(mLocationSource);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showPermissionAlert();
        } else {
            displayOnMap();
        }
    }

    /**
     * Reports a message status such as "read" or "clicked"; the response and any error are only
     * logged.
     */
    private void sendInappMessageStatus(String trailId, String notificationStatus) {
        Log.d("read in app", " pre");
        Log.d("read in app 1 id ", " x " + trailId);
        mApi.getCustomerApi()
                .sendInappMessageRead(new InappMessageRead(trailId, notificationStatus))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<InappMessageRead.Response>() {
                    @Override public void onError(Throwable e) {
                        Log.e("read in app response", " " + e);
                    }

                    @Override public void onNext(InappMessageRead.Response response) {
                        Log.d("read in app response", " " + response);
                    }

                    @Override public void onCompleted() {
                    }
                });
        Log.d("read in app trailId ", "xx " + trailId);
        Log.d("read in app", " post");
    }

    /**
     * Only the first message in the list is shown. This onError replaces NetworkSubscriber's and
     * does not call it, so failures pass silently.
     */
    private void getInappMessage() {
        mApi.getCustomerApi()
                .getInAppMessages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkSubscriber<List<InAppMessage>>(this, true) {
                    @Override public void onNext(List<InAppMessage> inAppMessages) {
                        Log.d(TAG, "InAppNotification from server" + (inAppMessages == null ? 0 : inAppMessages.size()));
                        if (inAppMessages != null && inAppMessages.size() > 0) {
                            InAppMessage message = inAppMessages.get(0);
                            showNotification(message);
                        }
                    }

                    @Override public void onCompleted() {
                    }

                    @Override public void onError(Throwable e) {

                    }
                });
    }

    /**
     * Shows the first banner returned; failures are ignored in the same way as for in-app
     * messages.
     */
    private void getBannerMessage() {
        mApi.getCustomerApi()
                .getBannerMessages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkSubscriber<List<InAppMessage>>(this, true) {
                    @Override public void onNext(List<InAppMessage> bannerMessages) {
                        if (bannerMessages != null && bannerMessages.size() > 0) {
                            InAppMessage message = bannerMessages.get(0);
                            showBannerMessage(message);
                        }
                    }

                    @Override public void onCompleted() {
                    }

                    @Override public void onError(Throwable e) {

                    }
                });
    }

    /**
     * Get notification count to show whether hamburger shows dot or not
     */
    private void getNotificationCount() {
        mApi.getCustomerApi()
                .getUnreadNotificationsCount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NotificationUnread>() {
                    @Override public void onError(Throwable e) {
                        Log.e(TAG, " " + e);
                    }

                    @Override public void onNext(NotificationUnread notificationUnread) {
                        Log.d(TAG, " response " + notificationUnread);

                        int notificationCount = notificationUnread.getCount();
                        EventBus.getDefault().post(new MenuUtility.OnNotificationUpdateEvent(notificationCount));
                        if (mHeaderWidget != null) {
                            if (notificationCount > 0) {
                                mHeaderWidget.setHamberger(true);
                            } else {
                                mHeaderWidget.setHamberger(false);
                            }
                        }
                    }

                    @Override public void onCompleted() {
                    }
                });
    }

    /**
     * Sends a banner status such as "read" or "clicked"; the response and errors are ignored.
     */
    private void sendBannerMessageStatus(String trailId, String notificationStatus) {
        mApi.getCustomerApi()
                .acknowledgeBannerMessage(new BannerMessageAcknowledgement(trailId, notificationStatus))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BannerMessageAcknowledgement.Response>() {
                    @Override public void onCompleted() {

                    }

                    @Override public void onError(Throwable e) {

                    }

                    @Override public void onNext(BannerMessageAcknowledgement.Response response) {
                    }
                });
    }

    /**
     * From API 23, storage permission is checked at runtime. Without it a request is made, and its
     * answer reaches onRequestPermissionsResult, which starts the upload. On older versions the
     * upload starts directly.
     */
    public void sendOldTripLogFileToServer(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                uploadTripWithPermission();
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                        Intents.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        } else {
            uploadTripWithPermission();
        }
    }

    /**
     * Hands the shared HTTP handler and a new LogFileManager to its own upload method.
     */
    public void uploadTripWithPermission() {
        LogFileManager oldLogFileUpload = new LogFileManager();
        oldLogFileUpload.uploadOldLogFiles(this, oldLogFileUpload, mHttpHandler);
        Log.d(TAG, "file is uploading");
    }
}
