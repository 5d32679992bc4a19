/*
 * Keeps an ongoing ETA notification for the customer's earliest active order while the vehicle
 * approaches, and stops itself when there is nothing left to show. Each pass queries active orders
 * from the database and picks the earliest pickup. It then schedules a wake-up alarm and stops,
 * subscribes to the driver location provider, or stops outright. Location and route callbacks
 * store their data in shared fields (orderCurr, mRouteOrderInfo, globalDriverLocation), and
 * configureRouteInfo turns them into RemoteViews once all three are set. The broadcast receivers
 * for delays, stale location, trip start, cancellation and connectivity either redraw through
 * configureRouteInfo or rerun the order query.
 */
package com.calnovo.customer.services;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.BaseSubscriber;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.fragments.TrackingFragment;
import com.calnovo.customer.models.DriverLocation;
import com.calnovo.customer.models.Stops;
import com.calnovo.customer.models.VehicleArrivalTime;
import com.calnovo.customer.models.analytics.LogEntry;
import com.calnovo.customer.models.providers.DriverLocationProvider;
import com.calnovo.customer.models.providers.DriverRouteProvider;
import com.calnovo.customer.notifications.NotificationCreator;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.entity.Order;
import com.calnovo.entity.Route;
import com.calnovo.entity.Stop;
import com.calnovo.entity.Trip;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.DecimalFormating;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.utils.TimeUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.service.RoboService;

/**
 * Singleton service whose live instance is kept in mInstance, so the static stop() can reach it
 * without a binding.
 */
@Singleton
public class NotificationService extends RoboService implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Minutes before pickup at which the notification starts. processOrders shows it when the ETA
     * is at or below this value, and otherwise schedules an alarm to restart the service later.
     */
    public static final int TIME_TO_ENABLE_NOTIFICATION_BEFORE_PICKUP = 21;

    private static final String TAG = "NotificationService";

    /**
     * Sticky broadcast action sent by stop(). onCreate registers StopServiceReciever for it only
     * on Android O and later.
     */
    private static final String ACTION_STOP = TAG + ".ACTION_STOP";
    /**
     * One ID is used for both the foreground placeholder and the ETA notification, so each notify
     * replaces the placeholder and each cancel removes whichever is showing.
     */
    private static final int NOTIFICATION_ID = 20;
    /**
     * Minimum gap, in ms, between database re-reads of the order triggered by location updates.
     */
    private static final int TIME_BETWEEN_UPDATE_NOTIFICATION = 60 * 1000;
    /**
     * ETAs above this many minutes are shown in hours by setAndFormatEta; exactly 90 is still
     * shown in minutes.
     */
    private static final int MAX_DISPLAYED_MINUTES = 90;
    private static final int NOTIFICATION_UPDATE_FREQUENCY = 30 * 1000;
    /**
     * Last ETA passed to setAndFormatEta, used to detect jumps of more than 10 minutes. Starting
     * at -2 means a first ETA of 15 gives |−2−15| = 17, so the first render counts as a deviation.
     */
    public static long compEta = -2;
    /**
     * Set to true by the Dismiss action and back to false by every getNotificationBuilder call. It
     * is read by processOrders and configureRouteInfo to decide whether to redraw.
     */
    public static boolean dismissed;
    /**
     * Set in onCreate and cleared in onDestroy, so stop() does nothing while no instance exists.
     */
    private static NotificationService mInstance;
    @Inject
    private DriverLocationProvider driverLocationProvider = null;
    /**
     * Order last confirmed from the database as accepted, or as started and not arrived.
     * configureRouteInfo draws nothing until it is set.
     */
    private Order orderCurr;
    /**
     * Reason tag for the next log entry. Receivers reset it and the view builders append to it.
     */
    String cause = "";
    @Inject
    private NotificationCreator notificationCreator;
    private StopServiceReciever stopReceiver;
    private DriverLocationProvider.Listener driverListener;
    /**
     * Listener per order ID. unsubscribeFromDriverLocation only stops the provider when the order
     * has an entry here.
     */
    private Map<Long, DriverLocationProvider.Listener> listeners = new ConcurrentHashMap<>();
    /**
     * Time of the last database re-read, or -1 to force one on the next location.
     */
    private long lastUpdate = -1;
    /**
     * This field and the text fields below hold the last values rendered, so logStatus can report
     * them and the outdated or offline paths can reuse them.
     */
    private String etaText = "";
    private long etaMins = 0;
    private String unitText = "";
    private String statusText = "";
    private String counterText = "";
    /**
     * True for renders triggered by a location update, so those renders are not logged. Route and
     * receiver events set it back to false.
     */
    private boolean dontLog = false;
    @Inject
    private PreferencesStorage preferencesStorage;
    @Inject
    private DatabaseHelper databaseHelper;
    @Inject
    private Api api;
    private CanceledTripReceiver canceledTripReceiver;
    /**
     * Result of the last ETA comparison in setAndFormatEta, forwarded to the log entry.
     */
    private boolean isDeviationMoreThanTenMinutes = false;
    @Nullable
    private DriverLocation globalDriverLocation;
    private DelayReceiver delayReceiver;
    /**
     * Set by OutdatedLocationReceiver and cleared by every received location. While true,
     * checkIfNoInternet shows the locating text instead of stop details.
     */
    private boolean isLocationOutdated;
    private OutdatedLocationReceiver outdatedLocationReceiver;
    private BusEnRouteReceiver busEnrouteReceiver;
    private NetworkChangeReceiver networkChangeReceiver;
    private long lastTimeDriverLocationReceive;
    @Inject
    private DriverRouteProvider driverRouteProvider;
    private PendingIntent pendingIntent;
    @Inject
    private AlarmManager alarmManager;
    /**
     * Next stop ID seen on the previous configureRouteInfo call. It lets a dismissed notification
     * come back only when the vehicle moves on to another stop.
     */
    private String nextStopPointId;

    /**
     * Static entry point for stopping the service. It goes through the live instance because a
     * broadcast needs a Context; a sticky broadcast is used so it stays available after it is
     * sent.
     */
    public static void stop() {
        if (mInstance != null) {
            Log.i(TAG, "service stopped called");
            mInstance.sendStickyBroadcast(new Intent(ACTION_STOP));
        }
    }

    /**
     * On Android O and later, a service started with startForegroundService must call
     * startForeground soon after, so a placeholder notification with the shared ID is posted
     * first. The order query then starts, and the receivers are created and registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NotificationService.mInstance = this;
        this.stopReceiver = new StopServiceReciever();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, getNotificationBuilder(null).setContentTitle("Locating vehicle...").build());
            Log.i(TAG, "Registering reciever");
            registerReceiver(stopReceiver, new IntentFilter(ACTION_STOP));
        }
        Log.i(TAG, "service created");
        subscribeToActiveOrders();
        canceledTripReceiver = new CanceledTripReceiver();
        delayReceiver = new DelayReceiver();
        outdatedLocationReceiver = new OutdatedLocationReceiver();
        busEnrouteReceiver = new BusEnRouteReceiver();
        networkChangeReceiver = new NetworkChangeReceiver();
        // Connectivity changes come from the system, so this receiver is registered on the service
        // context. The app-internal events below go through LocalBroadcastManager.
        registerReceiver(networkChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(canceledTripReceiver, new IntentFilter("com.calnovo.customer.CANCELED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(delayReceiver, new IntentFilter("com.calnovo.customer.DELAYED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(outdatedLocationReceiver, new IntentFilter("com.calnovo.customer.OUTDATED_LOCATION"));
        LocalBroadcastManager.getInstance(this).registerReceiver(busEnrouteReceiver, new IntentFilter("com.calnovo.customer.START_TRIP"));
    }

    /**
     * The service is only started, never bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    /**
     * Reads active orders on the IO schedulers and hands each emitted list to processOrders.
     * Because onCreate, onStartCommand and several receivers all call this, the decision can run
     * many times during one service lifetime.
     */
    private void subscribeToActiveOrders() {
        databaseHelper.queryActiveOrders().compose(ObservableUtils.applyIoSchedulers()).subscribe(new NetworkSubscriber<List<Order>>(this) {
            @Override
            public void onNext(List<Order> leftOrders) {
                processOrders(leftOrders);
            }
        });
    }

    /**
     * Decides the service's next step from the active orders. It either shows or keeps the
     * notification, schedules a restart when pickup is still far off, or stops the service.
     */
    private void processOrders(final List<Order> orders) {
        if (orders.size() > 0) {
            Log.i(TAG, "Found " + orders.size() + " active trips");

            // Sorts by actual pickup time in ascending order, so index 0 is the next pickup.
            Collections.sort(orders, (o1, o2) -> (int) (o1.getActualPickupTime() - o2.getActualPickupTime()));
            final Order order = orders.get(0);
            if (order.isOrderAcceptedOrPending()) {
                Log.d(TAG, "Order: " + order.getName());
                // Scheduled pickup time is stored in seconds. getETA expects ms and returns whole
                // minutes from now.
                long eta = getETA(TimeUnit.SECONDS.toMillis(order.getActualPickupTime()));
                //If ETA is from vehicle position, we use it
                //Else we use the old way

                final long gpsETA = preferencesStorage.getVehicleArrivalTime(order.getOrderId());
                // -1 means no vehicle-based arrival time is stored. Otherwise it replaces the
                // scheduled ETA, clamped at 0 so a late vehicle does not go negative.
                if (gpsETA != -1) {
                    VehicleArrivalTime vat = new VehicleArrivalTime(gpsETA);
                    long timeLeft = TrackingFragment.getTimeLeftInMillis(order, vat);
                    eta = Math.max(0, TimeUnit.MILLISECONDS.toMinutes(timeLeft));
                }

                Log.d(TAG, "ETA: " + eta);

                // A negative value can only come from the scheduled time, since the GPS value is
                // clamped, and it means the pickup time has passed; the service then stops.
                if (eta >= 0) {
                    if (eta <= TIME_TO_ENABLE_NOTIFICATION_BEFORE_PICKUP) {
                        // Inside the window the location subscription drives updates. Only an
                        // order that is neither started nor accepted gets an immediate
                        // notification from the stop list, with no route or location yet.
                        subscribeToDriverLocation(order);
                        if (!order.isTripStarted() && !order.isTripAccepted()) {
                            Log.d(TAG, "Order: " + order.getStatus());
                            api.getCabTrips().getStopPoints(order.getCabTripId()).compose(ObservableUtils.applyComputeSchedulers()).subscribe(new BaseSubscriber<List<Stop>>() {
                                @Override
                                public void onNext(List<Stop> stops) {
                                    // A dismissal made while the stop request was in flight wins,
                                    // and the service stops instead of showing the notification
                                    // again.
                                    if (!dismissed) {
                                        sendNotification(new Stops(stops), order, null, null);
                                    } else {
                                        stopService(order);
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    stopService(order);
                                }
                            });
                        }
                    } else {
                        // Waits until one minute inside the window. For example, an ETA of 30
                        // gives 30 − 21 + 1 = 10 minutes, or 600000 ms, so the restarted pass sees
                        // an ETA of about 20 and subscribes.
                        final long timeToWaitInMillis = TimeUnit.MINUTES.toMillis(eta - TIME_TO_ENABLE_NOTIFICATION_BEFORE_PICKUP + 1);
                        Log.d(TAG, "Time(in min) to wait until show notification = " + (eta - TIME_TO_ENABLE_NOTIFICATION_BEFORE_PICKUP + 1));
                        Log.d(TAG, "Time(in millis) to wait until show notification = " + timeToWaitInMillis);
                        launchServiceAgain(timeToWaitInMillis);
                        stopService(order);
                    }
                } else {
                    stopService(order);
                }

            } else if (order.getOrderStatus() == Order.Status.Finished
                    || order.getOrderStatus() == Order.Status.Elapsed
                    || order.getOrderStatus() == Order.Status.Canceled) {
                // For a finished, elapsed or canceled order, its ID is saved synchronously with
                // commit under last_finished_order_id in the calnovo preferences before the
                // service stops.
                SharedPreferences sharedPrefs = CalnovoApp.getInstance().getSharedPreferences(
                        "calnovo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putLong("last_finished_order_id", order.getOrderId());
                editor.commit();
                stopService(order);

            } else {
                stopService(order);
            }
        } else {
            // No active orders. orderCurr may be null here, and stopService then skips the
            // unsubscribe.
            stopService(orderCurr);
        }
    }

    /**
     * Only intents carrying the subscribe extra act. The dismissed extra overwrites the static
     * flag, and a false subscribe first drops that order's listener. The order query then reruns
     * unless the notification was dismissed. START_NOT_STICKY means the system does not recreate
     * the service after killing it; later starts come from the alarm or from callers.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Receive onStartCommand: " + intent);
        if (intent != null) {
            if (intent.hasExtra("subscribe")) {
                final Order order = intent.getParcelableExtra("order");
                final boolean subscribe = intent.getBooleanExtra("subscribe", false);
                dismissed = intent.getBooleanExtra("dismissed", false);

                Log.i(TAG, "Dismiss=" + dismissed + ", subscribe=" + subscribe + ", order=" + order);

                if (!dismissed) {
                    if (!subscribe) {
                        unsubscribeFromDriverLocation(order);
                    }
                    subscribeToActiveOrders();
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Leaves the foreground state, removes the notification, drops the order's listener and stops
     * the service. onDestroy is also called directly here, so cleanup happens at once even though
     * the system calls it again after stopSelf. Its unregister calls are wrapped in try/catch for
     * that reason.
     */
    private void stopService(Order order) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        if (order != null) {
            unsubscribeFromDriverLocation(order);
        }
        stopSelf();
        onDestroy();
    }

    /**
     * driverListener is stopped and cleared only when this order had a registered listener.
     * Clearing it allows the next subscribeToDriverLocation call to install a new one. The
     * notification is cancelled in every case.
     */
    private void unsubscribeFromDriverLocation(final Order order) {
        Log.i(TAG, "unsubscribed to driver location for trip #" + order.getOrderId() + " " + order.getName());
        DriverLocationProvider.Listener listener = listeners.remove(order.getOrderId());
        if (listener != null) {
            driverLocationProvider.stopReceivingLocation(order, driverListener);
            driverListener = null;
        }
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
    }

    private void subscribeToDriverLocation(final Order order) {
        Log.i(TAG, "subscribed to driver location for trip #" + order.getOrderId() + " " + order.getName());
        // Resetting to -1 makes the next location always pass the 60 s throttle and re-read the
        // order.
        lastUpdate = -1;
        // Only the first subscribed order installs a listener in this instance, until it is
        // unsubscribed. Other calls only reset the update throttle.
        if (driverListener == null) {
            driverListener = new DriverLocationProvider.Listener() {
                @Override
                public void onDriverLocationReceive(@NonNull DriverLocation driverLocation) {
                    if (order.getTrip() != null) {
                        order.getTrip().getTripStatus();
                    }
                    // Each location is stored, clears the outdated flag and triggers a redraw with
                    // logging suppressed. configureRouteInfo draws nothing until orderCurr and a
                    // route have also arrived.
                    globalDriverLocation = driverLocation;
                    isLocationOutdated = false;
                    final long now = TimeUtils.getNow();
                    dontLog = true;
                    cause = "driver_location_receive";
                    configureRouteInfo();
                    // At most once every 60 s the order is re-read from the database. The first
                    // pass sees lastUpdate = -1, so now − (−1) ≥ 60000 holds. Only this re-read
                    // sets orderCurr; an arrived or canceled order stops the service instead.
                    if (now - lastUpdate >= TIME_BETWEEN_UPDATE_NOTIFICATION) {
                        lastUpdate = TimeUtils.getNow();
                        databaseHelper.queryOrderAsync(order.getOrderId()).compose(ObservableUtils.<Order>applyIoSchedulers())
                                .subscribe(new BaseSubscriber<Order>() {
                                    @Override
                                    public void onNext(Order ord) {
                                        if ((ord.isTripStarted() && !ord.isArrived()) || ord.isTripAccepted()) {
                                            Log.i(TAG, "Receive driver location: " + String.valueOf(driverLocation));
                                            orderCurr = ord;
                                        } else if (ord.isArrived() || ord.getOrderStatus() == Order.Status.Canceled) {
                                            Log.i(TAG, "order cancelled or finished noti");
                                            stopService(ord);
                                        }
                                    }
                                });
                    }
                }
                @Override
                public void onDriverLocationRouteReceive(Pair<Stops, com.calnovo.entity.Route> routeOrderInfo) {
                    // Stores the stops and route pair and redraws with logging enabled, since
                    // route updates are logged.
                    mRouteOrderInfo = routeOrderInfo;
                    dontLog = false;
                    cause = "driver_route_receive";
                    configureRouteInfo();
                }
            };

            listeners.put(order.getOrderId(), driverListener);
            driverLocationProvider.startReceivingLocation(order, driverListener);
        }
    }

    private Pair<Stops,Route> mRouteOrderInfo;
    /**
     * Redraws only when order, route and location are all known. When not dismissed, every call
     * redraws. When dismissed, a redraw happens only if the next stop ID differs from the previous
     * one, for example A then A draws nothing and A then B redraws. sendNotification resets
     * dismissed, so the notification then stays visible. The ID is recorded after every attempt.
     */
    public void configureRouteInfo(){
        if((orderCurr != null) && (mRouteOrderInfo != null) && (globalDriverLocation != null)){
            if (dismissed && (globalDriverLocation.getNextStopPointId() != null && (!globalDriverLocation.getNextStopPointId().equals(nextStopPointId)))) {
                sendNotification(mRouteOrderInfo.first, orderCurr, mRouteOrderInfo.second, globalDriverLocation);
            }else if(!dismissed){
                sendNotification(mRouteOrderInfo.first, orderCurr,mRouteOrderInfo.second,globalDriverLocation);
            }
            nextStopPointId = globalDriverLocation.getNextStopPointId();
        }
    }

    /**
     * One-shot RTC_WAKEUP alarm that broadcasts to StartServiceBroadcastReceiver.
     * FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 for that receiver
     * before creating this one. On newer Android versions set is inexact, so delivery can be later
     * than requested.
     */
    private void launchServiceAgain(final long timeToWaitInMillis) {
        pendingIntent =
                PendingIntent.getBroadcast(this, 0, new Intent(this, StartServiceBroadcastReceiver.class),
                        PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, TimeUtils.getNow() + timeToWaitInMillis, pendingIntent);
    }

    /**
     * No action taken here; logStatus checks the storage permission itself on each call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    /**
     * When the app's task is swiped away, cleanup runs immediately through onDestroy.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        onDestroy();
    }

    /**
     * Stops location updates for orderCurr, unregisters every receiver, removes the notification
     * and clears mInstance. stopReceiver is created on all versions but registered only on O and
     * later, so unregistering it on older versions throws and is logged. The LocalBroadcastManager
     * removals share one try block.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "service destroyed");

        if (orderCurr != null && driverListener != null) {
            driverLocationProvider.stopReceivingLocation(orderCurr, driverListener);
        }

        if (stopReceiver != null) {
            try {
                unregisterReceiver(stopReceiver);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(canceledTripReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(delayReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(outdatedLocationReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(busEnrouteReceiver);
            if (networkChangeReceiver != null) {
                try {
                    unregisterReceiver(networkChangeReceiver);
                    networkChangeReceiver = null;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        } catch (Throwable throwable) {
            Log.e(TAG, throwable.getMessage(), throwable);
        }
        mInstance = null;

    }

    /**
     * Whole minutes from now until timestamp (ms), with partial minutes truncated toward zero. For
     * example, 90 s ahead gives 1, 30 s ago gives 0, and 90 s ago gives −1.
     */
    public static long getETA(long timestamp) {

        final DateTime timeNow = new DateTime(TimeUtils.getNow());
        final DateTime time = new DateTime(TimeUtils.getNow()).withMillis(timestamp);

        return Minutes.minutesBetween(timeNow, time).getMinutes();
    }


    /**
     * Whole minutes from (now + extended ms) until timestamp. A negative result means the
     * projected arrival falls after the timestamp.
     */
    private static long getTimeDifference(long timestamp, long extended) {
        final DateTime time = new DateTime(timestamp).withMillis(timestamp);
        final DateTime timeRouteNow = new DateTime(TimeUtils.getNow()).plus(extended);

        return Minutes.minutesBetween(timeRouteNow, time).getMinutes();
    }

    /**
     * Builds the shared base for every notification: it ensures the tracking channel exists, adds
     * a Dismiss action that broadcasts to DismissETANotificationReciever, and sets a tap action
     * that opens the tracking screen for this order in a fresh task. It also resets dismissed to
     * false, so every built notification counts as visible. onCreate calls it with a null order.
     */
    private NotificationCompat.Builder getNotificationBuilder(Order order) {
        notificationCreator.createTrackingNotificationChannel(getBaseContext());
        dismissed = false;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, DismissETANotificationReciever.class), PendingIntent.FLAG_CANCEL_CURRENT);
        Intent in = Intents.trackingScreenIntent(this);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        in.putExtra("order", order);
        in.putExtra("is_from_booking", false);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);

        return notificationCreator.getTrackingNotificationBuilder()
                .setSmallIcon(R.drawable.calnovo_status)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setContentIntent(contentIntent)
                .addAction(R.drawable.ic_dismiss, "Dismiss", pendingIntent);
    }

    /**
     * A finished order stops the service instead of drawing. Otherwise a collapsed view and an
     * expanded view are built, the collapsed one with its additional_info part hidden. The
     * notification is posted under the shared ID, replacing the foreground placeholder.
     */
    private void sendNotification(@Nullable Stops stops, @NonNull Order order,@Nullable Route route,@Nullable DriverLocation driverLocation) {
        if (order.isFinished()) {
            stopService(order);
            return;
        }

        Log.v(TAG, "SEND NOTIFICATION");

        final NotificationCompat.Builder notificationBuilder = getNotificationBuilder(order);

        // Both builders write the shared text fields and call logStatus. The short view is built
        // second, so the values left after a render come from it.
        RemoteViews notificationView = getNotificationView(stops, order,route,driverLocation);
        RemoteViews notificationshortView = getNotificationshortView(stops, order, route, driverLocation);
        notificationshortView.setViewVisibility(R.id.additional_info, View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(notificationshortView)
                    .setCustomBigContentView(notificationView);
            // Below Android M the app icon is supplied as a large icon. From M on,
            // getNotificationView shows its own app_icon view instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));
            }
        } else {
            notificationBuilder.setContent(notificationView);
        }

        Notification notification = notificationBuilder.build();
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
    }


    /**
     * Uses the same three cases as getNotificationView but only sets the ETA and the registration
     * number. The first case is an accepted trip, or a trip that is not started whose location has
     * no cab trip ID or matches this order's. The second is any other trip not yet started, and
     * the third is a started trip. checkIfNoInternet can take over each case.
     */
    private RemoteViews getNotificationshortView(@Nullable Stops stops, @NonNull Order order,@Nullable Route route,@Nullable DriverLocation driverLocation) {
        RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.short_view_notification);

        long timeLeft = getArrivalTimeEta(order, preferencesStorage);

        final boolean tripNotStarted = !order.isTripStarted();
        if (order.isTripAccepted() || (tripNotStarted && driverLocation != null && (driverLocation.getCabTripId() == null || order.getCabTripId().equals(driverLocation.getCabTripId())))) {
            if (!checkIfNoInternet(notificationView)) {
                cause += "trip_accepted_with_location";
                // With a route, the larger of the stored ETA and the route's arrival minutes is
                // shown. For example, stored 5 and route 8 shows 8.
                timeLeft = (route != null ? Math.max(timeLeft, TimeUtils.getExtendedTimeInMinutes(route.getEstimatedArrivalTime())) : timeLeft);
                setAndFormatEta(notificationView, timeLeft);
            }

        } else if(tripNotStarted) {
            if (!checkIfNoInternet(notificationView)) {
                cause += "trip_accepted";
                setAndFormatEta(notificationView, timeLeft);
            }

        } else {
            if (!checkIfNoInternet(notificationView)) {
                cause += "trip_started";
                if (route != null) {
                    setAndFormatEta(notificationView, TimeUtils.getExtendedTimeInMinutes(route.getEstimatedArrivalTime()));
                } else {
                    // A started trip with no route shows the no-ETA text, because 0 falls into the
                    // ≤ 0 branch.
                    setAndFormatEta(notificationView, 0);
                }
            }
        }

          logStatus();

        notificationView.setTextViewText(R.id.registration_number, order.getDriver().getRegistration());
        return notificationView;
    }


    private RemoteViews getNotificationView(@Nullable Stops stops, @NonNull Order order,@Nullable Route route,@Nullable DriverLocation driverLocation) {
        isDelayed(order, route);
        RemoteViews notificationView;
        final boolean tripNotStarted = !order.isTripStarted();
        // The not-started layout is used when the trip has not started and the location is missing
        // or belongs to another cab trip. Otherwise the started layout is used, which also covers
        // a not-started trip whose matching vehicle is already reporting.
        if (tripNotStarted && (driverLocation == null || (driverLocation.getCabTripId() != null && !order.getCabTripId().equals(driverLocation.getCabTripId())))) {
            notificationView = new RemoteViews(getPackageName(), R.layout.notification_trip_not_started);

        } else {
            notificationView = new RemoteViews(getPackageName(), R.layout.notification_trip_started);
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            notificationView.setViewVisibility(R.id.app_icon, View.VISIBLE);

        // The clock time of this render is written only for a fresh location, so a stale location
        // keeps the previous time shown.
        if (!isLocationOutdated) {
            notificationView.setTextViewText(R.id.delayed, DateUtils.formatTime(TimeUtils.getNow() / 1000));
            Log.d(TAG, "last updated time text is updated");
        }

        long timeLeft = getArrivalTimeEta(order, preferencesStorage);

        if (order.isTripAccepted() || (tripNotStarted && driverLocation != null && (driverLocation.getCabTripId() == null || order.getCabTripId().equals(driverLocation.getCabTripId())))) {
            if (!checkIfNoInternet(notificationView)) {
                cause += "trip_accepted_with_location";
                timeLeft = (route != null ? Math.max(timeLeft, TimeUtils.getExtendedTimeInMinutes(route.getEstimatedArrivalTime())) : timeLeft);
                setAndFormatEta(notificationView, timeLeft);
                setNotificationStopInfo(stops, order, driverLocation, notificationView);
            }

        } else if(tripNotStarted) {
            // The trip is not started, not accepted, and the vehicle is elsewhere or unseen: the
            // stored ETA is shown with the not-started message.
            if (!checkIfNoInternet(notificationView)) {
                cause += "trip_accepted";
                configureOutdatedLocation(notificationView, timeLeft, getString(R.string.notification_trip_not_started));
            }

        } else {
            if (!checkIfNoInternet(notificationView)) {
                cause += "trip_started";
                if (route != null) {
                    setAndFormatEta(notificationView, TimeUtils.getExtendedTimeInMinutes(route.getEstimatedArrivalTime()));
                } else {
                    setAndFormatEta(notificationView, 0);
                }

                setNotificationStopInfo(stops, order, driverLocation, notificationView);
            }
        }

        logStatus();

        // Driver category, registration and pickup stop name are filled on every path, including
        // the offline and outdated ones.
        notificationView.setTextViewText(R.id.company, order.getDriver().getDisplayCategoryName());
        notificationView.setTextViewText(R.id.registration_number, order.getDriver().getRegistration());
        notificationView.setTextViewText(R.id.stop, getString(R.string.notification_trip_pickup, order.getPickupStop().getName()));
        return notificationView;
    }

    /**
     * Shows the ETA, clears the status text, repeats the ETA text in the status view and puts the
     * given message in the stop counter.
     */
    private void configureOutdatedLocation(RemoteViews notificationView, long timeLeft, String counterText) {
        setAndFormatEta(notificationView, timeLeft);
        statusText = "";
        this.counterText = counterText;
        notificationView.setTextViewText(R.id.status, etaText);
        notificationView.setTextViewText(R.id.stop_counter, this.counterText);
        logStatus();
    }

    /**
     * Same rule as processOrders: the scheduled minutes, replaced by the stored vehicle arrival
     * when present and clamped at 0. A null order gives 0, and a null storage skips the vehicle
     * value. toMinutes truncates, so 7.5 minutes left returns 7.
     */
    public static long getArrivalTimeEta(@NonNull Order order, PreferencesStorage preferenceStorage) {
        long timeLeft = 0;
        if (order != null) {
            timeLeft = getETA(TimeUnit.SECONDS.toMillis(order.getActualPickupTime()));
            final long gpsETA = preferenceStorage != null ? preferenceStorage.getVehicleArrivalTime(order.getOrderId()) : -1;
            if (gpsETA != -1) {
                VehicleArrivalTime vat = new VehicleArrivalTime(gpsETA);
                long timeLeftInMillis = TrackingFragment.getTimeLeftInMillis(order, vat);
                timeLeft = Math.max(0, TimeUnit.MILLISECONDS.toMinutes(timeLeftInMillis));
            }
        }
        return timeLeft;
    }

    /**
     * A true result tells the caller the view is already filled and must not be overwritten. The
     * offline branch applies only with a current order whose trip is Started or Accepted; it
     * clears the ETA texts and shows the no-connection message. Otherwise a stale location shows
     * the stored ETA with the locating message.
     */
    private boolean checkIfNoInternet(RemoteViews notificationView) {
        if (!NetworkUtils.isConnected(CalnovoApp.getInstance()) &&
                !(orderCurr == null || (orderCurr.getTrip().getTripStatus() != Trip.Status.Started
                        && orderCurr.getTrip().getTripStatus() != Trip.Status.Accepted))) {
            cause += "No_Internet_Detected";
            etaText = "";
            unitText = "";
            statusText = "";
            counterText = getString(R.string.no_internet_connection);
            notificationView.setTextViewText(R.id.stop_counter, counterText);
            logStatus();
            return true;
        } else if (isLocationOutdated) {
            cause += "outdated_location";
            configureOutdatedLocation(notificationView, getArrivalTimeEta(orderCurr, preferencesStorage), getString(R.string.locating_vehicle_info));
            return true;
        } else {
            return false;
        }
    }

    /**
     * A canceled order drops its listener, which also cancels the notification, and leaves the
     * view untouched. Otherwise the status and stop counter describe where the vehicle is relative
     * to the pickup stop.
     */
    private void setNotificationStopInfo(@Nullable Stops stops, @NonNull Order order, @Nullable DriverLocation driverLocation, RemoteViews notificationView) {

        if (checkIfNoInternet(notificationView)) {
            return;
        }

        Log.d(TAG,"setNotificationStopInfo  " + order.getOrderStatus());
        if(order.getOrderStatus() == Order.Status.Canceled) {
            Log.d(TAG,"stop notification , order canceled");
            unsubscribeFromDriverLocation(order);
        }else {
            String driverReachingStopText = getString(R.string.driver_reaching_your_stop);
            String driverReachingFirstStopText = getString(R.string.driver_reaching_first_stop);
            String tripStartedText = getString(R.string.notification_trip_started);
            if (stops != null && stops.size() > 0 && driverLocation != null && order.isTripStarted()) {

                // Positions in the route's stop list. diff is how many stops remain before the
                // pickup. For example, with stops S0..S3, pickup at 3 and next stop 1, diff is 2,
                // so the view reads "crossed S0, 2 stops away". If the next stop is 3 it reads
                // "crossed S2, on the way to your stop".
                int currentPosition = stops.findStopPosition(order.getPickupStop());
                int pos = stops.findStopPositionById(driverLocation.getNextStopPointId());

                int diff = (currentPosition - pos);

                if (diff >= 0) {
                    String onTheWayToPickUpPointText = getString(R.string.notification_trip_on_way_to_your_stop);
                    if (pos > 0) {
                        statusText = getString(R.string.notification_trip_vehicle_crossed, stops.get(pos - 1).getName());
                        notificationView.setTextViewText(R.id.status, statusText);
                        if (currentPosition == pos) {
                            counterText = onTheWayToPickUpPointText;
                            notificationView.setTextViewText(R.id.stop_counter, counterText);
                        } else {
                            counterText = getString(R.string.notification_trip_stops_away, diff);
                            notificationView.setTextViewText(R.id.stop_counter, counterText);
                        }
                    } else if (currentPosition == 0) {
                        statusText = driverReachingStopText;
                        counterText = onTheWayToPickUpPointText;
                        notificationView.setTextViewText(R.id.status, statusText);
                        notificationView.setTextViewText(R.id.stop_counter, counterText);
                    } else {
                        statusText = driverReachingFirstStopText;
                        counterText = getString(R.string.notification_trip_stops_away, currentPosition);
                        notificationView.setTextViewText(R.id.status, statusText);
                        notificationView.setTextViewText(R.id.stop_counter, counterText);
                    }
                } else {
                    // A negative diff means the next stop lies after the pickup, so only the
                    // trip-started text is shown.
                    counterText = tripStartedText;
                    notificationView.setTextViewText(R.id.stop_counter, counterText);
                }

            } else {
                if (order.isTripAccepted()) {
                    if (driverLocation != null) {
                        // For an accepted trip, a location from another cab trip means the driver
                        // is still finishing an earlier trip. A matching location tells whether
                        // the pickup is the first stop.
                        if (driverLocation.getCabTripId() == null || order.getCabTripId().equals(driverLocation.getCabTripId())) {
                            if (stops != null && stops.size() > 0 && stops.get(0).getId().equals(order.getPickupStop().getId())) {
                                counterText = driverReachingStopText;
                                notificationView.setTextViewText(R.id.stop_counter, counterText);
                            } else {
                                counterText = driverReachingFirstStopText;
                                notificationView.setTextViewText(R.id.stop_counter, counterText);
                            }
                        } else {
                            counterText = getString(R.string.driver_finishing_last_trip);
                            notificationView.setTextViewText(R.id.stop_counter, counterText);
                        }
                    } else {
                        counterText = getString(R.string.notification_trip_not_started);
                        notificationView.setTextViewText(R.id.stop_counter, counterText);
                    }
                } else {
                    counterText = tripStartedText;
                }

                notificationView.setTextViewText(R.id.stop_counter, counterText);
            }
        }
    }


    /**
     * Updates the deviation flag against the previous ETA before storing the new one. Zero or less
     * shows the no-ETA text with no unit. Above 90 minutes the value is shown in hours using long
     * division, so 150 becomes 2. Otherwise the value is shown in minutes, so 45 shows 45.
     */
    private void setAndFormatEta(@NonNull RemoteViews notificationView, long timeLeft) {
        if (Math.abs(compEta - timeLeft) > 10) {
            isDeviationMoreThanTenMinutes = true;
        } else {
            isDeviationMoreThanTenMinutes = false;
        }
        compEta = timeLeft;
        etaMins = timeLeft;
        if (timeLeft <= 0) {
            etaText = getString(R.string.notification_trip_no_eta);
            unitText = "";
            notificationView.setTextViewText(R.id.eta, etaText);
            notificationView.setTextViewText(R.id.time_unit, unitText);
        } else if (Math.abs(timeLeft) > MAX_DISPLAYED_MINUTES) {
            etaText =  DecimalFormating.getStringFormatted(Math.abs(timeLeft) / 60);
            unitText = getString(R.string.notification_trip_hours);
            notificationView.setTextViewText(R.id.eta, etaText);
            notificationView.setTextViewText(R.id.time_unit, unitText);
        } else {
            etaText = String.valueOf(Math.abs(timeLeft));
            unitText = getString(R.string.notification_trip_min);
            notificationView.setTextViewText(R.id.eta, etaText);
            notificationView.setTextViewText(R.id.time_unit, unitText);
        }

    }

    /**
     * True when the pickup time is already past, or, with a route, when it falls before the
     * route's projected arrival. For example, a pickup in 10 minutes with a route arrival 15
     * minutes out gives −5, which counts as delayed.
     */
    private static boolean isDelayed(@NonNull Order order, @Nullable Route route) {
        long routeEta = 0;
        long eta = 0;
        if (route == null) {
            eta = NotificationService.getETA(TimeUnit.SECONDS.toMillis(order.getActualPickupTime()));
            return !(eta >= 0);
        } else {
            routeEta = NotificationService.getTimeDifference(TimeUnit.SECONDS.toMillis(order.getActualPickupTime()),
                    TimeUtils.getExtendedTimeInMillis(route.getEstimatedArrivalTime()));
            return !(routeEta >= 0);
        }
    }

    /**
     * Logging is skipped for location-driven renders. From API 23 it also needs the storage
     * permission to be granted at runtime; earlier versions grant it at install.
     */
    private void logStatus() {

        if (!dontLog) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    logStatusWithPermission();
                }
            } else
                logStatusWithPermission();

        }
    }

    private void logStatusWithPermission() {

        // Sends the state shared by the last render (ETA minutes, texts, location, cause, outdated
        // and deviation flags) as a log entry tagged with the notification source.
        LogEntry.loggerInput(getApplicationContext(), preferencesStorage, orderCurr, String.valueOf(etaMins),
                statusText, counterText, null, globalDriverLocation, cause, isLocationOutdated,
                "Notification", isDeviationMoreThanTenMinutes, 0);
    }

    /**
     * Redraws with logging enabled, then reruns the order query, which can reschedule or stop the
     * service if the delay moved the pickup.
     */
    private class DelayReceiver extends RoboBroadcastReceiver {

        @Override
        protected void handleReceive(Context context, Intent intent) {
            Log.d(TAG, "DelayReceiver" + intent);
            dontLog = false;
            cause = "delay";
            configureRouteInfo();

            subscribeToActiveOrders();

        }
    }

    /**
     * A trip start reruns the order decision.
     */
    private class BusEnRouteReceiver extends RoboBroadcastReceiver {

        @Override
        protected void handleReceive(Context context, Intent intent) {
            Log.d(TAG, "BusEnRouteReceiver" + intent);
            subscribeToActiveOrders();
        }
    }

    /**
     * Acts only when the extra is present; the next received location clears the flag again.
     */
    private class OutdatedLocationReceiver extends RoboBroadcastReceiver {

        @Override
        protected void handleReceive(Context context, Intent intent) {
            Log.d(TAG, "OutdatedLocationReceiver" + intent);
            if (intent.hasExtra("outdated_location")) {
                isLocationOutdated = intent.getBooleanExtra("outdated_location", false);
                dontLog = false;
                cause = "outdated_location";
                configureRouteInfo();

            }
        }
    }

    /**
     * Removes the notification immediately, before the order query decides whether the service
     * stops.
     */
    private class CanceledTripReceiver extends RoboBroadcastReceiver {

        @Override
        protected void handleReceive(Context context, Intent intent) {
            Log.d(TAG, "CanceledTripReceiver" + intent);
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
            subscribeToActiveOrders();
        }
    }

    /**
     * Removes the sticky broadcast so it is not delivered again to a later registration, then
     * stops the service; the system calls onDestroy afterwards.
     */
    private class StopServiceReciever extends RoboBroadcastReceiver {

        @Override
        protected void handleReceive(Context context, Intent intent) {
            Log.d(TAG, "StopServiceReciever" + intent);
            context.removeStickyBroadcast(intent);
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Alarm target that restarts the service. A partial wake lock keeps the CPU awake while the
     * start call is made and is released as soon as that call returns. On O and later,
     * startForegroundService obliges the service to call startForeground, which onCreate does. The
     * subscribe extra makes onStartCommand rerun the order query.
     */
    public static class StartServiceBroadcastReceiver extends BroadcastReceiver {
        public StartServiceBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Start service from broadcast receiver");
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "start_service_wakelock");
            wakeLock.acquire();
            Intent serviceIntent = new Intent(context, NotificationService.class);
            serviceIntent.putExtra("subscribe", true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }

            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

        }
    }

    /**
     * Handles the Dismiss action: it sets the static flag and stops the service through the
     * system, so onDestroy runs but the private stopService does not. A restart alarm that is
     * already pending still fires.
     */
    public static class DismissETANotificationReciever extends BroadcastReceiver {
        public DismissETANotificationReciever() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "DismissETANotificationReciever" + intent);
            dismissed = true;
            context.stopService(new Intent(context, NotificationService.class));
        }
    }

    /**
     * Immutable holder for a list of orders with their stops and route.
     */
    private static class RoutesOrdersInfo {
        private final List<Order> orders;
        private final Stops stops;
        private final Route route;

        public RoutesOrdersInfo(@NonNull List<Order> orders, @NonNull Stops stops, @NonNull Route route) {
            this.orders = orders;
            this.stops = stops;
            this.route = route;
        }

        @NonNull
        public List<Order> getOrders() {
            return orders;
        }

        @NonNull
        public Stops getStops() {
            return stops;
        }

        @NonNull
        public Route getRoute() {
            return route;
        }
    }

    /**
     * Immutable holder for a single order with its stops and route.
     */
    private static class RouteOrderInfo {
        private final Order order;
        private final Stops stops;
        private final Route route;

        public RouteOrderInfo(@NonNull Order order, @NonNull Stops stops, @NonNull Route route) {
            this.order = order;
            this.stops = stops;
            this.route = route;
        }

        @NonNull
        public Order getOrder() {
            return order;
        }

        @NonNull
        public Stops getStops() {
            return stops;
        }

        @NonNull
        public Route getRoute() {
            return route;
        }
    }

    /**
     * Scans running services for this class name with the foreground flag set. From Android O on,
     * getRunningServices reports only the caller's own services, and that still includes this one.
     */
    public boolean serviceIsRunningInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null)
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (getClass().getName().equals(service.service.getClassName())) {
                    if (service.foreground) {
                        return true;
                    }
                }
            }
        return false;
    }

    /**
     * When connectivity is back and the current trip is Started or Accepted, it redraws with cause
     * network_on. Every other case, including no current order, redraws with cause network_off;
     * configureRouteInfo draws nothing while orderCurr is null.
     */
    private class NetworkChangeReceiver extends RoboBroadcastReceiver {

        @Override
        protected void handleReceive(Context context, Intent intent) {
            Log.i(TAG, "bus location  Network change");
            if (NetworkUtils.isConnected(context) && orderCurr != null && (orderCurr.getTrip().getTripStatus() == Trip.Status.Started || orderCurr.getTrip().getTripStatus() == Trip.Status.Accepted)) {

                if (NetworkUtils.isConnected(context) && orderCurr != null
                        && (orderCurr.getTrip().getTripStatus() == Trip.Status.Started || orderCurr.getTrip().getTripStatus() == Trip.Status.Accepted)) {
                    dontLog = false;
                    cause = "network_on";
                    configureRouteInfo();
                }
            } else {
                dontLog = false;
                cause = "network_off";
                configureRouteInfo();
            }
        }
    }
}
