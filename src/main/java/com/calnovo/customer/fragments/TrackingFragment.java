/*
 * Tracks one bus order on a map: the bus route between pickup and destination stops, stop markers,
 * a moving bus marker and a walking route from the rider, plus two text bars with the ETA and the
 * bus's progress. onActivityCreated starts arrival-time polling and the map, and onNewOrderLoaded
 * loads the stop list before showDataOnMap picks a view from order and trip status. A
 * START_TRACKING broadcast, sent at once when pickup is 21 minutes away or less (otherwise an
 * alarm is set), subscribes to driver locations that feed updateBusMarker and setupDriverInfo. The
 * order, stop indices, mEtaParameter and cause are shared state that logStatus records.
 */
package com.calnovo.customer.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.inject.Inject;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.activities.GenericPopup;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.TrackingTripActivity;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.models.DriverLocation;
import com.calnovo.customer.models.OrderId;
import com.calnovo.customer.models.TrackingAlarm;
import com.calnovo.customer.models.VehicleArrivalTime;
import com.calnovo.customer.models.analytics.LogEntry;
import com.calnovo.customer.models.providers.DriverLocationProvider;
import com.calnovo.customer.navigation.ZoomLevel;
import com.calnovo.customer.receivers.AlarmReceiver;
import com.calnovo.customer.receivers.DriverTrackingAlarmReceiver;
import com.calnovo.customer.services.AlarmService;
import com.calnovo.customer.services.NotificationService;
import com.calnovo.customer.services.events.NewDriverLocationEvent;
import com.calnovo.customer.utils.PixelUtils;
import com.calnovo.customer.widgets.PanelSlideListenerAdapter;
import com.calnovo.customer.widgets.CalnoVoProgressBar;
import com.calnovo.entity.Order;
import com.calnovo.entity.Route;
import com.calnovo.entity.Stop;
import com.calnovo.entity.Trip;
import com.calnovo.map.ExtendedMapFragment;
import com.calnovo.navigation.CurrentLocationListener;
import com.calnovo.navigation.GeoPoint;
import com.calnovo.navigation.LatLngInterpolator;
import com.calnovo.navigation.MapNavigationController;
import com.calnovo.navigation.MarkerAnimation;
import com.calnovo.navigation.RouteProvider;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.GeoUtils;
import com.calnovo.utils.MapUtils;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.utils.Pair;
import com.calnovo.utils.TimeUtils;
import com.calnovo.widget.MapWrapperLayout;
import com.calnovo.widget.ToastFactory;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.joda.time.Minutes;

import roboguice.inject.InjectView;
import roboguice.receiver.RoboBroadcastReceiver;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Implements CurrentLocationListener so the map controller can push the rider's position into
 * onNewCurrentLatLng. It also implements the permission callback, so a granted storage permission
 * lets the status entry that logStatus had to skip be written.
 */
public class TrackingFragment
        extends BaseFragment
        implements CurrentLocationListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Milliseconds of silence after the last driver location before it counts as outdated. The
     * watchdog compares now minus lastTimeDriverLocationReceive against it, so a fix received 30 s
     * ago (30000 > 25000) is flagged while one from 20 s ago is not.
     */
    public static final long MAX_TIME_BETWEEN_DRIVER_LOCATION_UPDATE_BEFORE_WARNING = 25 * 1000L;
    private static final float PEAK_HOUR_FACTOR = 1.50f;
    private static final long TIME_BETWEEN_RECALCULATING_ETA = 30 * 1000L;
    private static final long TIME_BETWEEN_REBUILDING_ROUTE = 20 * 1000L;
    private static final String TAG = "TrackingFragment";
    /**
     * Keys under which subscriptions are stored through subscribe and cancelled through
     * unsubscribe: the per-minute arrival-time poll, the per-minute pickup countdown and the
     * single arrival-time request. showAsStartedTrip and showAsBoardedOrder cancel the first two
     * once the bus is on its way.
     */
    private static final String KEY_QUERY_COUNTER = "query_counter";
    private static final String KEY_PICKUP_TIME_COUNTER = "pickup_time_counter";
    private static final String KEY_ARRIVAL_TIME_QUERY = "arrival_time_query";
    /**
     * Key of the outdated-location watchdog. Each new driver location unsubscribes it and starts a
     * fresh 60 s interval, so it only ticks after a minute without updates.
     */
    private static final String TRACKING_DRIVER_LOCATION = "tracking_driver_location";
    /**
     * Request code whose result closes the screen: onActivityResult calls onBackPressed on the
     * host activity when it comes back.
     */
    private static final int DIALOG_END_TRIP = 1;
    private static final boolean IS_NEED_TO_MULTIPLICATE_ETA = false;


    private final int icAlarmInactive = R.drawable.ic_reminder;

    private final int icAlarmActive = R.drawable.ic_reminder_enabled;
    @InjectView(R.id.ll_driver_info)
    private LinearLayout llDriverLayout;
    @InjectView(R.id.button_separator)
    private View buttonSeparator;


    @InjectView(R.id.remind_me_tv)
    private TextView remindMeTv;

    @InjectView(R.id.enable_traffic_tv)
    private TextView enableTrafficTv;
    @Inject
    MapNavigationController mMapNavigationController = null;
    @Inject
    private AnalyticsProvider mAnalyticsProvider = null;
    @Inject
    private Api mApi = null;
    @Inject
    PreferencesStorage mPreferencesStorage = null;
    @Inject
    private DriverLocationProvider mDriverLocationProvider = null;
    @Inject
    private NotificationManager notificationManager = null;


    @InjectView(R.id.rl_phone_call)
    RelativeLayout mPhoneCallButton = null;
    Order order = null;
    ExtendedMapFragment mapFragment = null;
    Route channelRoute;
    @InjectView(R.id.layout_card_buttons)
    private LinearLayout layoutCardButtons;
    @InjectView(R.id.iv_current_location)
    ImageView mCurrentLocationButton = null;


    @InjectView(R.id.cv_additional_info)
    private RelativeLayout mAdditionalInfoContainer = null;
    @InjectView(R.id.tv_additional_info)
    private TextView mAdditionalInfo = null;
    @InjectView(R.id.tv_driver_info)
    private TextView mDriverInfo = null;
    @InjectView(R.id.pb_fragment)
    private CalnoVoProgressBar mLoading = null;
    @InjectView(R.id.ll_reminder)
    LinearLayout mReminderLayout = null;
    @InjectView(R.id.ll_traffic)
    LinearLayout mTrafficLayout = null;
    @InjectView(R.id.info_not_started)
    private ImageView infoNotStarted;
    /**
     * Rebuilt from scratch on every resetMapToBounds call, so points from an earlier framing do
     * not stay in the camera bounds.
     */
    private LatLngBounds.Builder bounds;
    /**
     * Body text of the set-reminder popup, built once in onActivityCreated from the configured
     * alarm lead time in minutes.
     */
    private String mssg;
    /**
     * Rider position at the moment the walking route was last rebuilt. updateUserMarker measures
     * new fixes against it, and it is also included in camera bounds and status logs.
     */
    private LatLng lastUserLocation;
    /**
     * Timestamps in milliseconds, with -1 meaning "never". lastTimeDriverLocationReceive staying
     * -1 tells setupDriverInfo and the location listener that no driver fix has arrived yet; the
     * -1 in lastBuiltRouteForUser makes the first throttle check pass, because now minus -1 is far
     * above 20 s.
     */
    private long lastBuiltRouteForUser = -1;
    private long lastTimeCalculatingETA = -1;
    long lastTimeDriverLocationReceive = -1;
    /**
     * Distance of the route behind the latest ETA shown; setupDriverInfo stores it and it is
     * written to the status log.
     */
    private long distanceDriverCustomer = 0;
    /**
     * Marker bitmaps keyed by "pickup", "drop" or a stop code, held through weak references so the
     * garbage collector may drop them. The generate methods rebuild a bitmap when its reference
     * has been cleared, and onDestroy recycles whatever is still alive.
     */
    private Map<String, WeakReference<Bitmap>> markersBitmap = new ConcurrentHashMap<>();
    /**
     * Bus positions received so far. A non-empty list makes updateBusMarker animate instead of
     * jumping, and the list is cleared once it passes 100 entries.
     */
    private List<LatLng> driversCoordinates = new ArrayList<>();
    /**
     * Ordered stop list of the cab trip, filled by updateStops. Every stop index field below is an
     * index into it, found through Stop equality or findStopById.
     */
    private List<Stop> stops = new ArrayList<>();
    private DelayReceiver delayReceiver;
    private StartJourneyReceiver startJourneyReceiver;
    private EndJourneyReceiver endJourneyReceiver;
    private CanceledTripReceiver canceledTripReceiver;
    private NotBoardedReceiver notBoardedReceiver;
    /**
     * Interpolator handed to MarkerAnimation so the bus marker moves linearly between two
     * positions.
     */
    private LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();
    private AcceptedJourneyReceiver acceptedJourneyReceiver;
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * The last reminder PendingIntent built. Start and stop each rebuild an equal one, so
     * cancelling does not depend on this field.
     */
    private PendingIntent pendingIntentAlarm;
    boolean trafficEnabled = false;
    private AlarmManager mAlarmManager;
    boolean isAlarmButtonClicked = false;
    private boolean isOrderConfirmed = false;
    /**
     * Read from the "is_from_booking" argument; it gates the ALARM_VISIBLE analytics event in
     * onActivityCreated.
     */
    private boolean isFromBooking;
    /**
     * Last minutes-to-arrival value passed into setupDriverInfo. The next call compares against it
     * before overwriting, and it is sent with reminder analytics and the status log.
     */
    private long mEtaParameter = 0;
    private BusEnrouteReceiver busEnrouteReceiver;
    /**
     * Positions in stops of the pickup stop, the stop the bus last passed and the destination
     * stop, each -1 until known. Pickup and destination are computed lazily in
     * updateLastVisitedStopData; the last visited index follows the driver's previous-stop data
     * and drives the stops-away messages and the zoom decision.
     */
    private int pickStopIndex = -1;
    private int lastVisitedStopIndex = -1;
    private int destinationStopIndex = -1;
    /**
     * Progress sentence set by setAdditionalInfoText or updateLastVisitedStopData. While it is
     * null, the unconfirmed-order text in setupDriverInfo shows a fetching or arrived message
     * instead of an ETA line.
     */
    private String lastVisitedStopDetailMsg = null;
    private String lastVisitedStopName;
    /**
     * Formatted ETA kept for orders still awaiting creation, so updateLastVisitedStopNameWithETA
     * can prefix the progress message with it; set to null once the bus is reported as arrived
     * (negative minutes).
     */
    private String lastCalculatedETAforPendingOrder;
    private boolean isDeviationMoreThanTenMinutes = false;
    /**
     * Camera padding in pixels; resetMapToBounds uses the left and right values, while its top and
     * bottom padding are computed from the visible panels.
     */
    private int paddingLeft = 100;
    private int paddingTop = 200;
    private int paddingRight = 220;
    private int paddingBottom = 200;
    /**
     * True while the rider is dragging the map; the camera-change listener uses it to turn off
     * follow mode once the drag moves the camera.
     */
    private boolean mapDragged;
    /**
     * Newest driver location, null until the first fix. Its absence selects the not-started or
     * locating texts in the watchdog and the first-fix refresh in the location listener.
     */
    DriverLocation mDriverLocation = null;
    private SlidingUpPanelLayout.PanelSlideListener listener = null;
    /**
     * Keeps keepFetchingTimeUntilArrival from starting a second poll; reset to false when the poll
     * is cancelled on trip start or boarding.
     */
    private boolean fetchingTimeUntilArrival = false;
    /**
     * Keeps the watchdog to one subscription; the location listener clears it right before
     * restarting the watchdog.
     */
    private boolean subscribedToOutdatedLocation = false;
    private DriverLocationProvider.Listener driverListener;
    /**
     * Latest bus position used for camera bounds; reset to null when the map becomes ready.
     */
    private LatLng mBusLocation = null;
    /**
     * Limits the automatic zoom in checkIfZoomRequired to one per fragment instance.
     */
    private boolean mapZoomed;
    private StartTrackingReceiver startTrackingReceiver;
    /**
     * Result of the last watchdog tick, cleared on each new fix. While true, channel route ETAs
     * are ignored in favour of time until pickup.
     */
    boolean isLocationOutdated;
    private OrderId mOrderId;
    private boolean isAnalyticsSent;
    private Context mContext;
    /**
     * Set when connectivity drops for an order that has neither started nor finished, so the next
     * reconnect reopens the tracking screen.
     */
    private boolean noInternet = false;
    private boolean trackingLogged = false;
    /**
     * True between onPause and onResume; logStatus and the reconnect handler do nothing while it
     * is set.
     */
    private boolean paused = false;
    private TrackingAlarmUnsetReceiver trackingAlarmUnsetReceiver;

    /**
     * Runs once the map is ready: enables the my-location layer, applies the traffic setting,
     * subscribes this fragment to location updates with follow mode on, draws the order unless it
     * is still PendingForCreation and wires camera-change handling. A failure anywhere in setup
     * shows an error toast and leaves the screen through onBackPressed.
     */
    private OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            try {
                // Without location permission enableMyLocation throws SecurityException; it is
                // reported to Crashlytics and setup continues without the my-location layer.
                try {
                    mMapNavigationController.enableMyLocation();
                } catch (SecurityException t) {
                    Crashlytics.logException(t);
                }
                // Drops any bus position from an earlier map so the first framing does not include
                // it.
                mBusLocation = null;
                setTrafficMode();
                mMapNavigationController.setCurrentLocationListener(TrackingFragment.this);
                mMapNavigationController.setFollowCurrentLocation(true);
                // Explicit location update requests are made only from API 23, the level that
                // introduced runtime permissions.
                if (Build.VERSION.SDK_INT >= 23) {
                    mMapNavigationController.requestCurrentLocationUpdates();
                }
                if (order != null && order.getOrderStatus() != Order.Status.PendingForCreation) {
                    loadMapData(order.getOrderStatus());
                }
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {

                    }
                });
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        try {
                            // Follow mode is turned off only when the camera moved during a drag,
                            // not when the controller animates the camera itself, and mapDragged
                            // is reset so one drag causes one switch.
                            if (mapDragged && mMapNavigationController.isFollowCurrentLocation()) {
                                mMapNavigationController.setFollowCurrentLocation(false);
                                mapDragged = false;
                            }
                        } catch (Exception ignored) {

                        }
                    }
                });
            } catch (Exception e) {
                ToastFactory.showErrorToast(getContext(), R.string.error_init_maps, 1);
                e.printStackTrace();
                getActivity().onBackPressed();
            }
        }
    };
    /**
     * Ensures the tracking-page-open event is sent once per fragment instance.
     */
    private boolean isTrackingPageEventLogged = false;
    private String eta_message;
    private String eta_time;
    private boolean mLoadingContract;

    /**
     * Sends the "Tracking Page: Open" event with order id and status plus, when present, the ETA
     * and the current text of the info bar. It is triggered from loadMapData, so the values are
     * whatever the bars show at that moment. Orders still PendingForCreation are not reported and
     * do not consume the flag.
     */
    private void logTrackingPageLoadEvent() {
        if (order != null && order.getOrderStatus() != Order.Status.PendingForCreation) {
            if (!isTrackingPageEventLogged) {

                Map<String, Object> param = new HashMap<>();
                param.put("order_id", String.valueOf(order.getOrderId()));
                param.put("order_status", order.getOrderStatus().getStatus());

                if (eta_time != null) {
                    param.put("eta_time", eta_time);
                }

                if (mAdditionalInfo.getText() != null) {
                    param.put("eta_message", mAdditionalInfo.getText().toString());
                }


                MyWebengage.logEvent("Tracking Page: Open", param);
                isTrackingPageEventLogged = true;
            }
        }
    }

    /**
     * Getters for the ETA text and message last produced by setupDriverInfo; both are null until
     * setupDriverInfo has set them.
     */
    public String getETAForWebenage() {
        return eta_time;
    }

    public String getETaMessageWebengage() {
        return eta_message;
    }

    /**
     * Short label for what triggered the latest update (lifecycle step, broadcast, timer tick,
     * network change); handlers set it before calling logStatus so the log entry carries it.
     */
    private String cause;

    static class HackViewForMarker implements GoogleMap.InfoWindowAdapter {
        private Context context;

        public HackViewForMarker(Context context) {
            this.context = context;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getInfoWindow(Marker marker) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.empty_view_for_hack_google_map, null);

            // Returning the view containing InfoWindow contents
            return v;

        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    /**
     * Packs the order and the from-booking flag into arguments under "order" and
     * "is_from_booking", which onActivityCreated reads back; arguments survive fragment
     * recreation.
     */
    public static TrackingFragment newInstance(Order order, boolean isFromBooking) {
        TrackingFragment fragment = new TrackingFragment();
        Bundle args = new Bundle();
        args.putParcelable("order", order);
        args.putBoolean("is_from_booking", isFromBooking);
        fragment.setArguments(args);
        return fragment;
    }

    public MapNavigationController getMapNavigationController() {
        return mMapNavigationController;
    }

    /**
     * Inflates the tracking layout. Three views are looked up directly in the inflated view when
     * their injected fields are still null, so they can be used right away. Inflation failure
     * shows an error toast, backs out of the activity and returns null.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            View view = inflater.inflate(R.layout.fragment_tracking, container, false);
            if (layoutCardButtons == null) {
                layoutCardButtons = (LinearLayout) view.findViewById(R.id.layout_card_buttons);
            }
            if (mAdditionalInfoContainer == null) {
                mAdditionalInfoContainer = (RelativeLayout) view.findViewById(R.id.cv_additional_info);
            }
            if (mAdditionalInfo == null) {
                mAdditionalInfo = (TextView) view.findViewById(R.id.tv_additional_info);
            }
            return view;
        } catch (Exception e) {
            e.printStackTrace();
            ToastFactory.showErrorToast(getContext(), R.string.error_init_maps, 1);
            getActivity().onBackPressed();
        }

        return null;
    }

    /**
     * Reads the arguments, starts arrival-time polling and notification services for live orders,
     * decides whether the reminder row is shown and labels it, attaches the map callbacks when
     * Google Play services are available, and creates the receivers that onResume registers. The
     * order argument must be present: it is dereferenced after the first check.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        cause = "onActivityCreated";
        try {
            mContext = getActivity().getApplicationContext();
            // A failure to initialize maps here is swallowed; generateBusMarker initializes again
            // if building a marker icon fails.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception exception) {

        }
        mAlarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // The alarm lead time is stored in seconds and shown in minutes: 900 s becomes "15 min
        // before your pickup time".
        mssg = "Busy enough to lose track of time? We have got your back. Enabling this option sets an alarm that reminds you to track your ride " + mPreferencesStorage.getStartAlarmTime() / 60 + " min before your pickup time.";
        order = getArguments().getParcelable("order");

        isFromBooking = getArguments().getBoolean("is_from_booking", false);
        // Live orders (not finished, not PendingForCreation) begin arrival-time polling here;
        // unconfirmed orders start it in onNewOrderLoaded once they are confirmed.
        if (order != null && !order.isFinished() && order.getOrderStatus() != Order.Status.PendingForCreation) {
            keepFetchingTimeUntilArrival();
            Intents.startNotificationService(getContext());
            Intents.startPushNotificationService(getContext());
        }

        long eta1 = order.getEstimatedPickupTime();

        // The reminder row is hidden when pickup is too close and no reminder is set: with a 900 s
        // lead time the cut-off is 15 + 5 = 20, so an estimate of 18 hides the row while 25 keeps
        // it. An already-set reminder keeps the row so it can be cancelled.
        if (eta1 < (mPreferencesStorage.getStartAlarmTime() / 60) + 5 && !mPreferencesStorage.isAlarmSet(order.getOrderId())) {
            Log.d("Reminder", "lone 333");
            Log.d("Reminder ", "eta1 " + eta1 + ", " + mPreferencesStorage.isAlarmSet(order.getOrderId()));
            hideReminderLayout();
        }

        // Riders coming straight from booking who are past the same cut-off (20 in the example
        // above) produce one ALARM_VISIBLE analytics event with pickup time, current ETA and lead
        // time.
        if (isFromBooking)
            if (eta1 >= (mPreferencesStorage.getStartAlarmTime() / 60) + 5) {
                Map<Analytics.Parameter, String> parametersMap = new HashMap<>();
                parametersMap.put(Analytics.Parameter.PICKUP_TIME, String.valueOf(order.getEstimatedPickupTime()));
                parametersMap.put(Analytics.Parameter.ETA, String.valueOf(mEtaParameter));
                parametersMap.put(Analytics.Parameter.ALARM_WINDOW, String.valueOf(mPreferencesStorage.getStartAlarmTime()));
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.ALARM_VISIBLE, parametersMap);

            }

        // The label matches the stored reminder state for this order; any text-to-speech from a
        // ringing alarm is stopped in both cases.
        if (mPreferencesStorage.isAlarmSet(order.getOrderId())) {
            AlarmService.cancelTextToSpeech();
            remindMeTv.setText(R.string.cancel_reminder);
        } else {
            AlarmService.cancelTextToSpeech();
            remindMeTv.setText(R.string.remind_me);
        }

        // The map is wired only when Google Play services report SUCCESS; otherwise the standard
        // error dialog is shown and mapFragment stays null, which onDestroy checks for.
        int respond = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
        if (respond == ConnectionResult.SUCCESS) {
            mapFragment = ((ExtendedMapFragment) getChildFragmentManager().findFragmentById(R.id.frag_map));
            // A drag disables follow mode at once and sets mapDragged, so the camera-change
            // listener knows the next move came from the user.
            mapFragment.setOnMapDragListener(new MapWrapperLayout.OnMapDragListener() {
                @Override
                public void onDrag(MotionEvent motionEvent) {
                    mMapNavigationController.setFollowCurrentLocation(false);
                    mapDragged = true;
                }

                @Override
                public void onDragRemoved(MotionEvent motionEvent) {
                    mapDragged = false;
                }
            });

            // Two ready callbacks are registered on the same map: a TrackingFragmentMapCallback
            // holding this fragment, and mapReadyCallback above.
            mapFragment.getMapAsync(new TrackingFragmentMapCallback(this));
            mapFragment.getMapAsync(mapReadyCallback);
        } else {
            GooglePlayServicesUtil.getErrorDialog(respond, getActivity(), respond).show();
        }

        // The call button is shown only when the trip allows driver calls;
        // setDriverCallButtonVisibility hides it otherwise.
        setDriverCallButtonVisibility(View.VISIBLE);
        // Receivers are created here and reused across resume and pause, so register and
        // unregister work on the same instances.
        delayReceiver = new DelayReceiver();
        startJourneyReceiver = new StartJourneyReceiver();
        endJourneyReceiver = new EndJourneyReceiver();
        acceptedJourneyReceiver = new AcceptedJourneyReceiver();
        busEnrouteReceiver = new BusEnrouteReceiver();
        networkChangeReceiver = new NetworkChangeReceiver();
        startTrackingReceiver = new StartTrackingReceiver();
        canceledTripReceiver = new CanceledTripReceiver();
        notBoardedReceiver = new NotBoardedReceiver();
        trackingAlarmUnsetReceiver = new TrackingAlarmUnsetReceiver();
    }

    /**
     * Applies trafficEnabled to the map overlay and sets the toggle label to the opposite action.
     */
    public void setTrafficMode() {
        if (trafficEnabled) {
            mMapNavigationController.enableTrafficOverlay();
            enableTrafficTv.setText(R.string.disable_traffic);
        } else {
            mMapNavigationController.disableTrafficOverlay();
            enableTrafficTv.setText(R.string.enable_traffic);
        }
    }

    /**
     * The requested visibility is applied only when the trip allows driver calls; otherwise the
     * button is hidden. Nothing changes while order is null.
     */
    private void setDriverCallButtonVisibility(int setVisible) {
        if (order != null) {
            if (order.getTrip().isDriverCallAllowed()) {
                mPhoneCallButton.setVisibility(setVisible);
            } else {
                mPhoneCallButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the shared popup activity with a single OK button; "info_message" marks the popup as
     * informational.
     */
    private void setWarningPopUp(String title, String msg) {

        Intent i = new Intent(getActivity(), GenericPopup.class);
        i.putExtra("popup_resource", R.layout.new_popup_dialog);
        i.putExtra("btn_yes", true);
        i.putExtra("btn_no", false);
        i.putExtra("yes_btn_txt", getString(R.string.btn_ok_label));
        i.putExtra("title", title);
        i.putExtra("mess", msg);
        i.putExtra("image", false);
        i.putExtra("open_class", "info_message");
        this.startActivity(i);

    }

    /**
     * Height of the driver info card plus, when the additional-info card is visible, its height
     * and a 10 dp gap. resetMapToBounds adds 110 dp to this for the top camera padding so markers
     * stay clear of the cards.
     */
    public int getDriverInfoHeight() {
        int height = llDriverLayout.getHeight();
        if (mAdditionalInfoContainer.getVisibility() == View.VISIBLE) {
            height += mAdditionalInfoContainer.getHeight() + PixelUtils.dpToPx(getContext(), 10);
        }
        return height;
    }

    /**
     * Shows the cancel-reminder popup with the stored alarm time; passing true selects the
     * "alarm_unset" variant, whose answer onActivityResult handles under GENERIC_POPUP_ALARM.
     */
    final void dismissAlarmPopUp() {

        showAlarmPopUp("Reminder", "Reminder Set For " + mPreferencesStorage.getAlarmTime(order.getOrderId()), getResources().getString(R.string.btn_disable_alarm), getResources().getString(R.string.btn_cancel_alarm), true);
    }

    /**
     * Registers with EventBus and registers the local receivers for delay, trip start, boarding,
     * end, acceptance, cancellation, not-boarded, alarm-unset and start-tracking actions, plus a
     * context receiver for connectivity changes. Each has a matching unregister in onPause, so
     * these events arrive only while the screen is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        paused = false;
        cause = "on_Resume";

        mMapNavigationController.onResume();
        EventBus.getDefault().register(this);
        lastTimeCalculatingETA = -1;

        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(delayReceiver, new IntentFilter("com.calnovo.customer.DELAYED"));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(busEnrouteReceiver, new IntentFilter("com.calnovo.customer.START_TRIP"));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(startJourneyReceiver, new IntentFilter("com.calnovo.customer.START_JOURNEY"));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(endJourneyReceiver, new IntentFilter("com.calnovo.customer.END_JOURNEY"));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(acceptedJourneyReceiver, new IntentFilter("com.calnovo.customer.ACCEPTED"));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(canceledTripReceiver, new IntentFilter("com.calnovo.customer.CANCELED"));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(notBoardedReceiver, new IntentFilter("com.calnovo.customer.NOT_BOARDED"));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(trackingAlarmUnsetReceiver, new IntentFilter(getString(R.string.alarm_receiver)));
            getContext().registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(startTrackingReceiver, new IntentFilter("com.calnovo.customer.START_TRACKING"));
        }
    }

    /**
     * Stops the map controller, unregisters from EventBus and removes every receiver registered in
     * onResume. Unregister failures are logged instead of thrown, so a receiver that was not
     * registered, for example when getContext was null during onResume, does not crash the pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        paused = true;
        cause = "on_Pause";

        mMapNavigationController.onPause();
        EventBus.getDefault().unregister(this);
        internalUnregisterReceiver(delayReceiver);
        internalUnregisterReceiver(busEnrouteReceiver);
        internalUnregisterReceiver(acceptedJourneyReceiver);
        internalUnregisterReceiver(startJourneyReceiver);
        internalUnregisterReceiver(endJourneyReceiver);
        // the network receiver is registered on the context, not on the local broadcast manager
        if (getContext() != null) {
            try {
                getContext().unregisterReceiver(networkChangeReceiver);
            } catch (Exception exc) {
                Fabric.getLogger().e(TAG, exc.getMessage());
            }
        }
        internalUnregisterReceiver(canceledTripReceiver);
        internalUnregisterReceiver(notBoardedReceiver);
        internalUnregisterReceiver(startTrackingReceiver);
        internalUnregisterReceiver(trackingAlarmUnsetReceiver);
    }

    /**
     * EventBus handler for new driver routes: the route's arrival time is converted to minutes by
     * TimeUtils and rendered on the UI thread together with the route distance.
     */
    public void onEvent(NewDriverLocationEvent event) {
        getActivity().runOnUiThread(() -> setupDriverInfo(TimeUtils.getExtendedTimeInMinutes(event.getRoute().getEstimatedArrivalTime()), false, event.getRoute().getDistance()));
    }

    /**
     * Replaces the order with a freshly loaded copy. When setOrderConfirmed(true) was called and
     * the order is live, the cards and buttons hidden for unconfirmed orders come back and polling
     * and notification services start.
     */
    public void onNewOrderLoaded(Order order) {
        Log.i(TAG, "Receive new order: " + order);
        cause = "onNewOrder";
        this.order = order;

        if (isOrderConfirmed && order != null && !order.isFinished() && order.getOrderStatus() != Order.Status.PendingForCreation) {
            setDriverCallButtonVisibility(View.VISIBLE);
            if (layoutCardButtons != null) {
                layoutCardButtons.setVisibility(View.VISIBLE);
            }
            if (mAdditionalInfoContainer != null) {
                mAdditionalInfoContainer.setVisibility(View.VISIBLE);
            }
            keepFetchingTimeUntilArrival();
            Intents.startNotificationService(getContext());
            Intents.startPushNotificationService(getContext());
        }
        // Then the bars refresh, unfinished orders reload stops and start the pickup countdown,
        // and showDataOnMap redraws for the new status.
        if (getActivity() != null && order != null) {
            updateTimeInstantly();
            if (!order.isFinished()) {
                loadStopsData();
                updateTimeUntilPickup();
            }
        }
        showDataOnMap();
    }

    /**
     * Removes a local receiver; skipped without a context, and failures are logged.
     */
    private void internalUnregisterReceiver(BroadcastReceiver receiver) {
        if (getContext() != null) {
            try {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
            } catch (Exception exc) {
                Fabric.getLogger().e(TAG, exc.getMessage());
            }
        }
    }

    /**
     * Reacts to "com.calnovo.customer.DELAYED", which fetchLatestArrivalTime sends after each
     * arrival-time response. Only a rescheduled pickup time above zero resets the driver location
     * provider clock and refreshes the ETA text.
     */
    private class DelayReceiver extends RoboBroadcastReceiver {

        @Override
        protected void handleReceive(Context context, Intent intent) {
            if (order.getRescheduledPickupTime() > 0) {
                cause = "trip_delayed";
                mDriverLocationProvider.resetClock();
                updateTimeInstantly();
            }
        }
    }

    /**
     * Boarding broadcast for this order: the received order replaces the current one and is
     * written into the activity intent's "order" extra, the notification with id 0 is cleared,
     * trip and order are both marked Started and the provider clock is reset before the header and
     * bars switch to the boarded view. Broadcasts for other orders, or without an activity, are
     * ignored.
     */
    private class StartJourneyReceiver extends RoboBroadcastReceiver {

        @Inject
        private NotificationManager notificationManager = null;

        @Override
        protected void handleReceive(Context context, Intent intent) {
            Log.i(TAG, "Receive broadcast about starting order");
            cause = "boarded_order";
            logStatus();

            Order receivedOrder = intent.getParcelableExtra("order");
            if (receivedOrder != null && order != null) {
                if (receivedOrder.getOrderId() == order.getOrderId()) {
                    if (getActivity() == null) {
                        return;
                    }

                    getActivity().getIntent().putExtra("order", receivedOrder);
                    notificationManager.cancel(0);
                    order = receivedOrder;

                    order.getTrip().setTripStatus(Trip.Status.Started);
                    order.setOrderStatus(Order.Status.Started);
                    mDriverLocationProvider.resetClock();

                    changeTrackingHeader();
                    showAsBoardedOrder();
                    return;
                }
            }
        }
    }

    /**
     * Shows the set-reminder popup with the text from mssg; its Yes or No answer is handled in
     * onActivityResult.
     */
    public void setAlarmPopUp() {

        long eat = Math.max(0, TimeUnit.MILLISECONDS.toMinutes((order.getActualPickupTime() * 1000) - TimeUtils.getNow()));
        Log.d(TAG, " eat tracking frag: " + eat);

        showAlarmPopUp("Set reminder", mssg, getResources().getString(R.string.btn_yes_alarm), getResources().getString(R.string.btn_no_alarm), false);
    }

    /**
     * Launches the shared popup for a result with two buttons. With open_class false it is the set
     * variant ("alarm_set", with an image) and logs ALARM_VIEW with pickup time, current ETA and
     * lead time; with true it is the unset variant. Either way the answer comes back under
     * GENERIC_POPUP_ALARM.
     */
    public void showAlarmPopUp(String title, String message, String yes_txt, String no_txt, boolean open_class) {
        Intent i = new Intent(getActivity(), GenericPopup.class);
        i.putExtra("popup_resource", R.layout.new_popup_dialog);
        i.putExtra("btn_yes", true);
        i.putExtra("btn_no", true);
        i.putExtra("yes_btn_txt", yes_txt);
        i.putExtra("yes_no_txt", no_txt);
        i.putExtra("title", title);
        i.putExtra("mess", message);
        if (!open_class) {
            i.putExtra("image", true);
            i.putExtra("image_resource", R.drawable.reminder_popup);
            i.putExtra("open_class", "alarm_set");
            Map<Analytics.Parameter, String> parametersMap = new HashMap<>();
            parametersMap.put(Analytics.Parameter.PICKUP_TIME, String.valueOf(order.getEstimatedPickupTime()));
            parametersMap.put(Analytics.Parameter.ETA, String.valueOf(mEtaParameter));
            parametersMap.put(Analytics.Parameter.ALARM_WINDOW, String.valueOf(mPreferencesStorage.getStartAlarmTime()));
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.ALARM_VIEW, parametersMap);

        } else {
            i.putExtra("image", false);
            i.putExtra("open_class", "alarm_unset");
        }
        startActivityForResult(i, Intents.GENERIC_POPUP_ALARM);
    }

    /**
     * Single-button informational popup started without waiting for a result.
     */
    public void showPopUp(String title, String message, String yes_txt) {
        Intent i = new Intent(getActivity(), GenericPopup.class);
        i.putExtra("popup_resource", R.layout.new_popup_dialog);
        i.putExtra("btn_yes", true);
        i.putExtra("btn_no", false);
        i.putExtra("yes_btn_txt", yes_txt);
        i.putExtra("title", title);
        i.putExtra("mess", message);
        this.startActivity(i);
    }

    /**
     * Handles two request codes. The alarm branch reads the answer according to the stored state:
     * with a reminder set it reads "UNSET_ALARM", otherwise "SET_ALARM", and acts on "yes" in any
     * case. A null data intent changes nothing apart from clearing the click flag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == DIALOG_END_TRIP) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }

        if (requestCode == Intents.GENERIC_POPUP_ALARM) {
            if (mPreferencesStorage.isAlarmSet(order.getOrderId())) {
                if (data != null) {
                    if (data.getStringExtra("UNSET_ALARM").equalsIgnoreCase("yes")) {
                        stopAlarmService(order);
                        Map<Analytics.Parameter, String> parametersMap = new HashMap<>();
                        parametersMap.put(Analytics.Parameter.PICKUP_TIME, String.valueOf(order.getEstimatedPickupTime()));
                        parametersMap.put(Analytics.Parameter.ETA, String.valueOf(mEtaParameter));
                        parametersMap.put(Analytics.Parameter.ALARM_WINDOW, String.valueOf(mPreferencesStorage.getStartAlarmTime()));
                        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.ALARM_DISABLE, parametersMap);
                    }
                }
            } else {
                if (data != null) {
                    String set = data.getStringExtra("SET_ALARM");
                    if (set.equalsIgnoreCase("yes")) {
                        // A reminder needs more lead than the alarm window: with a 900 s window,
                        // an estimated pickup of 12 (below 15) shows the "Reminder Not Set"
                        // warning, while 15 or more schedules the alarm.
                        if (order.getEstimatedPickupTime() < (mPreferencesStorage.getStartAlarmTime() / 60)) {
                            setWarningPopUp("Reminder Not Set", "You can only set the reminder more than " + (mPreferencesStorage.getStartAlarmTime() / 60) + " min before the promised pickup time");
                        } else {
                            startAlarmService(set);
                        }
                    }
                }
            }
            // The click flag is cleared however the popup ended.
            isAlarmButtonClicked = false;
        }
    }


    /**
     * Cancels the reminder alarm for the given order, forgets it in preferences and resets the
     * button label. The PendingIntent is rebuilt as in startAlarmService, with the same receiver
     * class, data URI and request code, because AlarmManager.cancel matches on those and not on
     * extras. Canceled and elapsed orders, whose receivers call this, get no popup.
     */
    public void stopAlarmService(Order order1) {

        Intent alarmIntent = new Intent(getContext(), AlarmReceiver.class);
        alarmIntent.setData(Uri.parse("calnovo_alarm://" + "order_" + order1.getOrderId()));
        alarmIntent.putExtra("order", order1);
        // The long order id is narrowed to int for the request code; startAlarmService narrows the
        // same way, so both produce matching PendingIntents.
        pendingIntentAlarm = PendingIntent.getBroadcast(getContext(), (int) order1.getOrderId(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(pendingIntentAlarm);


        mPreferencesStorage.removeAlarm(order1.getOrderId());
        remindMeTv.setText(R.string.remind_me);
        if (order1.getOrderStatus() != Order.Status.Canceled && order1.getOrderStatus() != Order.Status.Elapsed) {
            setWarningPopUp("Reminder Cancelled", "");
        }
    }

    /**
     * Returns the formatted clock time of the reminder and the delay in milliseconds until it.
     * Pickup is stored in seconds and the lead time in seconds: with pickup 60 minutes away and a
     * 900 s lead, delay = 3,600,000 − 900,000 = 2,700,000 ms, so the reminder is due in 45
     * minutes. A pickup closer than the lead time gives a negative delay.
     */
    private Pair<String, Long> getAlarmTimeAndDelay() {


        long actualPickUpTime = TimeUnit.SECONDS.toMillis(order.getActualPickupTime());   //in millis

        long now = TimeUtils.getDateTime().getMillis();           //in millis

        long delay = actualPickUpTime - now - (mPreferencesStorage.getStartAlarmTime() * 1000L);

        long finalTime = now + delay;

        String str_time = DateUtils.formatTime(finalTime / 1000L);

        return new Pair<>(str_time, delay);
    }

    /**
     * Schedules the reminder when the answer is "yes": an RTC_WAKEUP alarm fires AlarmReceiver
     * after the computed delay, a TrackingAlarm with the order id and time text is saved for
     * isAlarmSet and getAlarmTime, the label switches to cancel, a confirmation popup opens and
     * ALARM_SET is logged. Any other answer only restores the "remind me" label.
     */
    private void startAlarmService(String set) {
        if (set.equalsIgnoreCase("yes")) {

            Intent alarmIntent = new Intent(getContext(), AlarmReceiver.class);
            alarmIntent.setData(Uri.parse("calnovo_alarm://" + "order_" + order.getOrderId()));
            alarmIntent.putExtra("order", order);

            // FLAG_UPDATE_CURRENT with the per-order data URI and request code means setting a
            // reminder twice for one order replaces the scheduled alarm rather than adding a
            // second one.
            pendingIntentAlarm = PendingIntent.getBroadcast(getContext(), (int) order.getOrderId(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Pair<String, Long> response = getAlarmTimeAndDelay();
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, TimeUtils.getNow() + response.getSecond(), pendingIntentAlarm);

            String message = response.getFirst();
            TrackingAlarm trackingAlarm = new TrackingAlarm();
            trackingAlarm.setOrderId(order.getOrderId());

            trackingAlarm.setMessage(message);

            mPreferencesStorage.addAlarm(trackingAlarm);

            remindMeTv.setText(R.string.cancel_reminder);
            setWarningPopUp("Reminder Set For " + message, "");

            Map<Analytics.Parameter, String> parametersMap = new HashMap<>();
            parametersMap.put(Analytics.Parameter.PICKUP_TIME, String.valueOf(order.getEstimatedPickupTime()));
            parametersMap.put(Analytics.Parameter.ETA, String.valueOf(mEtaParameter));
            parametersMap.put(Analytics.Parameter.ALARM_WINDOW, String.valueOf(mPreferencesStorage.getStartAlarmTime()));
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.ALARM_SET, parametersMap);

        } else {
            remindMeTv.setText(R.string.remind_me);
        }
    }

    /**
     * Lazily creates a slide listener that ignores slide events and returns the same instance on
     * later calls.
     */
    public SlidingUpPanelLayout.PanelSlideListener getPanelSlideListener() {
        if (listener == null) {
            listener = new PanelSlideListenerAdapter() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {

                }
            };
        }
        return listener;
    }

    /**
     * Loading indicator shown around the stop list and contract requests.
     */
    private void showProgressBar() {
        mLoading.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mLoading.setVisibility(View.INVISIBLE);
    }

    /**
     * Renders the top driver bar from minutes-to-arrival and the order and trip status. Negative
     * values mean the bus is at the pickup (-1 comes from updateInfo), 0 is passed when no route
     * ETA is available yet, and noData selects the stale-location warning. It also sends analytics
     * on large ETA jumps, keeps eta_message and eta_time, and logs the status at the end. Offline,
     * checkIfNoInternet writes its own text and nothing else here runs.
     */
    private void setupDriverInfo(long minutesBeforeArriving, boolean noData, long distance) {
        if (!checkIfNoInternet()) {
            Log.i(TAG, "minutes before bus arriving: " + minutesBeforeArriving);
            // Jumps are measured against the previous value before it is overwritten below: going
            // from 12 to 25 minutes is a jump of 13, which both sends BUS_ETA_DEVIATION (over 3)
            // and sets the more-than-ten flag used in logging.
            if (Math.abs(minutesBeforeArriving - mEtaParameter) > 3) {
                TrackingTripActivity activity = (TrackingTripActivity) getContext();
                if (activity != null) {
                    activity.sendAnalyticsForOrder(order, Analytics.Event.BUS_ETA_DEVIATION);
                }
            }
            if (Math.abs(minutesBeforeArriving - mEtaParameter) > 10) {
                isDeviationMoreThanTenMinutes = true;
            } else {
                isDeviationMoreThanTenMinutes = false;
            }
            distanceDriverCustomer = distance;
            mEtaParameter = minutesBeforeArriving;
            if (getActivity() != null) {
                // The bold span covers the first registration-length characters, so each formatted
                // string in this method is expected to start with the vehicle registration.
                if (noData) {
                    infoNotStarted.setVisibility(View.GONE);
                    eta_message = getString(R.string.tracking_trip_driver_warning, order.getDriver().getRegistration());
                    Spannable spannable = Spannable.Factory.getInstance().newSpannable(eta_message);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, order.getDriver().getRegistration().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mDriverInfo.setText(spannable);
                } else {
                    if (order.getOrderStatus() == Order.Status.Started && order.getTrip().getTripStatus() != Trip.Status.Finished) {
                        infoNotStarted.setVisibility(View.GONE);
                        eta_message = getString(R.string.tracking_trip_driver_info_started, order.getDriver().getRegistration());
                        Spannable spannable = Spannable.Factory.getInstance().newSpannable(eta_message);
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, order.getDriver().getRegistration().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (minutesBeforeArriving > 0) {
                            String etaTime = DateUtils.formatMinutes(getActivity(), minutesBeforeArriving);
                            eta_time = etaTime;
                            // Rider aboard a running trip: the value is time to the destination.
                            // Destination index minus last visited index minus 1 equals -1 only
                            // when the bus is at the destination, for example destination 7 and
                            // last visited 7, which switches to the reached text; otherwise the
                            // ETA text is used.
                            if ((destinationStopIndex - lastVisitedStopIndex - 1) != -1) {
                                String text = getString(R.string.tracking_trip_driver_info_started_new, order.getDriver().getRegistration(), etaTime);
                                spannable = Spannable.Factory.getInstance().newSpannable(text);
                                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, order.getDriver().getRegistration().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                // The green span covers the last etaTime.length() characters, so
                                // this text must end with the ETA.
                                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.green)), text.length() - etaTime.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                spannable = updateDestinationStopMessage();
                            }
                        }
                        mDriverInfo.setText(spannable);
                    } else if (order.getOrderStatus() == Order.Status.PendingForCreation && order.getTrip().getTripStatus() == Trip.Status.Accepted) {
                        infoNotStarted.setVisibility(View.GONE);
                        mAdditionalInfoContainer.setVisibility(View.GONE);
                        setDriverCallButtonVisibility(View.GONE);
                        layoutCardButtons.setVisibility(View.GONE);
                        StringBuilder firstDirection = new StringBuilder();
                        String pickup_time = calculateETA(order.getActualPickupTime());
                        eta_time = pickup_time;
                        long timeUntilPickup = getTimeUntilPickup();
                        Log.d(TAG, "minutesBeforeArriving:" + minutesBeforeArriving);
                        Log.d(TAG, "timeUntilPickup:" + timeUntilPickup);
                        if (timeUntilPickup > 21) {
                            eta_message = checkIfFirstStop(getString(R.string.tracking_trip_unavailable));
                            firstDirection.append("ETA: ").append(pickup_time).append(".").append(" ").append(eta_message);
                            Spannable spannable = Spannable.Factory.getInstance().newSpannable(firstDirection.toString());
                            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, ("ETA: " + pickup_time + ".").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mDriverInfo.setText(spannable);
                        } else if (minutesBeforeArriving > 0) {
                            String time = DateUtils.formatMinutes(getActivity(), minutesBeforeArriving);
                            lastCalculatedETAforPendingOrder = time;
                            eta_time = time;
                            if (lastTimeDriverLocationReceive == -1) {
                                eta_message = checkIfFirstStop(getString(R.string.tracking_trip_unavailable));
                                firstDirection.append("ETA: ").append(time).append(".").append(" ").append(eta_message);
                                Spannable spannable = Spannable.Factory.getInstance().newSpannable(firstDirection.toString());
                                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, ("ETA: " + time + ".").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                mDriverInfo.setText(spannable);
                            }
                        }
                    } else {
                        long timeUntilPickup = getTimeUntilPickup();
                        // Unconfirmed order on a running trip: 0 minutes falls back to time until
                        // pickup, a negative value means arrived and drops the kept ETA, and a
                        // positive value becomes the kept ETA. Until a progress sentence exists
                        // the bar shows "Fetching latest ETA ..." or the arrived text; after that
                        // it shows "ETA: <time>, <progress>" with the ETA part in bold.
                        if (order.getOrderStatus() == Order.Status.PendingForCreation && order.getTrip().getTripStatus() == Trip.Status.Started) {
                            infoNotStarted.setVisibility(View.GONE);
                            mAdditionalInfoContainer.setVisibility(View.GONE);
                            setDriverCallButtonVisibility(View.GONE);
                            layoutCardButtons.setVisibility(View.GONE);
                            String time = "";
                            Log.d(TAG, "minutesBeforeArriving:" + minutesBeforeArriving);
                            Log.d(TAG, "timeUntilPickup:" + timeUntilPickup);
                            if (minutesBeforeArriving == 0) {
                                time = DateUtils.formatMinutes(getActivity(), timeUntilPickup);
                                eta_time = time;
                            } else if (minutesBeforeArriving < 0) {
                                lastCalculatedETAforPendingOrder = null;
                            } else {
                                time = DateUtils.formatMinutes(getActivity(), minutesBeforeArriving);
                                eta_time = time;
                                lastCalculatedETAforPendingOrder = time;
                            }
                            if (lastVisitedStopDetailMsg == null) {
                                if (minutesBeforeArriving < 0) {
                                    eta_message = getString(R.string.bus_arrived);
                                } else {
                                    eta_message = "Fetching latest ETA ...";
                                }
                                mDriverInfo.setText(eta_message);
                            } else if (minutesBeforeArriving < 0) {
                                eta_message = getString(R.string.bus_arrived);
                                mDriverInfo.setText(eta_message);
                            } else {
                                StringBuilder etaTime = new StringBuilder();
                                etaTime.append("ETA: ").append(time);
                                eta_message = etaTime + ", " + lastVisitedStopDetailMsg;
                                Spannable spannable = Spannable.Factory.getInstance().newSpannable(eta_message);
                                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, etaTime.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                mDriverInfo.setText(spannable);
                            }
                        } else if (order.getTrip().getTripStatus() != Trip.Status.Finished && minutesBeforeArriving == -1) {
                            infoNotStarted.setVisibility(View.GONE);
                            eta_message = getString(R.string.tracking_trip_bus_is_near, order.getDriver().getRegistration());
                            Spannable spannable1 = Spannable.Factory.getInstance().newSpannable(eta_message);
                            spannable1.setSpan(new StyleSpan(Typeface.BOLD), 0, order.getDriver().getRegistration().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mDriverInfo.setText(spannable1);
                        } else if (order.getTrip().getTripStatus() != Trip.Status.Finished && minutesBeforeArriving >= 0) {
                            // before the trip starts, never show less than the time until the pickup
                            if (!order.isFinished() && order.getTrip().getTripStatus() != Trip.Status.Started) {
                                // Worked example for the floor: a route estimate of 4 minutes with
                                // 12 minutes until pickup shows 12.
                                minutesBeforeArriving = Math.max(minutesBeforeArriving, timeUntilPickup);
                            }
                            if (minutesBeforeArriving > 0) {
                                infoNotStarted.setVisibility(View.GONE);
                                String time = DateUtils.formatMinutes(getActivity(), minutesBeforeArriving);

                                eta_message = getString(R.string.tracking_trip_driver_info, order.getDriver().getRegistration(), time);

                                Spannable spannable = Spannable.Factory.getInstance().newSpannable(eta_message);

                                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, order.getDriver().getRegistration().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                // The green colour starts where the formatted time appears and
                                // runs to the end of the message; if the time is not found the
                                // text stays uncoloured.
                                int position = eta_message.indexOf(time); // Get the start position of the data
                                if (position != -1) { // do if the data is found
                                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.green)), position, eta_message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }

                                mDriverInfo.setText(spannable);

                                eta_time = time;
                            } else if (!order.isFinished() && order.getTrip().getTripStatus() != Trip.Status.Started && (order.getTrip().getTripStatus() != Trip.Status.Accepted || (TimeUnit.SECONDS.toMillis(order.getActualPickupTime()) <= TimeUtils.getNow()))) {
                                infoNotStarted.setVisibility(View.GONE);
                                eta_message = getString(R.string.tracking_trip_driver_info_delayed, order.getDriver().getRegistration());
                                Spannable spannable1 = Spannable.Factory.getInstance().newSpannable(eta_message);
                                spannable1.setSpan(new StyleSpan(Typeface.BOLD), 0, order.getDriver().getRegistration().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                mDriverInfo.setText(spannable1);
                            } else if (!order.isFinished()) {
                                infoNotStarted.setVisibility(View.GONE);
                                eta_message = getString(R.string.tracking_trip_driver_info_calculate_eta, order.getDriver().getRegistration());
                                Spannable spannable1 = Spannable.Factory.getInstance().newSpannable(eta_message);
                                spannable1.setSpan(new StyleSpan(Typeface.BOLD), 0, order.getDriver().getRegistration().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                mDriverInfo.setText(spannable1);
                            }

                        } else if ((order.getTrip().getTripStatus() == Trip.Status.Started && (order.getOrderStatus() != Order.Status.Canceled && order.getOrderStatus() != Order.Status.Finished))) {
                            // A started trip reaches this branch only with values below -1 (0 and
                            // above and -1 are taken earlier), and shows the calculating-ETA text
                            // unless the order is canceled or finished.
                            infoNotStarted.setVisibility(View.GONE);
                            eta_message = getString(R.string.tracking_trip_driver_info_calculate_eta, order.getDriver().getRegistration());
                            Spannable spannable1 = Spannable.Factory.getInstance().newSpannable(eta_message);
                            spannable1.setSpan(new StyleSpan(Typeface.BOLD), 0, order.getDriver().getRegistration().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mDriverInfo.setText(spannable1);
                        } else if (order.getOrderStatus() == Order.Status.Elapsed) {
                            infoNotStarted.setVisibility(View.GONE);
                            eta_message = getString(R.string.tracking_trip_driver_info_missed, order.getDriver().getRegistration());
                            Spannable spannable1 = Spannable.Factory.getInstance().newSpannable(eta_message);
                            spannable1.setSpan(new StyleSpan(Typeface.BOLD), 0, order.getDriver().getRegistration().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mDriverInfo.setText(spannable1);
                        } else {
                            // Remaining cases show only the bold registration, and eta_message
                            // mirrors the bar text.
                            infoNotStarted.setVisibility(View.GONE);
                            Spannable spannable = Spannable.Factory.getInstance().newSpannable(order.getDriver().getRegistration());
                            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, order.getDriver().getRegistration().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mDriverInfo.setText(spannable);
                            eta_message = mDriverInfo.getText().toString();
                        }
                    }
                }
            }
            // Logging follows every rendering, so each change of the bar produces a log entry with
            // the current cause.
            logStatus();

        }
    }

    /**
     * Writes a status log entry for live orders while not paused. When isOrderPlacedSuccessfully
     * is false, it also sends a one-time tracking-started event and an event when
     * NotificationService.compEta is 0 or more and differs from mEtaParameter. From Android 6.0 a
     * missing storage permission is requested once (remembered in preferences) and this entry is
     * skipped; onRequestPermissionsResult writes one when granted.
     */
    private void logStatus() {
        if (order != null && order.getOrderStatus() != Order.Status.PendingForCreation) {
            if (!paused) {
                TrackingTripActivity activity = (TrackingTripActivity) getContext();
                if (activity != null && !activity.isOrderPlacedSuccessfully()) {
                    if (!trackingLogged) {
                        activity.sendAnalyticsForOrder(order, Analytics.Event.BUS_BOOKING_TRACKING_STARTED);
                        trackingLogged = true;
                    }
                    if (NotificationService.compEta >= 0 && NotificationService.compEta != mEtaParameter) {
                        activity.sendAnalyticsForOrder(order, Analytics.Event.NOTIFICTION_TRACKING_ETA_DIFFERENT);
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (activity != null) {
                        if (ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            if (!mPreferencesStorage.isAskedLoggingPermission()) {
                                mPreferencesStorage.setAskedLoggingPermission(true);
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Intents.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                            }
                        } else {
                            logStatusWithPermission();
                        }
                    }
                } else {
                    logStatusWithPermission();
                }
            }
        }
    }


    /**
     * Gathers both bar texts, rider and driver positions, cause, outdated flag, ETA deviation flag
     * and distance into one LogEntry.
     */
    private void logStatusWithPermission() {
        LogEntry.loggerInput(getContext(), mPreferencesStorage, order, String.valueOf(mEtaParameter), getTopBarContent(), getBottomBarContent(), lastUserLocation, mDriverLocation, cause, isLocationOutdated, "Tracking Screen", isDeviationMoreThanTenMinutes, distanceDriverCustomer);
    }

    /**
     * Loads the trip's stop list on a new thread and applies it on the main thread, showing the
     * progress bar meanwhile. getListOfStops turns API errors into a null list, so updateStops
     * receives null instead of the error handler running.
     */
    final void loadStopsData() {
        subscribe(getListOfStops(order)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> showProgressBar())
                .doOnCompleted(() -> hideProgressBar())
                .subscribe(stops1 -> {
                    updateStops(stops1);
                }, e -> {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                    hideProgressBar();
                }));
    }


    /**
     * A null list keeps the previous stops but still redraws the map; a non-empty list also arms
     * the info icon to show when the trip will reach the pickup.
     */
    private void updateStops(List<Stop> stops1) {
        if (order != null) {
            if (stops1 != null) {
                stops.clear();
                stops.addAll(stops1);
            }

            showDataOnMap();

            if (stops1 != null && stops1.size() > 0) {
                infoNotStarted.setOnClickListener((View v) -> {
                    String text = getString(R.string.trip_will_reach, DateUtils.formatTime(order.getActualPickupTime()));
                    showPopUp(getString(R.string.info_title), text, getString(R.string.ok));
                });
            }
        }
    }


    /**
     * Chooses the view for the current statuses, after resetting the ETA timestamp and recording
     * finished, elapsed or canceled orders through setLastFinishedOrderId. Nothing happens until
     * the order has a trip with a status, and follow mode is turned off afterwards.
     */
    private void showDataOnMap() {
        lastTimeCalculatingETA = -1;

        if (order != null) {
            Trip.Status tripStatus = null;

            if (order.getTrip() != null) {
                tripStatus = order.getTrip().getTripStatus();
            }

            if (tripStatus != null) {
                Log.d(TAG, "trip status: " + tripStatus.toString());


                Order.Status orderStatus = order.getOrderStatus();

                if (orderStatus != null) {
                    Log.d(TAG, "order status: " + orderStatus.toString());

                }
                setLastFinishedOrderId(order);
                // The checks run in order: a Finished order takes the accepted view, and an order
                // Started on a Started trip takes showAsStartedTrip, not showAsBoardedOrder.
                // Combinations matching none get no view.
                if (order.getOrderStatus() == Order.Status.Pending) {
                    showAsPendingOrder();
                } else if (order.getOrderStatus() == Order.Status.Finished || (order.getOrderStatus() == Order.Status.Accepted && tripStatus != Trip.Status.Started)) {
                    showAsAcceptedOrder();
                } else if (tripStatus == Trip.Status.Started) {
                    showAsStartedTrip();
                } else if (order.getOrderStatus() == Order.Status.Started) {
                    showAsBoardedOrder();
                } else if (order.getOrderStatus() == Order.Status.PendingForCreation && tripStatus == Trip.Status.Accepted) {
                    showAsPendingOrderForConfirmation();
                }

                mMapNavigationController.setFollowCurrentLocation(false);
            }
        }
    }

    /**
     * Schedules the start of driver tracking relative to pickup. The previous one-shot alarm is
     * cancelled first, so rescheduling replaces it. With 45 minutes to go the alarm for
     * DriverTrackingAlarmReceiver is set 24 minutes (1,440,000 ms) from now, 21 minutes before
     * pickup; at 21 minutes or less the start-tracking broadcast is sent at once.
     */
    private void setAlarmToTrackDriver() {
        long timeUntilPickup = getTimeUntilPickup();
        Context activity = getActivity();

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, DriverTrackingAlarmReceiver.class);
        intent.setData(Uri.parse("calnovo_alarm://start_driver_tracking"));

        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        alarmManager.cancel(pendingIntent);
        if (timeUntilPickup > 21) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (timeUntilPickup - 21) * 60 * 1000, pendingIntent);
        } else {
            sendStartTrackingBroadcast(getContext());
        }
    }

    /**
     * Local broadcast that StartTrackingReceiver turns into a driver-location subscription; it is
     * delivered only while that receiver is registered between onResume and onPause. A null
     * context is ignored.
     */
    public static void sendStartTrackingBroadcast(Context context) {
        if (context != null) {
            Intent intent = new Intent("com.calnovo.customer.START_TRACKING");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Pending order view: shows the info card unless finished, then starts tracking at once when
     * pickup is 21 minutes away or less; further out it starts the per-minute pickup countdown and
     * shows the tracking-not-yet-available text. The map is redrawn at the end.
     */
    private void showAsPendingOrder() {
        Log.d(TAG, "showAsPendingOrder");
        cause = "showAsPendingOrder";
        if (!order.isFinished()) {
            mAdditionalInfoContainer.setVisibility(View.VISIBLE);
            mAdditionalInfoContainer.setAlpha(1);
            logStatus();
        } else {
            mAdditionalInfoContainer.setVisibility(View.GONE);
            logStatus();
        }
        if (getTimeUntilPickup() <= 21) {
            initializeLocatingVehicleText();
            sendStartTrackingBroadcast(getContext());
        } else {
            updateTimeUntilPickup();
            mAdditionalInfo.setText(checkIfFirstStop(getString(R.string.tracking_trip_unavailable)));
            logStatus();
        }
        loadMapData(order.getOrderStatus());

    }

    public void setOrderConfirmed(boolean orderConfirmed) {
        this.isOrderConfirmed = orderConfirmed;
    }

    /**
     * Requests the stop points of the order's cab trip; any error is replaced by a single null
     * item, so the stream completes normally.
     */
    private Observable<List<Stop>> getListOfStops(Order order) {
        return mApi.getCabTrips().getStopPoints(order.getCabTripId()).onErrorResumeNext((Throwable exc) -> Observable.just(null));
    }

    /**
     * Stops location delivery to the listener registered by subscribeToDriverLocation, recycles
     * cached marker bitmaps that are still alive and detaches the map click listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("disconnection status", "on destroy");
        if (order != null && driverListener != null) {
            mDriverLocationProvider.stopReceivingLocation(order, driverListener);
        }

        // Each bitmap is recycled and its reference cleared before the cache is emptied, so the
        // cache cannot hand a recycled bitmap to a marker later.
        for (Map.Entry<String, WeakReference<Bitmap>> entry : markersBitmap.entrySet()) {
            WeakReference<Bitmap> bitmapWeakReference = entry.getValue();
            if (bitmapWeakReference.get() != null) {
                bitmapWeakReference.get().recycle();
                bitmapWeakReference.clear();
            }
        }

        markersBitmap.clear();

        if (mapFragment != null && mapFragment.getMap() != null) {
            mapFragment.getMap().setOnMapClickListener(null);
        }
    }


    /**
     * Builds the rotated, centre-anchored bus icon. If building the descriptor throws, the maps
     * library is initialized and the build retried once; a second failure is reported and null is
     * returned.
     */
    private MarkerOptions generateBusMarker(LatLng position, double rotation) {
        try {
            return new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_vehicle))
                    .position(position)
                    .anchor(0.5f, 0.5f)
                    .rotation((float) rotation)
                    .visible(true);
        } catch (Exception exception) {
            MarkerOptions markerOptions = null;
            Crashlytics.logException(exception);
            Log.e(TAG, "bus marker me kat gya 1 ", exception);
            try {
                MapsInitializer.initialize(getActivity().getApplicationContext());
                markerOptions = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_vehicle))
                        .position(position)
                        .anchor(0.5f, 0.5f)
                        .rotation((float) rotation)
                        .visible(true);
            } catch (Exception exception1) {
                Crashlytics.logException(exception1);
                markerOptions = null;
                Log.e(TAG, "bus marker me kat gya 2", exception1);
            }
            return markerOptions;
        }
    }

    private MarkerOptions generateUserMarker(LatLng position) {
        return new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.user))
                .position(position)
                .visible(true);
    }

    /**
     * Builds the pickup marker at the order's start location from a bitmap of the pickup layout
     * labelled with the pickup stop code. The bitmap comes from the weak cache when still alive
     * and is rebuilt otherwise. Returns null when the fragment is detached or the bitmap could not
     * be kept.
     */
    @Nullable
    private MarkerOptions generatePickupMarker() {
        if (getActivity() == null) {
            return null;
        }
        WeakReference<Bitmap> bitmapWeakReference = markersBitmap.get("pickup");

        if (bitmapWeakReference == null || bitmapWeakReference.get() == null) {
            if (getActivity() == null) {
                return null;
            }
            // A cleared reference is removed before the new one is stored, so the cache holds one
            // entry per key.
            if (bitmapWeakReference != null) {
                bitmapWeakReference.clear();
                markersBitmap.remove("pickup");
            }

            Bitmap bm = MapUtils.createBitmapFromView(getActivity(), R.layout.marker_pickup, (order.getPickupStop().getCode()));
            bitmapWeakReference = new WeakReference<>(bm);
            markersBitmap.put("pickup", bitmapWeakReference);
        }
        if (bitmapWeakReference != null && bitmapWeakReference.get() != null) {
            return new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmapWeakReference.get()))
                    .position(order.getStartLocation().getLatLng())
                    .visible(true);
        }

        return null;
    }

    /**
     * Same caching scheme for the drop marker at the order's end location; orders without a
     * destination stop get null, which loadMapData skips.
     */
    private MarkerOptions generateStopMarker() {
        if (getActivity() == null) {
            return null;
        }
        if (order.getDestinationStop() != null) {

            WeakReference<Bitmap> bitmapWeakReference = markersBitmap.get("drop");

            if (bitmapWeakReference == null || bitmapWeakReference.get() == null) {
                if (getActivity() == null) {
                    return null;
                }
                if (bitmapWeakReference != null) {
                    bitmapWeakReference.clear();
                    markersBitmap.remove("drop");
                }

                Bitmap bm = MapUtils.createBitmapFromView(getActivity(), R.layout.marker_drop, (order.getDestinationStop().getCode()));
                bitmapWeakReference = new WeakReference<>(bm);
                markersBitmap.put("drop", bitmapWeakReference);
            }
            if (bitmapWeakReference != null && bitmapWeakReference.get() != null) {
                return new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmapWeakReference.get()))
                        .position(order.getEndLocation().getLatLng())
                        .visible(true);
            }
        }

        return null;
    }

    private MarkerOptions generateTransitDebugMarker(@NonNull Stop stop) {
        if (getActivity() == null) {
            return null;
        }
        WeakReference<Bitmap> bitmapWeakReference = markersBitmap.get(stop.getCode());
        if (bitmapWeakReference == null || bitmapWeakReference.get() == null) {
            if (getActivity() == null) {
                return null;
            }
            if (bitmapWeakReference != null) {
                bitmapWeakReference.clear();
                markersBitmap.remove(stop.getCode());
            }

            Bitmap bm = MapUtils.createBitmapFromView(getActivity(), R.layout.marker_pickup, (stop.getCode()));
            bitmapWeakReference = new WeakReference<>(bm);
            markersBitmap.put(stop.getCode(), bitmapWeakReference);
        }
        if (bitmapWeakReference != null && bitmapWeakReference.get() != null) {
            return new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmapWeakReference.get()))
                    .position(new LatLng(stop.getLat(), stop.getLng()))
                    .visible(true);
        } else {
            return null;
        }
    }

    /**
     * Route point for the pickup stop; the walking route is the caller and passes true.
     */
    private GeoPoint generatePickupPoint(boolean highlighted) {
        if (getActivity() == null) {
            return null;
        }
        GeoPoint geoPoint = new GeoPoint(order.getStartLocation().getLatLng());
        if (highlighted) {
            geoPoint.setColor(R.color.green);
        } else {
            geoPoint.setColor(R.color.blue);
        }
        return geoPoint;
    }

    private GeoPoint generateUserPoint(LatLng location) {
        if (getActivity() == null) {
            return null;
        }
        return new GeoPoint(location, ContextCompat.getColor(getContext(), R.color.green));
    }

    private GeoPoint generateTransitPoint(Stop stop) {
        if (getActivity() == null) {
            return null;
        }
        return new GeoPoint(new LatLng(stop.getLat(), stop.getLng()), ContextCompat.getColor(getContext(), R.color.blue));
    }

    /**
     * Walking route for the rider: two points, from the current position to the pickup stop.
     */
    private List<GeoPoint> createUserRoute(LatLng location) {
        List<GeoPoint> points = new ArrayList<>();
        points.add(generateUserPoint(location));
        points.add(generatePickupPoint(true));

        return points;
    }

    /**
     * Route points for the bus leg, both ends included: with pickup at index 2 and destination at
     * index 5 it yields stops 2, 3, 4 and 5. If either stop is missing from the list the result is
     * empty and loadMapData draws no route.
     */
    private List<GeoPoint> createBusRoute() {
        List<GeoPoint> points = new ArrayList<>();

        if (stops != null) {
            int startIndex = stops.indexOf(order.getPickupStop());
            int endIndex = stops.indexOf(order.getDestinationStop());
            if (startIndex != -1 && endIndex != -1) {
                for (int i = startIndex; i < endIndex + 1; i++) {
                    points.add(generateTransitPoint(stops.get(i)));
                }
            }
        } else {
            if (order.getPickupStop() != null) {
                points.add(generateTransitPoint(order.getPickupStop()));
            }
            if (order.getDestinationStop() != null) {
                points.add(generateTransitPoint(order.getDestinationStop()));
            }
        }
        return points;
    }

    /**
     * True when the stop just before the bus's next stop is the pickup: with pickup at 3 and next
     * stop at 4, 4 − 1 = 3 matches. An unknown next stop gives -1 − 1 = -2, which no indexOf
     * result equals.
     */
    private boolean isBusArrived(@NonNull DriverLocation driverLocation) {
        Stop nextStop = findStopById(stops, driverLocation.getNextStopPointId());
        int lastTransitIndex = stops.indexOf(nextStop) - 1;
        return lastTransitIndex == stops.indexOf(order.getPickupStop());
    }

    private List<GeoPoint> createBusRouteToPickupStop(DriverLocation driverLocation) {
        if (driverLocation == null) {
            return null;
        }
        List<GeoPoint> points = new ArrayList<>();
        points.add(new GeoPoint(driverLocation.getLatLng()));

        Stop nextStop = findStopById(stops, driverLocation.getNextStopPointId());
        if (nextStop != null) {
            int startIndex = stops.indexOf(nextStop);
            int endIndex = stops.indexOf(order.getPickupStop());
            if (startIndex != -1 && endIndex != -1) {
                for (int i = startIndex; i < endIndex + 1; i++) {
                    points.add(generateTransitPoint(stops.get(i)));
                }
            }
        } else {
            points.add(generateTransitPoint(order.getPickupStop()));
        }
        return points;
    }

    /**
     * Linear search by stop id; a null id or no match returns null.
     */
    @Nullable
    public static Stop findStopById(@NonNull List<Stop> stops, @Nullable String stopId) {
        if (stopId == null) {
            return null;
        }
        for (Stop stop : stops) {
            if (stopId.equals(stop.getId())) {
                return stop;
            }
        }
        return null;
    }

    /**
     * Accepted or finished order view, following the same steps as showAsPendingOrder with null
     * checks on the info views.
     */
    private void showAsAcceptedOrder() {
        Log.d(TAG, "showAsAcceptedOrder");
        cause = "showAsAcceptedOrder";
        if (!order.isFinished()) {
            if (mAdditionalInfo != null) {
                mAdditionalInfoContainer.setVisibility(View.VISIBLE);
                mAdditionalInfoContainer.setAlpha(1);
            }
            logStatus();
        } else {
            if (mAdditionalInfoContainer != null) {
                mAdditionalInfoContainer.setVisibility(View.GONE);
            }
            logStatus();
        }

        if (getTimeUntilPickup() <= 21) {
            initializeLocatingVehicleText();
            sendStartTrackingBroadcast(getContext());

        } else {
            updateTimeUntilPickup();
            if (mAdditionalInfo != null) {
                mAdditionalInfo.setText(checkIfFirstStop(getString(R.string.tracking_trip_unavailable)));
            }
            logStatus();
        }
        loadMapData(order.getOrderStatus());

    }


    /**
     * Replaces the given message with the trip-will-start-from-your-stop text, including the
     * pickup time, when the pickup is the first stop of the trip.
     */
    private String checkIfFirstStop(String infoMsg) {
        if (isPickupFirstStop(order)) {
            infoMsg = getString(R.string.trip_will_start_your_stop, DateUtils.formatTime(order.getActualPickupTime()));
        }
        return infoMsg;
    }

    /**
     * Compares the pickup with the first loaded stop through Stop equality; false while the stop
     * list is empty.
     */
    private boolean isPickupFirstStop(Order order) {
        if (stops != null && stops.size() > 0) {
            return order.getPickupStop().equals(stops.get(0));
        }
        return false;
    }

    /**
     * View for an order awaiting creation on an accepted trip: the info card is hidden and the bar
     * shows "ETA: <time>." in bold followed by the availability text, then tracking is scheduled
     * through setAlarmToTrackDriver and the map is drawn with follow mode off.
     */
    private void showAsPendingOrderForConfirmation() {
        Log.d(TAG, "showAsPendingOrder");
        cause = "showAsPendingForCreation";
        if (order.getOrderStatus() == Order.Status.PendingForCreation) {
            infoNotStarted.setVisibility(View.GONE);
            mAdditionalInfoContainer.setVisibility(View.GONE);
            String msg = getString(R.string.tracking_trip_unavailable);
            StringBuilder firstDirection = new StringBuilder();
            firstDirection.append("ETA: ").append(calculateETA(order.getActualPickupTime())).append(".");
            // The length is taken before the message is appended so the bold span covers only the
            // ETA part.
            int etaLength = firstDirection.length();

            msg = checkIfFirstStop(msg);
            firstDirection.append(" ").append(msg);
            Spannable spannable = Spannable.Factory.getInstance().newSpannable(firstDirection.toString());
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, etaLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mDriverInfo.setText(spannable);
            logStatus();
            setAlarmToTrackDriver();
        }
        mMapNavigationController.setFollowCurrentLocation(false);
        loadMapData(order.getOrderStatus());
    }

    /**
     * Both values are in seconds: a pickup 1800 s ahead gives delta 1800, which DateUtils turns
     * into readable remaining time; a past pickup gives a negative delta.
     */
    public String calculateETA(long seconds) {
        long toMillis = DateUtils.getCalender().getTimeInMillis() / 1000;
        long delta = seconds - toMillis;
        return DateUtils.getReadableRemainingTime(delta);
    }

    /**
     * Bus on its way with the rider not yet aboard: polling and countdown are cancelled, the info
     * card shows the locating text, the bar is drawn with 0 until route timings arrive, and driver
     * tracking starts.
     */
    private void showAsStartedTrip() {
        Log.d(TAG, "showAsStartedTrip");
        cause = "showAsStartedTrip";
        initializeLocatingVehicleText();
        loadMapData(order.getOrderStatus());
        try {
            unsubscribe(KEY_QUERY_COUNTER);
            fetchingTimeUntilArrival = false;
            unsubscribe(KEY_PICKUP_TIME_COUNTER);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        setupDriverInfo(0, false, 0);
        logStatus();
        sendStartTrackingBroadcast(getContext());
    }

    /**
     * Rider aboard: same steps as the started-trip view, and the reminder row is hidden as well.
     */
    private void showAsBoardedOrder() {
        Log.d(TAG, "showAsBoardedOrder");
        cause = "showAsBoardedOrder";
        initializeLocatingVehicleText();
        loadMapData(order.getOrderStatus());
        Log.d("Reminder", "lone 1455");
        hideReminderLayout();
        try {
            unsubscribe(KEY_QUERY_COUNTER);
            fetchingTimeUntilArrival = false;
            unsubscribe(KEY_PICKUP_TIME_COUNTER);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        setupDriverInfo(0, false, 0);
        logStatus();
        sendStartTrackingBroadcast(getContext());
    }

    /**
     * Hides the reminder row and its separator together.
     */
    private void hideReminderLayout() {
        mReminderLayout.setVisibility(View.GONE);
        buttonSeparator.setVisibility(View.GONE);
    }

    /**
     * Starts driver tracking for orders with a driver: arms the outdated-location watchdog and
     * hands one lazily created listener to the provider. Reusing the listener lets onDestroy pass
     * the same instance to stopReceivingLocation.
     */
    private void subscribeToDriverLocation() {
        if (order != null) {
            if (order.getDriver() != null) {
                Log.d(TAG, "cab_" + order.getDriver().getCabId());
                startTrackingTimeFromLastDriverLocationUpdate();
                if (driverListener == null) {
                    driverListener = new DriverLocationProvider.Listener() {
                        @Override
                        public void onDriverLocationRouteReceive(android.support.v4.util.Pair<com.calnovo.customer.models.Stops, Route> stopsRoutePair) {
                            // Route results are handed to a new TrackingFragmentLocationListener
                            // for each call.
                            new TrackingFragmentLocationListener(TrackingFragment.this).onDriverLocationRouteReceive(stopsRoutePair);
                        }

                        @Override
                        public void onDriverLocationReceive(DriverLocation location) {
                            if (location == null) {
                                return;
                            }
                            // Before the first fix is recorded below, the bar is refreshed from
                            // time until pickup.
                            if (lastTimeDriverLocationReceive == -1) {
                                setupDriverInfo(getTimeUntilPickup(), false, 0);
                            }
                            if (order.getTrip() != null && order.getTrip().getTripStatus() == Trip.Status.Accepted) {
                                if (mDriverLocation == null) {
                                    setupDriverInfo(getTimeUntilPickup(), false, 0);
                                }
                            }
                            mDriverLocation = location;
                            lastTimeDriverLocationReceive = TimeUtils.getNow();
                            isLocationOutdated = false;

                            // The bus marker moves only once the trip has started; earlier fixes
                            // only update timing and the watchdog.
                            if (order.getTrip().getTripStatus() == Trip.Status.Started) {

                                cause = "new driver location";
                                updateBusMarker(mDriverLocation);
                                mMapNavigationController.setFollowCurrentLocation(false);

                            }
                            // Restarting the watchdog on every fix makes its 60 s interval start
                            // over, so ticks happen only after a minute without fixes.
                            try {
                                unsubscribe(TRACKING_DRIVER_LOCATION);
                                subscribedToOutdatedLocation = false;
                            } catch (Exception e) {
                                subscribedToOutdatedLocation = false;
                            }
                            startTrackingTimeFromLastDriverLocationUpdate();
                        }
                    };
                }
                mDriverLocationProvider.startReceivingLocation(order, driverListener);
            }
        }
    }

    /**
     * Text for a bus heading to its first stop, worded differently when that first stop is the
     * rider's pickup.
     */
    private String getFirstStopMessage() {
        return getString(isPickupFirstStop(order) ? R.string.driver_reaching_your_stop : R.string.driver_reaching_first_stop);
    }

    /**
     * Writes the progress sentence from stop indices. Before boarding, the local count is
     * pickStopIndex − lastVisitedStopIndex − 1: pickup 5 and last visited 2 gives 2 (stops-away
     * text), last visited 4 gives 0 (on its way), 5 gives -1 (at the pickup), and 6 gives -2, a
     * bus past the pickup, which shows a toast unless finished and closes the activity. A null
     * stop name means no stop has been passed yet.
     */
    private void setAdditionalInfoText(Order order, String pickUpstop) {
        mAdditionalInfoContainer.setVisibility(View.VISIBLE);
        int lastVisitedStopIndex = this.pickStopIndex - this.lastVisitedStopIndex - 1;
        int busNotArrivedStops = destinationStopIndex - this.lastVisitedStopIndex - 1;
        // Order status is compared here through its string form "started".
        if (!order.getStatus().equals("started")) {
            if (pickUpstop == null) {
                lastVisitedStopDetailMsg = getFirstStopMessage();
            } else {
                if (lastVisitedStopIndex > 1) {
                    lastVisitedStopDetailMsg = getString(R.string.crossed_stops_away, pickUpstop, lastVisitedStopIndex);
                } else if (lastVisitedStopIndex == 1) {
                    lastVisitedStopDetailMsg = getString(R.string.crossed_stop_away, pickUpstop, lastVisitedStopIndex);
                } else if (lastVisitedStopIndex == 0) {
                    lastVisitedStopDetailMsg = getString(R.string.crossed_on_way, pickUpstop);
                } else if (lastVisitedStopIndex == -1) {
                    if (order.getOrderStatus() == Order.Status.PendingForCreation) {
                        lastVisitedStopDetailMsg = getString(R.string.vehicle_reached_stop);
                    } else {
                        lastVisitedStopDetailMsg = getString(R.string.please_board);
                    }
                } else if (lastVisitedStopIndex < -1) {
                    lastVisitedStopDetailMsg = getString(R.string.crossed_your_stop);
                    mAdditionalInfoContainer.setVisibility(View.GONE);
                    if (order.getOrderStatus() != Order.Status.Finished) {
                        ToastFactory.showInfoToast(getContext(), lastVisitedStopDetailMsg);
                    }
                    TrackingTripActivity activity = (TrackingTripActivity) getContext();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }
        } else {
            // After boarding the count is measured to the destination: destination 9 and last
            // visited 6 gives 2 stops to go, 8 gives 0 (destination is next), 9 gives -1 (arrived:
            // the bar switches to the reached text and the status is logged), and 10 gives -2,
            // which clears the text and closes the activity.
            if (busNotArrivedStops > 1) {
                lastVisitedStopDetailMsg = getString(R.string.crossed_stops_to, pickUpstop, busNotArrivedStops);
            } else if (busNotArrivedStops == 1) {
                lastVisitedStopDetailMsg = getString(R.string.crossed_stop_to, pickUpstop, busNotArrivedStops);
            } else if (busNotArrivedStops == 0) {
                lastVisitedStopDetailMsg = getString(R.string.crossed_stop_next, pickUpstop);
            } else if (busNotArrivedStops == -1) {
                lastVisitedStopDetailMsg = getString(R.string.destination_arrive);
                mDriverInfo.setText(updateDestinationStopMessage());
                logStatus();
            } else if (busNotArrivedStops < -1) {
                lastVisitedStopDetailMsg = "";
                mAdditionalInfoContainer.setVisibility(View.GONE);
                TrackingTripActivity activity = (TrackingTripActivity) getContext();
                if (activity != null) {
                    activity.finish();
                }
            }
        }
        mAdditionalInfo.setText(lastVisitedStopDetailMsg);
    }

    /**
     * Reached-destination text with the registration in bold.
     */
    private Spannable updateDestinationStopMessage() {
        String text1 = getString(R.string.tracking_trip_driver_info_started_reached, order.getDriver().getRegistration());
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text1);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, order.getDriver().getRegistration().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Derives the bus's progress from a driver location. On an accepted trip the card says whether
     * the driver is finishing another cab trip or heading to the first stop, and confirmed orders
     * stop there. Otherwise pickup and destination indices are computed once, the last passed stop
     * is found by previous stop id or else by last visited stop name, and setAdditionalInfoText
     * writes the sentence. Unconfirmed orders then get it moved into the bar with the kept ETA.
     */
    private void updateLastVisitedStopData(DriverLocation driverLocation, Order order) {

        // Driver callbacks can arrive after the fragment is detached, when getString and the views
        // are unusable.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        Trip.Status tripStatus = null;
        if (order.getTrip() != null) {
            tripStatus = order.getTrip().getTripStatus();
        }

        if (tripStatus != null && tripStatus.equals(Trip.Status.Accepted)) {
            // A non-null cab trip id on the location that differs from the order's means the
            // vehicle is still on another trip. This reads mDriverLocation, which the listener
            // sets before updateBusMarker runs.
            if (mDriverLocation.getCabTripId() != null && !order.getCabTripId().equals(mDriverLocation.getCabTripId())) {
                lastVisitedStopDetailMsg = getString(R.string.driver_finishing_last_trip);
            } else {
                lastVisitedStopDetailMsg = getFirstStopMessage();
            }
            if (order.getOrderStatus() != Order.Status.PendingForCreation) {
                mAdditionalInfoContainer.setVisibility(View.VISIBLE);
                mAdditionalInfo.setText(lastVisitedStopDetailMsg);
                return;
            }
        }

        if (order.getTrip().getTripStatus() != Trip.Status.Accepted || order.getOrderStatus() != Order.Status.PendingForCreation) {

            // An index stays -1 when the stop is not in the list, and the next call tries again.
            if (pickStopIndex == -1) {
                pickStopIndex = stops.indexOf(order.getPickupStop());
            }
            if (destinationStopIndex == -1) {
                destinationStopIndex = stops.indexOf(order.getDestinationStop());
            }
            // A previous stop id that is not in the list is handled like no stop passed yet.
            if (driverLocation.getPreviousStopPointId() != null) {
                Stop previousStop = findStopById(stops, driverLocation.getPreviousStopPointId());
                if (previousStop == null) {
                    setAdditionalInfoText(order, null);
                } else {
                    lastVisitedStopIndex = stops.indexOf(previousStop);
                    setAdditionalInfoText(order, previousStop.getName());
                }
            } else if (driverLocation.getLastVisitedStop() == null) {
                // Neither a previous stop id nor a last visited name: the card is hidden.
                mAdditionalInfoContainer.setVisibility(View.GONE);
            } else if (driverLocation.getLastVisitedStop().equals("no_stops_arrived")) {
                // The "no_stops_arrived" value is handled like no stop passed yet.
                setAdditionalInfoText(order, null);
            } else {
                // The name scan runs only when the reported name changes; the first stop with a
                // matching name wins.
                if (lastVisitedStopName == null || !lastVisitedStopName.equals(driverLocation.getLastVisitedStop())) {
                    for (int i = 0; i < stops.size(); i++) {
                        if (stops.get(i).getName().equals(driverLocation.getLastVisitedStop())) {
                            lastVisitedStopIndex = i;
                            lastVisitedStopName = stops.get(i).getName();
                            break;
                        }
                    }
                }
                setAdditionalInfoText(order, driverLocation.getLastVisitedStop());
            }
        }

        if (order.getOrderStatus() == Order.Status.PendingForCreation) {
            updateLastVisitedStopNameWithETA(lastVisitedStopDetailMsg);
        }
    }

    private void setAdditionalInfoText(Order order, String pickUpstop, String body_msg) {
        int lastVisitedStopIndex = this.pickStopIndex - this.lastVisitedStopIndex - 1;
        int busNotArrivedStops = destinationStopIndex - this.lastVisitedStopIndex - 1;
        if (!order.getStatus().equals("started")) {
            if (lastVisitedStopIndex > 1) {
                body_msg = getString(R.string.crossed_stops_away, pickUpstop, lastVisitedStopIndex);
            } else if (lastVisitedStopIndex == 1) {
                body_msg = getString(R.string.crossed_stop_away, pickUpstop, lastVisitedStopIndex);
            } else if (lastVisitedStopIndex == 0) {
                body_msg = getString(R.string.crossed_on_way, pickUpstop);
            } else if (lastVisitedStopIndex < 0) {
                body_msg = getString(R.string.please_board);
            }
        } else {
            if (busNotArrivedStops > 1) {
                body_msg = getString(R.string.crossed_stops_away, pickUpstop, busNotArrivedStops);
            } else if (busNotArrivedStops == 1) {
                body_msg = getString(R.string.crossed_stop_away, pickUpstop, busNotArrivedStops);
            } else if (busNotArrivedStops == 0) {
                body_msg = getString(R.string.crossed_stop_next, pickUpstop);
            } else if (busNotArrivedStops < 0) {
                body_msg = getString(R.string.destination_arrive);
            }
        }

        mAdditionalInfo.setText(body_msg);
    }

    /**
     * Moves the progress message into the bar for unconfirmed orders, prefixed with "ETA: <time>."
     * in bold when an ETA has been kept; the info card is hidden because its text now sits in the
     * bar. A null message becomes empty text.
     */
    private void updateLastVisitedStopNameWithETA(String lastVisitedStopMsg) {
        String lastETA = lastCalculatedETAforPendingOrder;
        mAdditionalInfoContainer.setVisibility(View.GONE);
        if (lastVisitedStopMsg == null) {
            lastVisitedStopMsg = "";
        }

        if (lastETA != null) {
            StringBuilder firstDirection = new StringBuilder();
            firstDirection.append("ETA: ").append(lastETA).append(".");
            firstDirection.append(" ").append(lastVisitedStopMsg);
            Spannable spannable = Spannable.Factory.getInstance().newSpannable(firstDirection.toString());
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, ("ETA: " + lastETA + ".").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mDriverInfo.setText(spannable);
        } else {
            mDriverInfo.setText(lastVisitedStopMsg);
        }

    }

    /**
     * Starts a 60 s interval that checks how fresh the last driver fix is, broadcasts
     * "com.calnovo.customer.OUTDATED_LOCATION" with the result and refreshes the texts.
     */
    private void startTrackingTimeFromLastDriverLocationUpdate() {

        if (subscribedToOutdatedLocation) {
            return;
        }

        subscribe(TRACKING_DRIVER_LOCATION, Observable.interval(60L, 60L, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    Trip.Status tripStatus = null;
                    if (order.getTrip() != null) {
                        tripStatus = order.getTrip().getTripStatus();
                    }
                    // Without any fix yet the location is not outdated; with one received 60 s
                    // ago, 60,000 ms exceeds 25,000 ms and it is.
                    isLocationOutdated = (mDriverLocation != null && (TimeUtils.getNow() - lastTimeDriverLocationReceive) > (MAX_TIME_BETWEEN_DRIVER_LOCATION_UPDATE_BEFORE_WARNING));
                    Intent intent = new Intent("com.calnovo.customer.OUTDATED_LOCATION");
                    intent.putExtra("outdated_location", isLocationOutdated);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    cause = "periodic_outdated_location";
                    // Accepted trip: the value is the larger of time until pickup and a route
                    // estimate from a fresh location; the card shows locating text while outdated
                    // and online, or not-started text before any fix, and the bar is redrawn.
                    if (tripStatus != null && tripStatus.equals(Trip.Status.Accepted)) {
                        long maxTime = getTimeUntilPickup();

                        long distance = 0;
                        if (channelRoute != null && !isLocationOutdated) {
                            maxTime = Math.max(TimeUtils.getExtendedTimeInMinutes(channelRoute.getEstimatedArrivalTime()), maxTime);
                            distance = channelRoute.getDistance();
                        }

                        if (isLocationOutdated && getActivity() != null && NetworkUtils.isConnected(getActivity())) {
                            initializeLocatingVehicleText();
                        } else if (mDriverLocation == null) {
                            initializeNotStartedText();
                        }
                        setupDriverInfo(maxTime, false, distance);

                    } else if ((isLocationOutdated && getActivity() != null && NetworkUtils.isConnected(getActivity())) || (mDriverLocation == null && tripStatus != null && tripStatus.equals(Trip.Status.Started))) {

                        // Otherwise a stale fix while online, or a started trip with no fix yet,
                        // shows the locating text and the stale-location warning in the bar.
                        initializeLocatingVehicleText();
                        setupDriverInfo(0, true, 0);
                    }
                }));

        subscribedToOutdatedLocation = true;
    }

    /**
     * Shows the tracking-not-yet-available text; skipped while offline because checkIfNoInternet
     * has already written the offline message.
     */
    private void initializeNotStartedText() {
        if (!checkIfNoInternet()) {
            if (mAdditionalInfo != null) {
                mAdditionalInfo.setText(checkIfFirstStop(getString(R.string.tracking_trip_unavailable)));
            }
            if (mAdditionalInfoContainer != null) {
                mAdditionalInfoContainer.setVisibility(View.VISIBLE);
            }
            logStatus();
        }
    }

    /**
     * Shows the locating-vehicle text, skipped offline for the same reason.
     */
    private void initializeLocatingVehicleText() {
        if (!checkIfNoInternet()) {
            if (mAdditionalInfo != null) {
                mAdditionalInfo.setText(R.string.locating_vehicle_info);
            }
            if (mAdditionalInfoContainer != null) {
                mAdditionalInfoContainer.setVisibility(View.VISIBLE);
            }
            logStatus();
        }
    }

    /**
     * Draws the order on the map: the green bus route between pickup and destination, the pickup
     * and drop markers, and the rider marker unless the rider has boarded, then frames the camera.
     * The tracking-open analytics event is sent first.
     */
    private void loadMapData(Order.Status orderStatus) {

        logTrackingPageLoadEvent();
        PolylineOptions options = new PolylineOptions();
        if (mContext != null) {
            options.color(ContextCompat.getColor(mContext, R.color.green));
        } else {
            options.color(ContextCompat.getColor(getContext(), R.color.green));
        }
        // The bus route uses z-index 0 and the walking route z-index 1, so the rider's dotted path
        // is drawn on top where they overlap.
        options.zIndex(0);
        options.width(12);

        List<GeoPoint> points = createBusRoute();
        // Fewer than two points means the stops are not loaded or not found, and no route is
        // requested.
        if (points.size() >= 2) {
            mMapNavigationController.buildRoute(points, RouteProvider.SearchData.TravelMode.Driving, "busRoute", options);
        }

        List<Pair<String, Func0<MarkerOptions>>> markers = new ArrayList<>();

        // Marker builders are deferred as Func0 and called inside flatMap, which runs after
        // observeOn(mainThread), so building bitmaps from views happens on the main thread.
        markers.add(new Pair<String, Func0<MarkerOptions>>("pickup", () -> {
            return generatePickupMarker();
        }));


        markers.add(new Pair<String, Func0<MarkerOptions>>("drop", () -> {
            return generateStopMarker();
        }));

        subscribe(Observable.from(markers)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(request -> Observable.just(new Pair<>(request.getFirst(), request.getSecond().call())))
                .doOnCompleted(() -> {
                    // Tells the host activity once every marker request has been processed.
                    notifyMapLoad();
                })
                .subscribe(new NetworkSubscriber<Pair<String, MarkerOptions>>(getContext()) {
                    @Override
                    public void onNext(Pair<String, MarkerOptions> markerRequest) {
                        // Builders return null when the fragment is detached or a bitmap is
                        // missing; such markers are skipped.
                        if (markerRequest.getFirst() != null && markerRequest.getSecond() != null) {
                            mMapNavigationController.addMarker(markerRequest.getFirst(), markerRequest.getSecond());
                        }
                    }
                }));

        // A boarded rider has no walking leg, so the rider marker is removed.
        if (orderStatus != Order.Status.Started && mMapNavigationController.getLastLocation() != null) {
            updateUserMarker(mMapNavigationController.getLastLocation());
        } else {
            mMapNavigationController.removeMarker("user");
        }

        resetMap();
    }

    /**
     * Frames the camera. For orders awaiting creation the controller fits the markers between the
     * driver card plus 100 dp at the top and the activity footer plus 10 dp at the bottom; other
     * orders fit every point through resetMapToBounds. Nothing happens unless the host is
     * TrackingTripActivity.
     */
    final void resetMap() {
        FragmentActivity activity = getActivity();
        if (activity instanceof TrackingTripActivity) {
            TrackingTripActivity a = (TrackingTripActivity) activity;
            int bottom = a.getOrderFragmentFooterSize();
            if (order != null && order.getStatus().equals(Order.Status.PendingForCreation.getStatus())) {
                if (mMapNavigationController != null) {
                    mMapNavigationController.resizeMarkersToBound(getDriverInfoHeight() + PixelUtils.dpToPx(getContext(), 100), bottom + PixelUtils.dpToPx(getContext(), 10));
                }
            } else {
                resetMapToBounds(true);
            }
        }
    }

    private void notifyMapLoad() {
        FragmentActivity activity = getActivity();
        if (activity instanceof TrackingTripActivity) {
            TrackingTripActivity a = (TrackingTripActivity) activity;
            a.onMapLoadComplete();
        }
    }

    /**
     * Last heading used, kept while the bus stands still.
     */
    private double previousBearing;

    /**
     * Moves the bus to a new fix. A reading with bearing 0 and speed 0 keeps the previous heading
     * so the icon does not turn north while stopped. Timing and progress text are updated before
     * the marker; the first fix creates the marker and jumps, later fixes rotate and animate it
     * and may trigger the one-time zoom.
     */
    final void updateBusMarker(DriverLocation driverLocation) {
        Log.i(TAG, "Bus location: " + driverLocation);

        if (driverLocation == null) {
            return;
        }

        LatLng realPolyLineEnd = new LatLng(driverLocation.getLat(), driverLocation.getLng());
        mBusLocation = realPolyLineEnd;
        double direction = driverLocation.getBearing();
        if (direction == 0d && driverLocation.getSpeed() == 0) {
            direction = previousBearing;
        }

        previousBearing = direction;
        updateInfo(driverLocation);

        updateLastVisitedStopData(driverLocation, order);

        Marker marker = mMapNavigationController.getMarker("bus");
        if (marker == null) {
            marker = mMapNavigationController.addMarker("bus", generateBusMarker(realPolyLineEnd, direction));
            if (marker != null) {
                marker.showInfoWindow();
            }
        }
        if (driversCoordinates.size() > 0 && marker != null) {
            marker.showInfoWindow();
            marker.setAnchor(0.5f, 0.5f);
            marker.setRotation((float) direction);
            MarkerAnimation.animateMarkerToICS(marker, realPolyLineEnd, latLngInterpolator);
            zoomIfRequired(false);
        } else {
            mMapNavigationController.updateMarkerPosition("bus", realPolyLineEnd);
        }

        // The history is reset once it exceeds 100 points, before appending: at size 101 it is
        // cleared and the new point becomes the only entry, so it holds at most 101 positions.
        if (driversCoordinates.size() > 100) {
            driversCoordinates.clear();
        }
        driversCoordinates.add(realPolyLineEnd);
    }

    /**
     * Reframes the camera when checkIfZoomRequired allows it, at most once per instance.
     */
    public void zoomIfRequired(boolean allMarker) {
        if (checkIfZoomRequired()) {
            resetMapToBounds(allMarker);
        }
    }

    /**
     * Builds camera bounds and animates to them. With allMarker, pickup, destination, rider and
     * bus are included; otherwise a rider not yet aboard frames pickup and own position, a boarded
     * rider frames the destination, and the bus is added when known. Top padding clears the driver
     * card plus 110 dp, bottom padding the activity's collapsed panel plus 10 dp; an
     * IllegalStateException from the animation is reported instead of thrown.
     */
    public void resetMapToBounds(boolean allMarker) {

        bounds = new LatLngBounds.Builder();
        if (allMarker) {
            if (order != null) {
                bounds.include(order.getPickupStop().getLatLng());
                bounds.include(order.getDestinationStop().getLatLng());
            }
            if (lastUserLocation != null) {
                bounds.include(lastUserLocation);
            }
            if (mBusLocation != null) {
                bounds.include(mBusLocation);
            }
        } else {
            if (order != null && order.getOrderStatus() != Order.Status.Started) {
                bounds.include(order.getPickupStop().getLatLng());
                if (lastUserLocation != null) {
                    bounds.include(lastUserLocation);
                }
            } else {
                if (order != null) {
                    bounds.include(order.getDestinationStop().getLatLng());
                }
            }

            if (mBusLocation != null) {
                bounds.include(mBusLocation);
            }
        }

        TrackingTripActivity trackingTripActivity = (TrackingTripActivity) getActivity();
        int height = getDriverInfoHeight() + PixelUtils.dpToPx(getContext(), 110);
        int bottom = trackingTripActivity.collapsedViewHeight;
        int bottom1 = bottom + PixelUtils.dpToPx(getContext(), 10);
        try {
            mMapNavigationController.animateToBounds(bounds, paddingLeft, height, paddingRight, bottom1);
        } catch (IllegalStateException except) {
            Crashlytics.logException(except);
        }
    }

    /**
     * Decides the one-time automatic zoom. Orders awaiting creation or already boarded get false.
     * On an accepted trip the pickup index must be 1 or less (not found counts) and pickup at most
     * 10 minutes away. On a started trip at most two stops may lie before the pickup: pickup 6,
     * last visited 3 gives 6 − 3 − 1 = 2, which zooms. A true result sets mapZoomed, so later
     * calls return false.
     */
    private boolean checkIfZoomRequired() {
        if (order.getStatus().equals(Order.Status.PendingForCreation.getStatus()) || order.getStatus().equals(Order.Status.Started.getStatus())) {
            return false;
        }
        if (order.getTrip().getStatus().equals(Trip.Status.Accepted.getStatus())) {
            boolean isBusNearStop = stops.indexOf(order.getPickupStop()) <= 1;
            if (isBusNearStop && getTimeUntilPickup() <= 10 && !mapZoomed) {
                mapZoomed = true;
                return true;
            } else {
                return false;
            }
        } else if (order.getTrip().getStatus().equals(Trip.Status.Started.getStatus())) {
            int pickIndex = stops.indexOf(order.getPickupStop());
            int lastVisitedIndex = this.lastVisitedStopIndex;
            boolean isBusNearStop = ((pickIndex - lastVisitedIndex - 1) <= 2);
            if (isBusNearStop && !mapZoomed) {
                mapZoomed = true;
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Newest entry of the bus position history, or null before the first fix.
     */
    public LatLng getLastDriverKnownLocation() {
        if (driversCoordinates != null && driversCoordinates.size() > 0) {
            return driversCoordinates.get(driversCoordinates.size() - 1);
        } else {
            return null;
        }
    }

    public LatLng getLastUserKnownLocation() {
        return lastUserLocation;
    }

    /**
     * Minutes-to-arrival last rendered by setupDriverInfo.
     */
    public long getLastCalculatedETA() {
        return mEtaParameter;
    }

    /**
     * Acts only for a started trip whose rider is still waiting. When isBusArrived holds, the bar
     * is redrawn with -1, the value that setupDriverInfo turns into the "bus is near" text.
     */
    private void updateInfo(DriverLocation driverLocation) {
        if (order == null) {
            return;
        }

        if (order.getTrip().getTripStatus() != Trip.Status.Started || order.getOrderStatus() == Order.Status.Started) {
            return;
        }

        mMapNavigationController.setFollowCurrentLocation(false);

        long time = TimeUtils.getNow() - lastTimeCalculatingETA;
        Log.i(TAG, "Last time between recalculating eta: " + time);

        if (driverLocation != null && isBusArrived(driverLocation)) {
            cause = "bus_arrive";
            setupDriverInfo(-1, false, 0);
        }

    }

    /**
     * Applies a route timing result: on an accepted trip the value is raised to at least the
     * arrival ETA from NotificationService, so this update does not show the bus earlier than that
     * estimate, then the bar is redrawn with time and distance.
     */
    final void recalculateAfterRouteTimings(long time, long distance) {
        Log.i(TAG, "Calculated ETA: " + time + ", distance: " + distance);
        cause = "periodic_update_map_eta";
        Trip.Status tripStatus = null;

        if (order.getTrip() != null) {
            tripStatus = order.getTrip().getTripStatus();
        }

        if (tripStatus != null && tripStatus.equals(Trip.Status.Accepted)) {
            time = Math.max(time, NotificationService.getArrivalTimeEta(order, mPreferencesStorage));
        }
        setupDriverInfo(time, false, distance);

        if (isFromBooking && !isAnalyticsSent) {
            isAnalyticsSent = true;
            Map<Analytics.Parameter, String> parametersMap = new HashMap<>();
            parametersMap.put(Analytics.Parameter.ORDER_ID, String.valueOf(order.getOrderId()));
            parametersMap.put(Analytics.Parameter.ETA, String.valueOf(time));
            parametersMap.put(Analytics.Parameter.PICKUP_TIME, String.valueOf(order.getRequestedPickupTime()));
        }

    }

    /**
     * Recomputes the bar on the UI thread, since the arrival-time handler calls this from an IO
     * thread. The value is the larger of time until pickup and a channel route ETA: with 8 minutes
     * until pickup and a route ETA of 11, 11 is shown. An outdated location ignores the route and
     * its distance.
     */
    final void updateTimeInstantly() {
        getActivity().runOnUiThread(() -> {
            long maxTime = getTimeUntilPickup();

            long distance = 0;
            if (channelRoute != null && !isLocationOutdated) {
                maxTime = Math.max(TimeUtils.getExtendedTimeInMinutes(channelRoute.getEstimatedArrivalTime()), maxTime);
                distance = channelRoute.getDistance();
            }
            setupDriverInfo(maxTime, false, distance);
        });
    }

    /**
     * Starts a per-minute refresh of the pickup countdown while the trip has not started; the
     * first refresh comes 60 s after subscribing. A tick that finds the trip started cancels the
     * countdown, and calling this for a started trip cancels it at once.
     */
    final void updateTimeUntilPickup() {
        if (order != null) {
            Trip.Status tripStatus = null;

            if (order.getTrip() != null) {
                tripStatus = order.getTrip().getTripStatus();
            }

            if (tripStatus != Trip.Status.Started) {
                subscribe(KEY_PICKUP_TIME_COUNTER, Observable.interval(60L, 60L, TimeUnit.SECONDS)
                        .onBackpressureDrop()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(tick -> {
                            Trip.Status tripStatus1 = null;

                            if (order.getTrip() != null) {
                                tripStatus1 = order.getTrip().getTripStatus();
                            }
                            if (tripStatus1 != Trip.Status.Started) {
                                cause = "periodic_update_time";

                                long maxTime = getTimeUntilPickup();

                                long distance = 0;
                                if (channelRoute != null && !isLocationOutdated) {
                                    maxTime = Math.max(TimeUtils.getExtendedTimeInMinutes(channelRoute.getEstimatedArrivalTime()), maxTime);
                                    distance = channelRoute.getDistance();
                                }
                                setupDriverInfo(maxTime, false, distance);
                            } else {
                                unsubscribe(KEY_PICKUP_TIME_COUNTER);
                            }

                        }));
            } else {
                unsubscribe(KEY_PICKUP_TIME_COUNTER);
            }
        }
    }

    /**
     * Polls the arrival time at once and then every 60 s; the flag stops a second poll from
     * starting, and ticks for a missing, finished or unconfirmed order do nothing.
     */
    private void keepFetchingTimeUntilArrival() {
        if (fetchingTimeUntilArrival) {
            return;
        }

        subscribe(KEY_QUERY_COUNTER, Observable.interval(0, 60L, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    if (order == null || order.isFinished() || order.getOrderStatus() == Order.Status.PendingForCreation) {
                        return;
                    }

                    fetchLatestArrivalTime();
                }));
        fetchingTimeUntilArrival = true;
    }


    /**
     * Requests the vehicle arrival time for the order. A rescheduled pickup above zero is set on
     * the order, saved through the activity and kept in preferences; otherwise the plain arrival
     * time is kept. The bar then refreshes, and a DELAYED broadcast lets DelayReceiver reset the
     * provider clock when a reschedule exists. The OrderId wrapper is built once and reused.
     */
    private void fetchLatestArrivalTime() {
        if (mOrderId == null) {
            mOrderId = new OrderId(order.getOrderId());
        }

        // Responses are observed on an IO thread, which is why updateTimeInstantly posts its work
        // to the UI thread.
        subscribe(KEY_ARRIVAL_TIME_QUERY, mApi.getOrdersApiNew().fetchArrivalTime(mOrderId)
                .observeOn(Schedulers.io())
                .subscribe(new NetworkSubscriber<VehicleArrivalTime>(getContext()) {
                    @Override
                    public void onError(Throwable ex) {
                        Log.e(TAG, "Error in fetching vehicle arrival time for order #" + order.getOrderId(), ex);
                        super.onError(ex);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(VehicleArrivalTime vehicleArrivalTime) {

                        if (vehicleArrivalTime.getRescheduledPickupTime() > 0) {
                            order.setRescheduledPickupTime(vehicleArrivalTime.getRescheduledPickupTime());
                            ((TrackingTripActivity) getActivity()).updateOrderDB(order);
                            mPreferencesStorage.setVehicleArrivalTime(order.getOrderId(), vehicleArrivalTime.getRescheduledPickupTime());
                        } else {
                            mPreferencesStorage.setVehicleArrivalTime(order.getOrderId(), vehicleArrivalTime.getArrivalTime());
                        }

                        updateTimeInstantly();

                        Intent intent = new Intent("com.calnovo.customer.DELAYED");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                        Log.i(TAG, "Vehicle arrival time for order #" + order.getOrderId() + " is " + vehicleArrivalTime.getArrivalTime() + " (" + getTimeUntilPickup() + " min remaining)");
                    }
                }));
    }

    /**
     * Time until pickup computed by NotificationService from the order and stored preferences; it
     * is used as minutes by the 21-minute tracking threshold, the 10-minute zoom check and the ETA
     * texts.
     */
    private long getTimeUntilPickup() {
        return NotificationService.getArrivalTimeEta(order, mPreferencesStorage);
    }

    /**
     * Milliseconds from now until the vehicle arrival time when given, otherwise until the order's
     * actual pickup; both are seconds converted to milliseconds, so an arrival 300 s ahead gives
     * about 300,000 and a passed time gives a negative value.
     */
    public static long getTimeLeftInMillis(Order order, VehicleArrivalTime vehicleArrivalTime) {
        long now = TimeUtils.getNow();
        long eta = 0;
        if (vehicleArrivalTime != null) {
            TimeUtils.getMillisOfMidNightFor(order.getActualPickupTime() * 1000);
            eta = vehicleArrivalTime.getArrivalTime() * 1000 - now;
        } else {
            eta = order.getActualPickupTime() * 1000 - now;
        }

        return eta;
    }

    /**
     * Shows the rider's position and, for riders not yet aboard, redraws the walking route to the
     * pickup. Rebuilds are throttled: at least 20 s since the last build and a move of more than 5
     * as measured by GeoUtils.distance, so a fix 15 s after the last build is ignored whatever the
     * distance. lastUserLocation advances only when a route is built.
     */
    private void updateUserMarker(LatLng location) {

        if (mMapNavigationController.getMarker("user") == null) {
            mMapNavigationController.addMarker("user", generateUserMarker(location));
        }
        mMapNavigationController.updateMarkerPosition("user", location);

        order.getTrip().getStatus();
        zoomIfRequired(false);

        if (order != null) {
            Trip.Status tripStatus = null;

            if (order.getTrip() != null) {
                tripStatus = order.getTrip().getTripStatus();
            }
            Log.d(TAG, "orderStatus: " + order.getOrderStatus());
            Log.d(TAG, "tripStatus: " + tripStatus);

            if (order.getOrderStatus() == Order.Status.Canceled) {
                Log.d(TAG, "orderStatus: canceled noti ");
            }
            if (order.getOrderStatus() == Order.Status.Started) {
                return;
            }
            if (order.isOrderAcceptedOrPending() || tripStatus != Trip.Status.Finished) {
                long diff = TimeUtils.getNow() - lastBuiltRouteForUser;
                if (order == null || (diff < TIME_BETWEEN_REBUILDING_ROUTE)) {
                    return;
                }

                if (lastUserLocation != null) {
                    double distanceChanged = distanceBetweenUserLocations(lastUserLocation, location);
                    if (distanceChanged <= 5) {
                        return;
                    }
                }

                lastBuiltRouteForUser = TimeUtils.getNow();
                lastUserLocation = location;

                PolylineOptions options = new PolylineOptions();
                options.color(ContextCompat.getColor(getContext(), R.color.blue));
                options.zIndex(1);
                options.width(12);

                List<GeoPoint> points = createUserRoute(location);

                // The walking route is blue and dotted (a dot, then a 10 px gap), and the zoom is
                // checked again once the controller returns the route.
                mMapNavigationController.buildRoute(points, RouteProvider.SearchData.TravelMode.Walking, "userRoute", options, result -> {
                    zoomIfRequired(false);
                }, true, Arrays.<PatternItem>asList(new Dot(), new Gap(10)));

            }
        }
    }

    private double distanceBetweenUserLocations(LatLng lastUserLocation, LatLng location) {
        return GeoUtils.distance(lastUserLocation, location, true);
    }

    private static long getETA(long arrival) {
        Minutes minutes = Minutes.minutesBetween(TimeUtils.getDateTime(), TimeUtils.getDateTime().withMillis(arrival));
        return minutes.getMinutes();
    }

    private void changeZoomLevelIfNecessary(List<GeoPoint> points, LatLng location) {
        if (points.size() > 1 && mMapNavigationController.isFollowCurrentLocation()) {
            float[] results = new float[2];
            GeoPoint last = points.get(points.size() - 1);
            Location.distanceBetween(location.latitude, location.longitude, last.getLatLng().latitude, last.getLatLng().longitude, results);
            Log.d(TAG, "Distance: " + results[0]);

            ZoomLevel zoomLevel = ZoomLevel.findZoomLevel((long) results[0]);
            if (zoomLevel != null) {
                mMapNavigationController.setZoomLevel(zoomLevel.getZoomLevel());
            }
        }
    }

    /**
     * Downloads the trip's customer list and opens the contract screen with it; on failure an
     * error toast is shown and the contract opens with null. mLoadingContract ignores repeat calls
     * while a request is running.
     */
    public void displayContract() {
        if (mLoadingContract) {
            return;
        }
        subscribe(mApi.getCabTrips().getTripCustomersV2(order.getCabTripId())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> {
                    showProgressBar();
                    mLoadingContract = true;
                })
                .doOnCompleted(() -> {
                    hideProgressBar();
                    mLoadingContract = false;
                })
                .subscribe(trip -> {
                    Intents.openContract(getActivity(), trip);
                }, e -> {
                    mLoadingContract = false;
                    e.printStackTrace();
                    Log.e(TAG, "" + e.getMessage());
                    hideProgressBar();
                    ToastFactory.showErrorToast(getActivity(), "Unable to download customer list");
                    Intents.openContract(getActivity(), null);
                }));
    }


    /**
     * Rider position from the map controller. Once the rider has boarded, or without an order, the
     * rider marker is removed and this listener detached, so no further positions arrive here.
     */
    @Override
    public void onNewCurrentLatLng(LatLng location) {
        if (order == null || order.getOrderStatus() == Order.Status.Started) {
            mMapNavigationController.removeMarker("user");
            mMapNavigationController.setCurrentLocationListener(null);
            return;
        }

        updateUserMarker(location);
    }

    @Override
    public void getLastLocation(LatLng currentLatLng) {

    }

    @Override
    public void onNewCurrentLocation(Location location) {

    }

    /**
     * Current driver bar text for the status log, empty when absent.
     */
    public String getTopBarContent() {
        String content = "";
        if (mDriverInfo != null && mDriverInfo.getText() != null) {
            content = mDriverInfo.getText().toString();
        }
        return content;
    }

    /**
     * Info card text only while the text view is visible, so hidden messages are not logged.
     */
    public String getBottomBarContent() {
        String content = "";
        if (mAdditionalInfo != null && mAdditionalInfo.getVisibility() == View.VISIBLE && mAdditionalInfo.getText() != null) {
            content = mAdditionalInfo.getText().toString();
        }
        return content;
    }

    /**
     * Stop index getters, each -1 until known.
     */
    public int getPickupIndex() {
        return pickStopIndex;
    }

    public int getDestinationIndex() {
        return destinationStopIndex;
    }

    public int getDriverIndex() {
        return lastVisitedStopIndex;
    }

    /**
     * The host must be TrackingTripActivity; the header is rebuilt there.
     */
    private void changeTrackingHeader() {
        TrackingTripActivity activity = (TrackingTripActivity) getActivity();
        activity.changeTrackingHeader();
    }

    /**
     * Offline handling for started or accepted trips: the bar shows "<registration>:" in bold
     * followed by the calculating-ETA text (no registration for unconfirmed orders, giving a
     * zero-length bold span), the card shows the no-connection text and the status is logged.
     * Returns true then, so callers skip their own text; other trips or an online device return
     * false.
     */
    private boolean checkIfNoInternet() {
        if (!NetworkUtils.isConnected(CalnovoApp.getInstance())) {
            if (order != null && (order.getTrip().getTripStatus() == Trip.Status.Started || order.getTrip().getTripStatus() == Trip.Status.Accepted)) {
                String body_msg = "";
                StringBuilder firstDirection = new StringBuilder();
                if (order.getOrderStatus() == Order.Status.PendingForCreation) {
                    body_msg = "";
                } else {
                    body_msg = order.getDriver().getRegistration();
                }
                if (!body_msg.isEmpty())
                    body_msg = body_msg + ":";
                if (getContext() != null) {
                    firstDirection.append(body_msg + getString(R.string.tracking_trip_driver_info_calculate_eta_no_reg));
                } else {
                    firstDirection.append(body_msg + " Calculating ETA\u2026");
                }

                Spannable spannable = Spannable.Factory.getInstance().newSpannable(firstDirection.toString());
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, body_msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (mDriverInfo != null) {
                    mDriverInfo.setText(spannable);
                }
                if (mAdditionalInfo != null) {
                    mAdditionalInfo.setText(R.string.no_internet_connection);
                }
                if (mAdditionalInfoContainer != null) {
                    mAdditionalInfoContainer.setVisibility(View.VISIBLE);
                }
                logStatus();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Alarm-unset action: when "UNSET_ALARM" is true, the stored reminder for this order is
     * removed and the reminder row hidden.
     */
    private class TrackingAlarmUnsetReceiver extends RoboBroadcastReceiver {

        @Override
        protected void handleReceive(Context context, Intent intent) {
            Log.v(TAG, "alarm received");
            if (intent.getBooleanExtra("UNSET_ALARM", false)) {
                remindMeTv.setText(R.string.remind_me);
                mPreferencesStorage.removeAlarm(order.getOrderId());
                mReminderLayout.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Start-tracking broadcast: logs the cause, resets the provider clock and subscribes to driver
     * locations.
     */
    private class StartTrackingReceiver extends RoboBroadcastReceiver {

        @Override
        protected void handleReceive(Context context, Intent intent) {
            Log.d(TAG, "StartTrackingReceiver" + intent);
            cause = "starting_tracking";
            logStatus();
            mDriverLocationProvider.resetClock();
            subscribeToDriverLocation();
        }
    }
    //Network change
    private class NetworkChangeReceiver extends RoboBroadcastReceiver {
        /**
         * On reconnect for a started or accepted trip after a recorded loss, and while not paused,
         * the tracking activity is reopened for the order. Going offline sets noInternet only for
         * orders neither started nor finished and requests the stale-location text; the offline
         * text itself is written by checkIfNoInternet.
         */
        @Override
        protected void handleReceive(Context context, Intent intent) {
            Log.i(TAG, "bus location  Network change");
            if (NetworkUtils.isConnected(context) && order != null && (order.getTrip().getTripStatus() == Trip.Status.Started || order.getTrip().getTripStatus() == Trip.Status.Accepted)) {
                cause = "Internet_On";
                if (noInternet) {
                    cause = "Internet_back";
                    if (!paused) {
                        TrackingTripActivity activity = (TrackingTripActivity) getContext();
                        if (activity != null) {
                            Intents.openTrackingTripActivity(activity, order);
                        } else {
                            Intents.openTrackingTripActivity(context, order);
                        }
                    }
                }
                noInternet = false;
            } else {
                cause = "No_Internet_Detected";
                if (!NetworkUtils.isConnected(context) && !order.isOrderStarted() && !order.isFinished()) {
                    noInternet = true;
                    setupDriverInfo(0, true, 0);
                }
                checkIfNoInternet();

            }
        }
    }

    /**
     * Trip-start broadcast for this order, matched by the "order_id" extra (-1 when missing):
     * clears the notification with id 0, replaces the order with the one in the intent, marks its
     * trip Started, resets the provider clock, shows the started-trip view and loads the en-route
     * header.
     */
    private class BusEnrouteReceiver extends RoboBroadcastReceiver {

        @Inject
        private NotificationManager notificationManager = null;

        @Override
        protected void handleReceive(Context context, Intent intent) {
            Log.i(TAG, "Receive broadcast about starting trip");
            cause = "bus_start_message";
            logStatus();
            TrackingTripActivity activity = (TrackingTripActivity) getActivity();
            if (order != null) {
                long oldOrderId = order.getOrderId();
                long newOrderId = intent.getLongExtra("order_id", -1);
                if (oldOrderId != newOrderId) {

                    return;
                }

                if (activity == null) {
                    return;
                }

                notificationManager.cancel(0);

                order = intent.getParcelableExtra("order");

                order.getTrip().setTripStatus(Trip.Status.Started);
                mDriverLocationProvider.resetClock();
                showAsStartedTrip();
                activity.loadEnRouteHeader();
                return;
            }
        }
    }

    /**
     * Stores the id of a finished, elapsed or canceled order in app-wide shared preferences;
     * commit writes synchronously.
     */
    private void setLastFinishedOrderId(Order order) {
        if (order != null
                && (order.getOrderStatus() == Order.Status.Finished
                || order.getOrderStatus() == Order.Status.Elapsed
                || order.getOrderStatus() == Order.Status.Canceled)) {
            SharedPreferences pref = CalnovoApp.getInstance().getSharedPreferences("calnovo", CalnovoApp.MODE_PRIVATE);
            SharedPreferences.Editor e = pref.edit();
            e.putLong("last_finished_order_id", order.getOrderId());
            e.commit();
        }
    }

    /**
     * End-of-journey broadcast for this order: clears the notification, marks the order Finished,
     * resets the provider clock and records it as the last finished order. The view is not redrawn
     * here.
     */
    private class EndJourneyReceiver extends RoboBroadcastReceiver {

        @Inject
        private NotificationManager notificationManager = null;

        @Override
        protected void handleReceive(Context context, Intent intent) {
            Log.i(TAG, "Receive broadcast about end order");
            cause = "end_journey";
            logStatus();
            Context _context = getActivity();

            if (order != null) {
                long oldOrderId = order.getOrderId();
                long newOrderId = intent.getLongExtra("order_id", -1);

                if (oldOrderId != newOrderId || _context == null) {
                    return;
                }

                notificationManager.cancel(0);

                order.setOrderStatus(Order.Status.Finished);
                mDriverLocationProvider.resetClock();
                setLastFinishedOrderId(order);
            }
        }
    }

    /**
     * Acceptance broadcast for this order: the received copy replaces the current order and the
     * activity intent's "order" extra, the notification is cleared, the provider clock reset and
     * the accepted view shown.
     */
    private class AcceptedJourneyReceiver extends RoboBroadcastReceiver {

        @Inject
        private NotificationManager notificationManager = null;

        @Override
        protected void handleReceive(Context context, Intent intent) {
            Log.i(TAG, "Receive broadcast about accepted order");
            cause = "accepted order";
            logStatus();
            Order receivedOrder = intent.getParcelableExtra("order");
            if (receivedOrder != null && order != null) {
                if (receivedOrder.getOrderId() == order.getOrderId()) {
                    if (getActivity() == null) {
                        return;
                    }

                    getActivity().getIntent().putExtra("order", receivedOrder);
                    notificationManager.cancel(0);
                    order = receivedOrder;
                    mDriverLocationProvider.resetClock();
                    showAsAcceptedOrder();
                    return;
                }
            }
        }
    }

    /**
     * Not-boarded broadcast: marks the order Elapsed before cancelling its reminder, so
     * stopAlarmService shows no popup, and records it as finished.
     */
    private class NotBoardedReceiver extends RoboBroadcastReceiver {

        @Override
        protected void handleReceive(Context context, Intent intent) {
            Log.i(TAG, "Receive not boarded message");
            order.setOrderStatus(Order.Status.Elapsed);
            stopAlarmService(order);
            setLastFinishedOrderId(order);
        }
    }

    /**
     * Cancellation broadcast: marks the order Canceled before cancelling the reminder, which
     * likewise suppresses the popup, and records it.
     */
    private class CanceledTripReceiver extends RoboBroadcastReceiver {

        @Override
        protected void handleReceive(Context context, Intent intent) {
            Log.i(TAG, "Receive canceled message");
            order.setOrderStatus(Order.Status.Canceled);
            stopAlarmService(order);
            setLastFinishedOrderId(order);
        }
    }

    /**
     * When storage permission is granted, the status entry that logStatus skipped is written.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == Intents.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                logStatusWithPermission();
            }
        }
    }
}
