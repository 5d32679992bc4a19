/*
 * Shows a trip-tracking screen for a placed order, or a confirmation screen for a bus booking that
 * has not been placed yet, over a map with a sliding bottom panel. onCreate and onNewIntent both
 * run createActivity, which may refresh the order from the server before calling startFragments;
 * that reads the booking bundle and calls loadFragments to pick the flow. In the confirmation flow
 * a locally built order feeds TrackingFragment next to TripConfiramationFragment. In the tracking
 * flow the callback that OrderFragment fires on order load creates or updates TrackingFragment.
 * The order, the fragment references and panelSlideListenerDelegate are shared state that these
 * paths swap as the screen changes. Cancellation comes back through onActivityResult into
 * cancelOrder, which updates storage, alarms and analytics after the server accepts it.
 */
package com.calnovo.customer.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.uxcam.UXCam;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.fragments.FeedbackFragment;
import com.calnovo.customer.fragments.OrderFragment;
import com.calnovo.customer.fragments.TrackingFragment;
import com.calnovo.customer.fragments.TripConfiramationFragment;
import com.calnovo.customer.models.Autobus;
import com.calnovo.customer.models.NotificationDelivery;
import com.calnovo.customer.models.ValuePack;
import com.calnovo.customer.services.AlarmService;
import com.calnovo.customer.services.NotificationService;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.customer.utils.PixelUtils;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.PanelSlideListenerDelegate;
import com.calnovo.customer.widgets.ShareWidget;
import com.calnovo.entity.Driver;
import com.calnovo.entity.MapCoordinates;
import com.calnovo.entity.Order;
import com.calnovo.entity.Place;
import com.calnovo.entity.Stop;
import com.calnovo.entity.Trip;
import com.calnovo.http.HttpHandler;
import com.calnovo.utils.GeoUtils;
import com.calnovo.utils.TimeUtils;
import com.calnovo.widget.ToastFactory;

import io.fabric.sdk.android.Fabric;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import rx.android.schedulers.AndroidSchedulers;
import rx.observers.SafeSubscriber;
import rx.schedulers.Schedulers;

/**
 * The layout is inflated and the annotated views are bound by injection. The SlidingPanelCallback
 * methods let hosted fragments open, close, lock and unlock the bottom panel.
 */
@ContentView(R.layout.activity_tracking_trip)
public class TrackingTripActivity extends BaseCustomerMapActivity implements SlidingPanelCallback, View.OnClickListener {

    /**
     * loadFragments uses these tags to find existing fragments when the activity is recreated, so
     * they must match the tags used in the transactions.
     */
    private static final String ORDER_FRAGMENT_TAG = "order_fragment";
    private static final String TRACKING_FRAGMENT_TAG = "tracking_fragment_tag";

    @InjectView(R.id.sliding_layout)
    private SlidingUpPanelLayout slidingUpPanelLayout;

    @InjectView(R.id.header)
    private HeaderWidget mHeaderWidget;

    @InjectView(R.id.rl_loading)
    private RelativeLayout mLoading;

    @InjectView(R.id.tv_loading_message)
    private TextView mLoadingMessage;

    /**
     * Kept so that createActivity can pass it to loadFragments later, possibly after a network
     * response. onNewIntent reuses the bundle from onCreate.
     */
    private Bundle mSavedInstanceState;

    @InjectView(R.id.share_widget)
    private ShareWidget shareWidget;

    @InjectView(R.id.order_fragment)
    private FrameLayout orderContainer;

    @InjectView(R.id.security_header)
    private LinearLayout securityHeader;

    @InjectView(R.id.share_view)
    private LinearLayout shareView;

    @InjectView(R.id.sos_view)
    private LinearLayout sosView;

    /**
     * Each of these stays null until its loader runs, which is why every method that uses them
     * checks for null first, except onMapLoadComplete and onOrderConfirmation.
     */
    private OrderFragment orderFragment;
    private TrackingFragment trackingFragment;
    private TripConfiramationFragment tripConfiramationFragment;

    /**
     * This class never assigns it, so it stays 0 unless set from outside. closePanel,
     * updatePanelHeight and the map sizing methods read it as the collapsed panel height in
     * pixels.
     */
    public int collapsedViewHeight;
    private int orderCancellationFee;
    /**
     * Marks the order that createDummyOrderForTrackingFragment builds. createActivity skips the
     * server refresh for an order carrying this id.
     */
    public static final int DUMMY_ORDER_ID = 111111111;
    private static final String TAG = "TrackingTripActivity";
    private Order order;
    private String source;

    /**
     * Fans panel slide events out to each registered fragment listener. The loaders add and remove
     * listeners as fragments are replaced, so each fragment is registered at most once.
     */
    private PanelSlideListenerDelegate panelSlideListenerDelegate = new PanelSlideListenerDelegate();

    @Inject
    private Api api;

    @Inject
    private DatabaseHelper dbHelper;

    @Inject
    private DatabaseHelper databaseHelper;

    @Inject
    private PreferencesStorage preferencesStorage;

    @Inject
    private Analytics analytics;

    @Inject
    private HttpHandler httpHandler;

    @Inject
    private LoginPreferences loginPreferences;

    @Inject
    private AnalyticsProvider analyticsProvider;
    /**
     * These four fields come from the booking_details bundle in startFragments.
     * createDummyOrderForTrackingFragment and getBookingAttributes need them to be non-null.
     */
    private Autobus autobus;

    private ValuePack valuePack;
    private long existingOrderId;
    private Stop selectedPickup;


    private Stop selectedDestination;

    private static final String BUS_BOOKING_FRAGMENT_TAG = "bus_booking_fragment_tag";



    /**
     * Only changed and read through its accessor pair near the end of the class.
     */
    private boolean orderPlacedSuccessfully = false;

    /**
     * Set from the intent in onCreate, then reset and re-read from the bundle in startFragments,
     * and cleared by loadOrderFragment. It decides the map padding and the screen name sent in
     * onStart.
     */
    private boolean isForOrderConfirmation;
    private Bundle bookingDetailsBundle;

    /**
     * Pixel height of the default display, filled in startFragments before any fragment loads.
     * Half of it is the bottom map padding when the confirmation panel is expanded.
     */
    private int heightScreen = 0;

    /**
     * Runs the whole setup again for the new intent, which is how a second notification or booking
     * reaches an already open screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); //must store the new intent, otherwise getIntent() will return the old one
        createActivity();

    }

    /**
     * A second injected preferences object, read only by getOrderAttributes for the wallet split
     * amounts.
     */
    @Inject
    private PreferencesStorage mPreferencesStorage = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any session recording still running is stopped and uploaded before this screen builds.
        if(UXCam.isRecording()){
            UXCam.stopApplicationAndUploadData();
        }
        mSavedInstanceState = savedInstanceState;
        // The flag is read only when booking details are present. startFragments later replaces it
        // with the value inside the bundle.
        if (getIntent().hasExtra("booking_details")) {
            isForOrderConfirmation = getIntent().getBooleanExtra("is_for_booking_confirmation", false);
        }
        createActivity();

    }
    /**
     * Runs on each creation and each new intent. It binds views, clears the notification,
     * acknowledges it, then either refreshes the order from the server or goes straight to
     * startFragments.
     */
    private  void createActivity(){
        // A permission request goes out only when both fine and coarse location are denied. Setup
        // continues either way, and the answer arrives in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showPermissionAlert();
        }
            // Map initialisation errors are swallowed so the rest of the screen still builds.
            try {
                MapsInitializer.initialize(getApplicationContext());
            } catch (Exception ex) {
            }
        // Each lookup fills a view only when injection left the field null, so later code can
        // assume the views exist.
        if (mHeaderWidget == null)
            mHeaderWidget = (HeaderWidget) findViewById(R.id.header);

        if (slidingUpPanelLayout == null)
            slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        if (shareWidget == null)
            shareWidget = (ShareWidget) findViewById(R.id.share_widget);


        if (securityHeader == null)
            securityHeader = (LinearLayout) findViewById(R.id.security_header);

        if (shareView == null)
            shareView = (LinearLayout) findViewById(R.id.share_view);

        if (sosView == null)
            sosView = (LinearLayout) findViewById(R.id.sos_view);

        if (orderContainer == null)
            orderContainer = (FrameLayout) findViewById(R.id.order_fragment);

        if (mLoading == null)
            mLoading = (RelativeLayout) findViewById(R.id.rl_loading);

        if (mLoadingMessage == null)
            mLoadingMessage = (TextView) findViewById(R.id.tv_loading_message);

        if (analyticsProvider != null) {
            analyticsProvider.logOpenScreenEvent("Tracking Trip");
        }
        final Intent intent = getIntent();
        if (intent.hasExtra("is_from_notification"))
            isFromNotification = intent.getBooleanExtra("is_from_notification", false);

        // Removes the notification posted with id 0, which is the id this screen expects the
        // tracking notification to use.
        if (isFromNotification) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(0);
        }

        if (intent.hasExtra("source"))
            source = intent.getStringExtra("source");

        // Tells the server the notification was clicked. The call runs on its own and does not
        // hold up fragment loading.
        if (intent != null && intent.hasExtra("trail_id")) {
            acknowledgeNotification(intent.getStringExtra("trail_id"));
        }

        if (intent.hasExtra("order")) {
            order = intent.getParcelableExtra("order");

            // A real order is refreshed from the server. The dummy id, a missing order or a
            // missing extra all go straight to startFragments with the parcelled data.
            if (order != null && order.getOrderId() != DUMMY_ORDER_ID) {
                subscribe(api.getOrdersApi()
                        .getOrder(order.getOrderId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(() -> showProgressBar(R.string.updating_order_details))
                        .subscribe(new SafeSubscriber<>(new NetworkSubscriber<Order>(this) {
                            // SafeSubscriber delivers at most one terminal event, so exactly one
                            // of onCompleted or onError reaches startFragments.
                            @Override
                            public void onCompleted() {
                                super.onCompleted();
                                hideProgressBar();
                                startFragments(intent);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // The loading overlay is hidden on failure too, or it would stay
                                // over the screen.
                                super.onError(e);
                                hideProgressBar();
                                // if failed to get fresh
                                // order details, use the locally stored ones
                                startFragments(intent);
                            }

                            @Override
                            public void onNext(Order order) {
                                // This parameter shadows the field. The fresh copy is written only
                                // to the database, and the fragments start from the parcelled
                                // order held in the field.
                                super.onNext(order);

                                if (order != null) {
                                    databaseHelper.insert(order);
                                    // A finished, canceled or elapsed order closes the screen.
                                    // onCompleted still calls startFragments afterwards, and the
                                    // isFinishing checks in the loaders then skip the fragment
                                    // transactions.
                                    if (order.getOrderStatus() == Order.Status.Finished ||
                                            order.getOrderStatus() == Order.Status.Canceled ||
                                            order.getOrderStatus() == Order.Status.Elapsed) {
                                        SharedPreferences sp = CalnovoApp.getInstance().getSharedPreferences("calnovo", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putLong("last_finished_order_id", order.getOrderId());
                                        // commit writes synchronously, so the stored id is on disk
                                        // before the activity finishes.
                                        editor.commit();

                                        preferencesStorage.clearPendingOrder(order.getOrderId());
                                        ToastFactory.showInfoToast(TrackingTripActivity.this, R.string.order_already_finished);
                                        finish();
                                    }
                                }


                            }

                        })));
            } else
                startFragments(intent);
        } else
            startFragments(intent);
    }

    /**
     * Both overlay helpers need mLoading and mLoadingMessage to be bound, which createActivity
     * ensures before any call.
     */
    private void hideProgressBar() {
        mLoading.setVisibility(View.GONE);
    }

    private void showProgressBar(int messageResId) {
        mLoadingMessage.setText(messageResId);
        mLoading.setVisibility(View.VISIBLE);
    }

    /**
     * In confirmation mode the header gets only a title. In tracking mode the header buttons open
     * the contract and toggle the safety header, and click listeners are attached to the safety
     * views for onClick.
     */
    private void initilizeHeaderAndShareWidget(boolean isForConfirm) {
        if (isForConfirm) {
            mHeaderWidget.initialize(this, "single_mode", true, getResources().getString(R.string.title_trip_confirmation));
            shareWidget.initialize(this, getString(R.string.share_ride_via_text), true, getString(R.string.share_ride_text), getString(R.string.share_ride_detail_text), R.drawable.ride_details_share, true, analyticsProvider );

        } else {
            // The title switches on the raw status string "started". Any other status, or a null
            // order, gets the tracking title.
            if (order != null && order.getStatus().equals("started")) {
                mHeaderWidget.initialize(this, "single_mode", true, getResources().getString(R.string.en_route_title), view -> triggerFragmentToOpenContract(), view -> shareRideOptionDisplay(), false);
            } else {
                mHeaderWidget.initialize(this, "single_mode", true, getResources().getString(R.string.track_title), view -> triggerFragmentToOpenContract(), view -> shareRideOptionDisplay(), false);
            }
            shareWidget.initialize(this, getString(R.string.share_ride_via_text), true, getString(R.string.share_ride_text), getString(R.string.share_ride_detail_text), R.drawable.ride_details_share, true, analyticsProvider);

            securityHeader.setOnClickListener(this);
            shareView.setOnClickListener(this);
            sosView.setOnClickListener(this);
        }
    }

    /**
     * Builds the event attributes for the order: ids, stop names and wallet split. ETA fields
     * appear only when the tracking fragment exists and returns non-null values. The order must
     * have both pickup and destination stops.
     */
    public Map<String, Object> getOrderAttributes(final Order order) {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("order_id", String.valueOf(order.getOrderId()));
        options.put("order_status", order.getOrderStatus().getStatus());
        options.put("pick_up_stop", order.getPickupStop().getName());
        options.put("drop_stop", order.getDestinationStop().getName());
        options.put("real_money", mPreferencesStorage.getSplitWalletAmount(true));
        options.put("credits", mPreferencesStorage.getSplitWalletAmount(false));
        if (trackingFragment != null) {
            if (trackingFragment.getETAForWebenage() != null) {
                options.put("eta_time", trackingFragment.getETAForWebenage());
            }

            if (trackingFragment.getETaMessageWebengage() != null) {
                options.put("eta_message", trackingFragment.getETaMessageWebengage());
            }
        }
        return options;
    }

    /**
     * Builds the event attributes for a booking that has not been placed. It needs selectedPickup
     * and selectedDestination from the booking bundle.
     */
    public Map<String, Object> getBookingAttributes(final Autobus autobus) {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("pick_up_stop", selectedPickup.getName());
        options.put("drop_stop", selectedDestination.getName());
        // The operating date and a departure text such as "08:15 AM" are joined with a space to
        // match "yyyy-MM-dd hh:mm a". The pickup time is left out when parsing yields null.
        Date date = MyWebengage.getDate(autobus.getOperatingDate() + " " + autobus.getDepartureTimeText(), "yyyy-MM-dd hh:mm a");
        if (date != null) {
            options.put("pick_up_time", date);
        }

        options.put("vehicle", autobus.getDisplayCategoryName());

        options.put("trip_id", autobus.getId());
        options.put("route_code", autobus.getRouteCode());
        if (trackingFragment != null) {
            if (trackingFragment.getETAForWebenage() != null) {
                options.put("eta_time", trackingFragment.getETAForWebenage());
            }

            if (trackingFragment.getETaMessageWebengage() != null) {
                options.put("eta_message", trackingFragment.getETaMessageWebengage());
            }

            // The launch source is added only together with the tracking fragment fields.
            options.put("source", source);
        }
        return options;

    }

    /**
     * Toggles the safety header. Opening it logs SAFETY_VIEW only when the stored time is earlier
     * than the current init server time, then stores that time, so repeated opens within the same
     * init time log once.
     */
    private void shareRideOptionDisplay() {
        if (securityHeader.getVisibility() == View.VISIBLE) {
            securityHeader.setVisibility(View.GONE);
        } else {
            if (preferencesStorage.getSafetyViewSplashTime() < TimeUtils.getInitServerTime()) {
                analyticsProvider.logEventWithCustomerId(Analytics.Event.SAFETY_VIEW);
                preferencesStorage.setSafetyViewSplashTime(TimeUtils.getInitServerTime());
            }
            securityHeader.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Clicks count only while the safety header is visible. Any click that reaches here, including
     * one on the header itself, hides it afterwards.
     */
    @Override
    public void onClick(View view) {
        if (securityHeader.getVisibility() == View.VISIBLE) {
            if (view == shareView) {
                analyticsProvider.logEventWithCustomerId(Analytics.Event.SAFETY_SHARE);
                Intents.openRideShareActivity(this, order);
            } else if (view == sosView) {
                analyticsProvider.logEventWithCustomerId(Analytics.Event.SOS_CLICK);
                // Opens the generic popup with both buttons to confirm an SOS. The "sos_message"
                // open_class tells the popup what to do on confirm.
                Intent intent = new Intent(this, GenericPopup.class);
                intent.putExtra("popup_resource", R.layout.new_popup_dialog);
                intent.putExtra("btn_yes", true);
                intent.putExtra("btn_no", true);
                intent.putExtra("yes_btn_txt", getString(R.string.sos_confirm_label));
                intent.putExtra("yes_no_txt", getString(R.string.sos_cancel_label));
                intent.putExtra("title", getString(R.string.sos_title));
                intent.putExtra("mess", getString(R.string.sos_message));
                intent.putExtra("image", false);
                intent.putExtra("open_class", "sos_message");
                startActivity(intent);
            }

            securityHeader.setVisibility(View.GONE);
        }

    }

    /**
     * Repeats the notification clearing from createActivity so that it also happens whenever the
     * screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if (intent.hasExtra("is_from_notification"))
            isFromNotification = intent.getBooleanExtra("is_from_notification", false);
        if (isFromNotification) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(0);
        }
    }

    private boolean isFromNotification = false;
    private boolean isFromBooking = false;


    /**
     * Resets the confirmation flag and existingOrderId before reading the bundle, so an intent
     * without booking details falls back to tracking mode. Missing keys read as false and 0.
     */
    private void startFragments(final Intent intent) {
        if (intent.hasExtra("is_from_booking"))
            isFromBooking = intent.getBooleanExtra("is_from_booking", false);
        // The screen stays on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isForOrderConfirmation = false;
        existingOrderId = 0;
        if (intent.hasExtra("booking_details")) {
            bookingDetailsBundle = intent.getBundleExtra("booking_details");
            autobus = (Autobus) bookingDetailsBundle.getParcelable("bus_details");
            valuePack = bookingDetailsBundle.getParcelable("membership_status");
            selectedPickup = bookingDetailsBundle.getParcelable("pickup");
            selectedDestination = bookingDetailsBundle.getParcelable("destination");
            isForOrderConfirmation = bookingDetailsBundle.getBoolean("is_for_booking_confirmation");
            existingOrderId = bookingDetailsBundle.getLong("order_id");

        }
        initilizeHeaderAndShareWidget(isForOrderConfirmation);
        // Measured before loadFragments because the confirmation path calls collapseMapView, which
        // uses heightScreen.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        heightScreen = outMetrics.heightPixels;

        loadFragments(mSavedInstanceState);
    }

    public SlidingUpPanelLayout.PanelState getSlidingPanelState() {
        return slidingUpPanelLayout.getPanelState();
    }

    /**
     * Detaches the order callback, the delegate listeners and the panel listener so that none of
     * them still points at this activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (orderFragment != null)
            orderFragment.setOnOrderLoaded(null);

        analyticsProvider.endLogOpenScreen();

        panelSlideListenerDelegate.removeAllListeners();

        slidingUpPanelLayout.setPanelSlideListener(null);
        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Instance state is intentionally not saved; all fragment
        // transactions use commitAllowingStateLoss()
    }

    public ShareWidget getShareWidget() {
        return shareWidget;
    }

    @Override
    public void openPanel() {
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * The height is set before collapsing so the collapsed panel uses collapsedViewHeight rather
     * than a height left over from before.
     */
    @Override
    public void closePanel() {
        slidingUpPanelLayout.setPanelHeight(collapsedViewHeight);
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override
    public void disablePanel() {
        slidingUpPanelLayout.setTouchEnabled(false);
    }

    @Override
    public void enablePanel() {
        slidingUpPanelLayout.setTouchEnabled(true);
    }

    /**
     * A fresh start picks the confirmation or order flow. On recreation the tagged fragments are
     * looked up, and the order fragment is rebuilt only when either one is missing and an order is
     * known; otherwise only an error is logged.
     */
    private void loadFragments(Bundle savedInstanceState) {

        if (savedInstanceState == null) {
            if (isForOrderConfirmation) {
                loadBookingConfirmatonFragment();
            } else {
                loadOrderFragment();
            }
        } else {
            orderFragment = (OrderFragment) getSupportFragmentManager().findFragmentByTag(ORDER_FRAGMENT_TAG);
            trackingFragment = (TrackingFragment) getSupportFragmentManager().findFragmentByTag(TRACKING_FRAGMENT_TAG);
            if (orderFragment == null || trackingFragment == null) {
                if (order != null) {
                    loadOrderFragment();
                } else {
                    Log.e(TAG, "Not loading fragments due to lack of data");
                    Fabric.getLogger().e(TAG, "Not loading fragments due to lack of data");
                }
            }
        }
    }


    /**
     * Builds an order that TrackingFragment can show before the booking exists. It carries the
     * bus's trip, cab and status, the two selected stops as start and end places, and
     * DUMMY_ORDER_ID.
     */
    private Order createDummyOrderForTrackingFragment() {
        Order dummyOrder = new Order();
        Driver orderDriver = new Driver();
        Trip orderTrip = new Trip();
        Place orderStartLocation = new Place();
        MapCoordinates startCoordinates = new MapCoordinates();
        // Pickup time is the start of the operating day plus the departure time in seconds. For
        // example, 30600 s adds 8 h 30 min, and dividing by 1000 stores whole epoch seconds.
        long millis = new DateTime(TimeUtils.getNowUsingDate(autobus.getOperatingDate()))
                .withTimeAtStartOfDay()
                .plus(TimeUnit.SECONDS.toMillis(autobus.getDepartureTime()))
                .getMillis();
        dummyOrder.setRequestedPickupTime(millis / 1000);
        dummyOrder.setOrderStatus(Order.Status.PendingForCreation);

        orderDriver.setPhone("9999999999");
        orderDriver.setRegistration("KA 03 BA 1234");
        orderDriver.setCabId(autobus.getCabId());
        dummyOrder.setDriver(orderDriver);
        // Both the enum status and the raw string come from the bus, so the two agree for the
        // known strings.
        orderTrip.setTripStatus(stringToStatus(autobus.getTripStatus()));
        orderTrip.setStatus(autobus.getTripStatus());


        dummyOrder.setTrip(orderTrip);
        dummyOrder.setCabTripId(autobus.getId());

        dummyOrder.setPickupStop(selectedPickup);
        startCoordinates.setLatitude(selectedPickup.getLat());
        startCoordinates.setLongitude(selectedPickup.getLng());
        startCoordinates.setAddress(selectedPickup.getName());
        orderStartLocation.setMapCoordinates(startCoordinates);
        dummyOrder.setStartLocation(orderStartLocation);

        Place orderEndLocation = new Place();
        MapCoordinates endCoordinates = new MapCoordinates();
        dummyOrder.setDestinationStop(selectedDestination);

        endCoordinates.setLatitude(selectedDestination.getLat());
        endCoordinates.setLongitude(selectedDestination.getLng());
        endCoordinates.setAddress(selectedDestination.getName());
        orderEndLocation.setMapCoordinates(endCoordinates);
        dummyOrder.setEndLocation(orderEndLocation);

        dummyOrder.setOrderId(DUMMY_ORDER_ID);
        return dummyOrder;
    }

    /**
     * Matches the status text without regard to case. The two spellings "Not Acepted" and "Not
     * Accepted" are separate keys, mapping to Elapsed and NoService. Any other text becomes
     * Delayed, and a null value throws.
     */
    private Trip.Status stringToStatus(String value) {
        Trip.Status status;
        if (value.equalsIgnoreCase("pending")) {
            status = Trip.Status.Pending;
        } else if (value.equalsIgnoreCase("accepted")) {
            status = Trip.Status.Accepted;
        } else if (value.equalsIgnoreCase("started")) {
            status = Trip.Status.Started;
        } else if (value.equalsIgnoreCase("finished")) {
            status = Trip.Status.Finished;
        } else if (value.equalsIgnoreCase("canceled")) {
            status = Trip.Status.Canceled;
        } else if (value.equalsIgnoreCase("Not Acepted")) {
            status = Trip.Status.Elapsed;
        } else if (value.equalsIgnoreCase("Not Accepted")) {
            status = Trip.Status.NoService;
        } else {
            status = Trip.Status.Delayed;
        }
        return status;
    }

    /**
     * Replaces the order field only. Unlike updateOrder, it does not rebuild the order fragment.
     */
    public void setNewOrder(Order order) {
        this.order = order;
    }

    /**
     * Acts only in confirmation mode with a ready map controller. It fits the markers between a
     * top padding of driver info height plus 76 dp and a bottom padding of collapsedViewHeight
     * plus 10 dp.
     */
    public void expandMapView() {
        if (trackingFragment != null){
            if(trackingFragment.getMapNavigationController()!=null) {
                if (isForOrderConfirmation) {
                    trackingFragment.getMapNavigationController().resizeMarkersToBound(trackingFragment.getDriverInfoHeight() + PixelUtils.dpToPx(this, 76), collapsedViewHeight + PixelUtils.dpToPx(this, 10));
                }
            }
        }
    }

    /**
     * Same fit, but the bottom padding is half the screen: with heightScreen 1920 it is 960 px
     * plus 10 dp in pixels.
     */
    public void collapseMapView() {
        if (trackingFragment != null){
            if(trackingFragment.getMapNavigationController()!=null) {
                if (isForOrderConfirmation)
                    trackingFragment.getMapNavigationController().resizeMarkersToBound(trackingFragment.getDriverInfoHeight() + PixelUtils.dpToPx(this, 76), heightScreen / 2 + PixelUtils.dpToPx(this, 10));
            }
        }

    }

    /**
     * In confirmation mode it assumes trackingFragment and its map controller exist. An expanded
     * panel takes the half-screen bottom padding, and any other state takes the collapsed height.
     */
    public void onMapLoadComplete() {
        if (isForOrderConfirmation) {
            if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
                trackingFragment.getMapNavigationController().zoomToAllMarkers(trackingFragment.getDriverInfoHeight() + PixelUtils.dpToPx(this, 76), heightScreen / 2 + PixelUtils.dpToPx(this, 10));
            else
                trackingFragment.getMapNavigationController().zoomToAllMarkers(trackingFragment.getDriverInfoHeight() + PixelUtils.dpToPx(this, 76), collapsedViewHeight + PixelUtils.dpToPx(this, 10));
        }
    }


    /**
     * The tracking fragment is set up before the confirmation fragment is added. An existing
     * tracking fragment receives the locally built order.
     */
    private void loadBookingConfirmatonFragment() {
        // Logs the confirmation screen view with an empty parameter bundle.
        MyFirebaseAnalaytics.logEvent(TrackingTripActivity.this, "order_confirmation", new Bundle());
        tripConfiramationFragment = new TripConfiramationFragment();
        // The confirmation fragment receives the whole booking bundle, including the bus, stops,
        // membership status and order id.
        tripConfiramationFragment.setArguments(bookingDetailsBundle);
        Order tempOrder = createDummyOrderForTrackingFragment();
        if (trackingFragment == null) {
            loadTrackingFragment(tempOrder);
        } else {
            trackingFragment.onNewOrderLoaded(tempOrder);
        }
        // Runs while the tracking fragment's map may not be ready yet. The null checks inside make
        // it a no-op until then, and onMapLoadComplete applies the fit later.
        collapseMapView();

        // The panel is fully expanded and locked so the confirmation content cannot be dragged
        // down.
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        slidingUpPanelLayout.setTouchEnabled(false);

        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        slidingUpPanelLayout.setTouchEnabled(false);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // add, not replace, puts the confirmation fragment into the same container the order
        // fragment uses.
        transaction.add(R.id.order_fragment, tripConfiramationFragment, BUS_BOOKING_FRAGMENT_TAG);
        transaction.commitAllowingStateLoss();
    }

    public void loadEnRouteHeader() {
        initilizeHeaderAndShareWidget(false);

    }

    /**
     * Rebuilds the order fragment for the current order. Its old slide listener is removed first
     * so the delegate never holds listeners from two instances.
     */
    public void loadOrderFragment() {
        initilizeHeaderAndShareWidget(false);
        if (orderFragment != null)
            panelSlideListenerDelegate.removeListener(orderFragment.getPanelSlideListener());
        orderFragment = OrderFragment.newInstance(order);
        slidingUpPanelLayout.setTouchEnabled(true);
        slidingUpPanelLayout.setPanelSlideListener(panelSlideListenerDelegate);
        panelSlideListenerDelegate.addListener(orderFragment.getPanelSlideListener());
        // The ETA note popup shows once per order id; the flag is stored before the popup opens.
        if (order != null && !preferencesStorage.hasDisplayedNoteOnEta(order.getOrderId())) {
            preferencesStorage.setDisplayedNoteOnEta(order.getOrderId(), true);
            showETANotePopup();
        }

        isForOrderConfirmation = false;

        expandMapView();

        // Runs each time the order fragment loads an order. The tracking listener is removed and
        // then re-added after the update, so exactly one copy stays registered. A newly created
        // tracking fragment registers its own listener inside loadTrackingFragment.
        orderFragment.setOnOrderLoaded(order1 -> {
            Log.i(TAG, "onOrderLoaded order: " + order1.getOrderId());
            if (trackingFragment != null)
                panelSlideListenerDelegate.removeListener(trackingFragment.getPanelSlideListener());
            TrackingTripActivity.this.order = order1;
            analyticsProvider.startLogOpenScreen("Tracking", order1);

            if (trackingFragment == null)
                loadTrackingFragment();
            else {
                trackingFragment.onNewOrderLoaded(order1);
                panelSlideListenerDelegate.addListener(trackingFragment.getPanelSlideListener());
            }

        });

        // Skipped while finishing, which covers the case where the refresh in createActivity found
        // a closed order.
        if (!isFinishing()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.order_fragment, orderFragment, ORDER_FRAGMENT_TAG);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Needs trackingFragment to be non-null. The panel height is 150 dp rounded to pixels plus 25
     * px: at density 2.0, 150*2+0.5 = 300.5 truncates to 300, giving 325.
     */
    public void onOrderConfirmation() {

        trackingFragment.setOrderConfirmed(true);
        float scale = getResources().getDisplayMetrics().density;
        slidingUpPanelLayout.setPanelHeight((((int) (150 * scale + 0.5f)) + 25));
        orderContainer.setLayoutParams(new SlidingUpPanelLayout.LayoutParams(SlidingUpPanelLayout.LayoutParams.MATCH_PARENT, SlidingUpPanelLayout.LayoutParams.WRAP_CONTENT));
    }


    /**
     * Uses the order's own ETA note when it is non-empty, otherwise the default indicative-time
     * text. There is only an OK button.
     */
    public void showETANotePopup() {

        Intent intent = new Intent(this, GenericPopup.class);
        intent.putExtra("popup_resource", R.layout.new_popup_dialog);
        intent.putExtra("btn_yes", true);
        intent.putExtra("yes_btn_txt", getResources().getString(R.string.refer_ok));
        intent.putExtra("btn_no", false);
        intent.putExtra("title", getResources().getString(R.string.note_eta));
        String msg = getResources().getString(R.string.indicative_time);
        if (order != null && !TextUtils.isEmpty(order.getNoteOnEta())) {
            msg = order.getNoteOnEta();
        }
        intent.putExtra("mess", msg);
        intent.putExtra("is_cancel", false);

        startActivity(intent);
        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    /**
     * Builds the tracking fragment from the order field. The listener is added right after the
     * commit because it belongs to the new instance, not to the fragment's attached state.
     */
    private void loadTrackingFragment() {
        if (!isFinishing()) {
            trackingFragment = TrackingFragment.newInstance(order, isFromBooking);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.tracking_fragment, trackingFragment, TRACKING_FRAGMENT_TAG);
            transaction.commitAllowingStateLoss();
            panelSlideListenerDelegate.addListener(trackingFragment.getPanelSlideListener());
        }
    }

    /**
     * Same as the other loader but with an order passed in, which the confirmation flow uses for
     * its locally built order.
     */
    private void loadTrackingFragment(final Order order) {
        if (!isFinishing()) {
            trackingFragment = TrackingFragment.newInstance(order, isFromBooking);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.tracking_fragment, trackingFragment, TRACKING_FRAGMENT_TAG);
            transaction.commitAllowingStateLoss();
            panelSlideListenerDelegate.addListener(trackingFragment.getPanelSlideListener());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onBackPressed() {

        // Back presses unwind in order: first the safety header, then the share widget, then the
        // confirmation flow or the order fragment.
        if (securityHeader.getVisibility() == View.VISIBLE) {
            securityHeader.setVisibility(View.GONE);
        } else if (shareWidget.onBackPressed()) {
            // The share widget consumed the press.
        } else if (tripConfiramationFragment != null) {

            // When this is the last screen in the task, the new-booking screen opens instead of
            // leaving the app, and the activity is not finished in that case.
            if (isTaskRoot()) {
                Intents.openNewBookingScreen(preferencesStorage, this, false);
            } else {
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        } else {
            if (!shareWidget.onBackPressed()) {
                // The new-booking screen opens only when the order fragment did not consume the
                // press and this is the task root.
                if (orderFragment != null && !orderFragment.onBackPressed()) {
                    if (isTaskRoot()) {
                        Intents.openNewBookingScreen(preferencesStorage, this, false);
                    }
                }
            }

            // Every path in this branch finishes the activity, even when the fragment handled the
            // press.
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);

        }
    }

    private void triggerFragmentToOpenContract() {
        if (trackingFragment != null)
            trackingFragment.displayContract();
    }

    /**
     * Any returning activity first re-enables the order fragment's button. Outside confirmation
     * mode it also stamps the app's absolute ETA onto the order, so that a cancellation sent below
     * carries it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        long latestEta = getAppETAForRefundCalculationOnly();
        if (orderFragment != null) {
            orderFragment.setButtonClickable();
        }
        if (!isForOrderConfirmation) {
            if (order != null)
                order.setLatestEtaFromApp(latestEta);
        }

        // For these two result codes, data must be non-null because the reason and fee are read
        // from it.
        if (resultCode == CancelReasonActivity.USER_CANCEL_REASON_CODE || resultCode == CancelReasonActivity.USER_CANCEL_COMMENT_CODE) {
            final String cancelReason = data.getStringExtra(CancelReasonActivity.USER_CANCEL_REASON);
            String feeStr = data.getStringExtra(CancelReasonActivity.EXTRA_CANCEL_FEE);
            if (cancelReason != null) {
                if (resultCode == CancelReasonActivity.USER_CANCEL_REASON_CODE) {
                    if (order != null)
                        order.setCancelReason(cancelReason);
                }

                if (resultCode == CancelReasonActivity.USER_CANCEL_COMMENT_CODE) {
                    // A free-text reason is stored with a prefix: "late" becomes "Others:late".
                    String comment = "Others:" + cancelReason;
                    if (order != null)
                        order.setCancelReason(comment);
                }
            }
            if (order != null)
                cancelOrder(order, feeStr);
        }

        // Request code 0 matches showSuccessPopup. When that popup returns, the new-booking screen
        // opens and this one closes.
        if (requestCode == 0) {
            Intents.openNewBookingScreen(preferencesStorage, this, false);
            finish();
        }
    }

    /**
     * Needs a loaded order with both stops. The fee must be numeric text, since parseInt throws on
     * null or non-digit input.
     */
    private void logCancelConfirmationWebengageEvent(final String reason, final String fees) {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("order_id", String.valueOf(order.getOrderId()));
        options.put("order_status", order.getOrderStatus().getStatus());
        options.put("pick_up_stop", order.getPickupStop().getName());
        options.put("drop_stop", order.getDestinationStop().getName());
        options.put("reason", reason);
        options.put("fees", Integer.parseInt(fees));
        MyWebengage.logEvent("Cancel Booking: Confirm", options);
    }

    /**
     * Analytics are sent first, while the order still has its pre-cancel status. The dialog cannot
     * be dismissed by the user and is shown when the request subscribes.
     */
    public void cancelOrder(final Order order, String fees) {
        sendAnalyticsForOrder(order, Analytics.Event.BUS_BOOKING_CLICK_ON_CANCEL_BOOKING);
        ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.cancel_in_progress));
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setCancelable(false);
        subscribe(api
                .getOrdersApi()
                .cancelOrder(order)
                .compose(ObservableUtils.applyComputeSchedulers())
                .doOnSubscribe(pDialog::show)
                .subscribe(state -> {
                    pDialog.dismiss();
                    // A state of 1 means the server accepted the cancel. Only then is the order
                    // marked canceled, saved, cleared from pending, and its alarm, notification
                    // service and log file dealt with.
                    if (state == 1) {
                        Bundle bundle = new Bundle();
                        bundle.putString("reason", order.getCancelReason());
                        bundle.putString("amount", fees);
                        MyFirebaseAnalaytics.logEvent(TrackingTripActivity.this, "order_cancel", bundle);
                        logCancelConfirmationWebengageEvent(order.getCancelReason(), fees);
                        order.setOrderStatus(Order.Status.Canceled);
                        dbHelper.insert(order);
                        // Feedback is recorded as captured for this order id before the pending
                        // entry is cleared.
                        preferencesStorage.setFeedbackCaptured(order.getOrderId(), true);
                        preferencesStorage.clearPendingOrder(order.getOrderId());
                        ToastFactory.showSuccessToast(TrackingTripActivity.this, R.string.order_canceled);


                        AlarmService.cancelTrackingAlarm(TrackingTripActivity.this, order, preferencesStorage);
                        Intents.stopNotificationService(TrackingTripActivity.this, order);
                        FeedbackFragment.sendTripLogFileToServer(TrackingTripActivity.this, preferencesStorage.getLogFileName(TrackingTripActivity.this, order.getOrderId(), order.getRequestedPickupTime()), httpHandler);
                        Intents.openTripScreenActivity(TrackingTripActivity.this, true);
                    } else {
                        ToastFactory.showErrorToast(TrackingTripActivity.this, R.string.order_cancel_fail);
                    }

                    // The cancel broadcast goes out whenever a state arrives, success or not, but
                    // not when the request errors.
                    Intent cancelOrderIntent = new Intent("com.calnovo.customer.CANCELED");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(
                            cancelOrderIntent);

                }, throwable -> {
                    // The dialog is dismissed on every outcome, because it cannot be cancelled by
                    // the user. A failed request leaves the order as it was and says so.
                    pDialog.dismiss();
                    ToastFactory.showErrorToast(TrackingTripActivity.this, R.string.order_cancel_fail);
                }));

    }

    /**
     * The screen name follows the mode that is active when the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (isForOrderConfirmation)
            MyWebengage.trackScreen("Order Review Page");
        else {
            MyWebengage.trackScreen("Tracking");
        }
    }

    /**
     * Opens the thank-you popup with request code 0, which onActivityResult turns into a move to
     * the new-booking screen.
     */
    private void showSuccessPopup() {
        Intent intent = new Intent(this, GenericPopup.class);
        intent.putExtra("popup_resource", R.layout.new_popup_dialog);
        intent.putExtra("btn_yes", true);
        intent.putExtra("yes_btn_txt", getResources().getString(R.string.refer_ok));
        intent.putExtra("btn_no", false);
        intent.putExtra("title", getResources().getString(R.string.thanks));
        intent.putExtra("mess", getResources().getString(R.string.feedback_received));
        intent.putExtra("is_cancel", false);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);


    }

    /**
     * Collects the locations as strings that default to "unknown", and the distances in metres
     * that default to -1 when either end is missing.
     */
    public void sendAnalyticsForOrder(final Order order, Analytics.Event event) {
        LatLng driverLocation = null;
        String driverLocationStr = "unknown";
        if (trackingFragment != null && trackingFragment.getLastDriverKnownLocation() != null) {
            driverLocation = trackingFragment.getLastDriverKnownLocation();
            driverLocationStr = driverLocation.toString();
        }

        LatLng pickupLocation = null;
        String pickupLocationStr = "unknown";
        if (order != null && order.getPickupStop() != null) {
            pickupLocation = order.getPickupStop().getLatLng();
            pickupLocationStr = pickupLocation.toString();
        }

        LatLng userLocation = null;
        String userLocationStr = "unknown";
        if (trackingFragment != null && trackingFragment.getLastUserKnownLocation() != null) {
            userLocation = trackingFragment.getLastUserKnownLocation();
            userLocationStr = userLocation.toString();
        }
        String userDistanceToPickup;
        int distanceInMetres = -1;

        if (pickupLocation != null && userLocation != null) {
            // The distance is cast to int, so fractional metres are truncated.
            distanceInMetres = (int) GeoUtils.distance(pickupLocation.latitude,
                    pickupLocation.longitude,
                    userLocation.latitude,
                    userLocation.longitude, true);
        }

        userDistanceToPickup = "" + distanceInMetres;

        String driverDistanceToPickup;
        distanceInMetres = -1;

        if (pickupLocation != null && driverLocation != null) {
            distanceInMetres = (int) GeoUtils.distance(pickupLocation.latitude,
                    pickupLocation.longitude,
                    driverLocation.latitude,
                    driverLocation.longitude, true);
        }

        driverDistanceToPickup = "" + distanceInMetres;
        String topBarContent = "unknown";
        if (trackingFragment != null && trackingFragment.getTopBarContent() != null) {
            topBarContent = trackingFragment.getTopBarContent();
        }

        String bottomBarContent = "unknown";
        if (trackingFragment != null && trackingFragment.getBottomBarContent() != null) {
            bottomBarContent = trackingFragment.getBottomBarContent();
        }

        int pickupIndex = -1;
        if (trackingFragment != null) {
            pickupIndex = trackingFragment.getPickupIndex();
        }
        int destinationIndex = -1;
        if (trackingFragment != null) {
            destinationIndex = trackingFragment.getDestinationIndex();
        }
        int driverIndex = -1;
        if (trackingFragment != null) {
            driverIndex = trackingFragment.getDriverIndex();
        }
        int driverToPickupStop = -1;
        // Stops between driver and pickup are computed only when both indexes are known: pickup
        // index 5 and driver index 2 give 3.
        if (pickupIndex >= 0 && driverIndex >= 0) {
            driverToPickupStop = pickupIndex - driverIndex;
        }
        logAnalytics(order, driverLocationStr, pickupLocationStr, userDistanceToPickup, driverDistanceToPickup, userLocationStr, topBarContent, bottomBarContent, pickupIndex, destinationIndex, driverIndex, driverToPickupStop, event);
    }

    /**
     * Nothing is logged for a null order. Of the values passed in, only the two distances and the
     * stop count reach the map, alongside statuses, reason, ids and ETA taken from the order and
     * fragment.
     */
    private void logAnalytics(final Order order, String driverLocation, String pickupLocation, String userDistanceToPickup, String driverDistanceToPickup, String userLocation, String topBarContent, String bottomBarContent, int pickupIndex, int destinationIndex, int driverIndex, int driverToPickupStop, Analytics.Event event) {
        String orderStatus = "unknown";
        String tripStatus = "unknown";
        String cancelReason = "unknown";
        if (order != null) {
            final Map<Analytics.Parameter, String> map = new HashMap<>();
            final LoginPreferences loginPreferences = new LoginPreferences();

            orderStatus = order.getOrderStatus().getStatus();

            if (order.getTrip() != null)
                tripStatus = order.getTrip().getTripStatus().getStatus();
            if (order.getCancelReason() != null)
                cancelReason = order.getCancelReason();

            map.put(Analytics.Parameter.ORDER_ID, String.valueOf(order.getOrderId()));
            map.put(Analytics.Parameter.ORDER_STATUS, orderStatus);
            map.put(Analytics.Parameter.TRIP_STATUS, tripStatus);
            map.put(Analytics.Parameter.CANCEL_REASON, cancelReason);
            map.put(Analytics.Parameter.DRIVER_DISTANCE_TO_PICKUP, driverDistanceToPickup);
            map.put(Analytics.Parameter.USER_DISTANCE_TO_PICKUP, userDistanceToPickup);
            String requestedPickupTime = String.valueOf(order.getRequestedPickupTime());
            // Actual minus requested pickup time. Both are kept in the same unit on the order, so
            // the difference is in that unit.
            String diffTime = String.valueOf(order.getActualPickupTime() - order.getRequestedPickupTime());
            map.put(Analytics.Parameter.DIFF_ACTUAL_PICKUP_TIME, diffTime);
            long nowSeconds = TimeUtils.getNow() / 1000;
            long eta = 0;
            if (trackingFragment != null) {
                // The fragment's ETA is in minutes and is turned into seconds: 4 min becomes 240.
                eta = trackingFragment.getLastCalculatedETA() * 60L;
            }
            String eta_time = String.valueOf(eta);
            map.put(Analytics.Parameter.ETA, eta_time);
            // The difference from the notification service's ETA: 240 against 180 logs "60".
            map.put(Analytics.Parameter.TRACKING_NOTIFICATION_DIFF_ETA, "" + (eta - NotificationService.compEta));
            map.put(Analytics.Parameter.DRIVER_TO_PICKUP_STOP, String.valueOf(driverToPickupStop));
            analyticsProvider.logEvent(event, map);
        }
    }

    public void updateOrderDB(Order order) {
        dbHelper.updateOrder(order, null, null);
    }

    /**
     * A null order is ignored. Otherwise the order fragment is rebuilt, and its load callback then
     * updates the tracking fragment.
     */
    public void updateOrder(Order order) {
        if(order != null) {
            this.order = order;
            loadOrderFragment();
        }
    }

    /**
     * Turns the fragment's ETA in minutes into an absolute time in epoch seconds: 5 min gives now
     * in seconds plus 300. A missing fragment gives 0, and a zero or negative ETA is returned
     * unchanged.
     */
    public long getAppETAForRefundCalculationOnly() {
        long eta = 0;
        if (trackingFragment != null)
            eta = trackingFragment.getLastCalculatedETA();
        if (eta > 0)
            eta = (eta * 60) + TimeUtils.getNow() / 1000;
        return eta;
    }

    /**
     * Returns 0 until the order fragment exists.
     */
    public int getOrderFragmentFooterSize() {
        if (orderFragment == null) {
            return 0;
        }
        return orderFragment.getCollapsedContainerHeight();
    }

    public void changeTrackingHeader() {
        initilizeHeaderAndShareWidget(false);
    }

    public void updatePanelHeight() {
        slidingUpPanelLayout.setPanelHeight(collapsedViewHeight);
    }

    public void setOrderPlacedSuccessfully(boolean orderPlacedSuccessfully) {
        this.orderPlacedSuccessfully = orderPlacedSuccessfully;
    }

    public boolean isOrderPlacedSuccessfully() {
        return orderPlacedSuccessfully;
    }

    public Order getOrder() {
        return order;
    }

    /**
     * Request code 1234 must match onRequestPermissionsResult. If the request itself throws, the
     * permission screen opens and this one closes.
     */
    private void showPermissionAlert() {
        try {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1234);
        } catch (Exception ex) {
            Intents.openPermissionActivity(this);
            finish();
        }
    }

    /**
     * Only code 1234 is handled. An empty result, which happens when the dialog is dismissed,
     * counts as denial, and the superclass is called only when permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1234:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                } else {
                    Intents.openPermissionActivity(this);
                    finish();
                }
                break;
        }
    }

    /**
     * Reports a "clicked" delivery for the trail id. The subscription is not passed to the
     * activity's subscribe helper used elsewhere, and its outcome is only logged.
     */
    private void acknowledgeNotification(String trailId) {
        Log.d(TAG + "acknowledgeNotification", "trailId " + trailId);
        api.getCustomerApi().acknowledgePushNotification(new NotificationDelivery(trailId, "clicked"))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new NetworkSubscriber<NotificationDelivery.Response>(this) {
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
}
