/*
 * Delivers live driver positions, and at most about once a minute a computed route, to listeners
 * grouped by a "cab_<cabId>" channel. Positions come either from a stream service subscription or,
 * when the order has a custom tracking URL, from polling that URL every seven seconds. Both paths
 * end in onReceiveMessage, which drops stale fixes, caches the latest one, notifies the channel's
 * listeners and may ask DriverRouteProvider for a route. RoboGuice lifecycle events register or
 * unregister a connectivity receiver, and resume or reconnect subscribes the stream again for
 * every channel that still has listeners.
 */
package com.calnovo.customer.models.providers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.api2.internal.serializers.DriverLocationDeserializer;
import com.calnovo.customer.async.BaseSubscriber;
import com.calnovo.customer.fragments.TrackingFragment;
import com.calnovo.customer.models.DriverLocation;
import com.calnovo.customer.models.Stops;
import com.calnovo.customer.stream.CallbackAdapter;
import com.calnovo.customer.stream.StreamService;
import com.calnovo.customer.stream.StreamServiceImpl;
import com.calnovo.entity.Order;
import com.calnovo.entity.Route;
import com.calnovo.entity.Stop;
import com.calnovo.navigation.GeoPoint;
import com.calnovo.navigation.RouteProvider;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import roboguice.activity.event.OnPauseEvent;
import roboguice.activity.event.OnResumeEvent;
import roboguice.event.Observes;
import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.service.event.OnCreateEvent;
import roboguice.service.event.OnDestroyEvent;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

@Singleton
public class DriverLocationProvider {

    private static final String TAG = "DriverLocationProvider";

    /**
     * Minimum gap between route requests, compared with lastTimeCalculatingETA in
     * onReceiveMessage.
     */
    private static final long TIME_BETWEEN_RECALCULATING_ETA = TimeUnit.MINUTES.toMillis(1);
    /**
     * A fix whose timestamp is more than this far from now, in either direction, is ignored. The
     * same window decides whether a cached route is replayed to a new listener.
     */
    private static final long TIME_TO_DECLARE_STALE_LOCATION = TimeUnit.MINUTES.toMillis(1);

    @Inject
    private Context context;

    @Inject
    private DriverRouteProvider driverRouteProvider;

    @Inject
    private Api mApi = null;

    @Inject
    private PreferencesStorage mPreferencesStorage = null;

    public interface Listener {
        void onDriverLocationReceive(@NonNull DriverLocation location);
        void onDriverLocationRouteReceive(Pair<Stops, Route> stopsRoutePair);
    }

    /**
     * Key presence marks a channel as subscribed: startReceivingLocation subscribes only when the
     * key is absent, and the stop methods remove it. The values are plain ArrayLists, so callbacks
     * iterate over copies.
     */
    private final Map<String, ArrayList<Listener>> listeners = new ConcurrentHashMap<>();
    /**
     * Uses the registered DriverLocationDeserializer for stream payloads; the custom-URL path
     * decodes with a plain Gson instead.
     */
    private Gson gson = new GsonBuilder().registerTypeAdapter(DriverLocation.class, new DriverLocationDeserializer()).create();

    private NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
    /**
     * Stops a second registerReceiver call for the same receiver; it is cleared only after a
     * successful unregister.
     */
    private boolean isNetworkReceiverRegistered;
    /**
     * Collects the stop-point load, each polling timer and each custom-URL request, so removing
     * one from here also unsubscribes it.
     */
    private CompositeSubscription subscription = new CompositeSubscription();
    /**
     * -1 means no route has been computed yet, so the next accepted fix always passes the
     * one-minute check; resetClock puts this value back.
     */
    long lastTimeCalculatingETA = -1;

    /**
     * The channel, fix and route cached from the last accepted message, replayed by
     * startReceivingLocation to a listener joining the same channel.
     */
    private String mChannelName;
    private DriverLocation mDriverLocation;
    private Pair<Stops, Route> mStopRoutePair;
    /**
     * The order most recently passed to startReceivingLocation. It drives loadStopsData and is the
     * fallback when a channel has no order of its own.
     */
    private Order order;
    /**
     * Lets each route request use the order that belongs to the channel the fix arrived on.
     */
    private final Map<String, Order> channelOrders = new ConcurrentHashMap<>();
    /**
     * One polling timer per channel, so stopping a channel cancels only its own timer.
     */
    private final Map<String, Subscription> customTrackingSubscriptions = new ConcurrentHashMap<>();
    @Inject
    private StreamServiceImpl streamService;

    /**
     * Filled asynchronously by updateStops and cleared in place, so readers keep the same list
     * instance.
     */
    private List<Stop> stops = new ArrayList<>();
    private int count = 0;
    private void onContextCreate(@Observes OnCreateEvent event) {
        Log.d(TAG, "Start a network receiver from service");
        registerNetworkReceiver();
    }

    private void onContextResume(@Observes OnResumeEvent event) {
        Log.d(TAG, "Start a network receiver from activity");
        registerNetworkReceiver();
        // onContextPause drops every stream subscription, so each channel that still has listeners
        // is subscribed again here.
        for (String s: listeners.keySet()) {
         streamService.subscribe(s, callback);

        }

    }

    private void registerNetworkReceiver() {
        if (!isNetworkReceiverRegistered) {
            context.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            isNetworkReceiverRegistered = true;
        }
    }

    private void onContextDestroy(@Observes OnDestroyEvent event) {
        Log.d(TAG, "Unregister a network receiver from service");
        unregisterNetworkReceiver();
    }

    private void onContextPause(@Observes OnPauseEvent event) {
        Log.d(TAG, "Unregister a network receiver from activity");
        unregisterNetworkReceiver();
        streamService.unsubscribeAll();
    }

    private void unregisterNetworkReceiver() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // catching it lets pause or destroy arrive without a matching registration.
        try {
            context.unregisterReceiver(networkChangeReceiver);
            isNetworkReceiverRegistered = false;
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Registers a listener on the order's cab channel, starts loading that trip's stops and
     * replays fresh cached data. The channel is subscribed only when its first listener arrives.
     */
    public void startReceivingLocation(@NonNull Order order, @NonNull Listener listener) {
        registerNetworkReceiver();
        this.order = order;
        loadStopsData();

        // Cab id 42 gives the channel "cab_42"; the two stop methods build the same name.
        String channelName = "cab_" + order.getDriver().getCabId();
        channelOrders.put(channelName, order);

        ArrayList<Listener> listenerList = listeners.get(channelName);
        // A new list only becomes visible to other methods at the final put, after the
        // subscription check.
        if (listenerList == null) {
            listenerList = new ArrayList<>();
        }
        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }


        // Replays only data from the same channel. A fix 50 s old is passed on, while one 70 s old
        // is not; the route is replayed only if it was computed within the last minute.
        if (channelName.equals(mChannelName))  {
            if(mDriverLocation!=null && (Math.abs(TimeUtils.getNow() - mDriverLocation.getTimeEpoch()) <= TIME_TO_DECLARE_STALE_LOCATION)){
                listener.onDriverLocationReceive(mDriverLocation);
            }
            if((Math.abs(lastTimeCalculatingETA -TimeUtils.getNow()) <= TIME_TO_DECLARE_STALE_LOCATION)){
                if(mStopRoutePair!=null){
                    listener.onDriverLocationRouteReceive(mStopRoutePair);
                }
            }
        }
        // This check runs before the put, so only the first listener for a channel opens a
        // subscription; moving the put above it would stop any subscription from being made.
        if (!listeners.containsKey(channelName)) {
            final String customTrack = order.getCustomTracking();
            // A null or empty custom URL selects the stream service; otherwise the URL is polled.
            if (TextUtils.isEmpty(customTrack)) {
                streamService.subscribe(channelName, callback);
            } else {
                subscribeCustomTracking(customTrack, channelName);
            }
        }
        listeners.put(channelName, listenerList);

    }

    private void subscribeCustomTracking(String url, String channelName) {
        // interval(0, 7) fires once at once and then every 7 s. Ticks that arrive while the
        // downstream is busy are dropped rather than queued, and each fetch is started from the
        // main thread.
        Subscription subscription = Observable.interval(0, 7, TimeUnit.SECONDS).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe((l) -> {
                    fetchLocationFromCustomUrl(url, channelName);
                });
        this.subscription.add(subscription);
        // Replacing a timer for the same channel removes the old one from the composite, which
        // unsubscribes it, so a channel is never polled twice.
        Subscription previous = customTrackingSubscriptions.put(channelName, subscription);
        if (previous != null) {
            this.subscription.remove(previous);
        }
    }

    private void stopCustomTracking(String channelName) {
        // Does nothing when the channel has no polling timer.
        Subscription tracking = customTrackingSubscriptions.remove(channelName);
        if (tracking != null) {
            this.subscription.remove(tracking);
        }
    }

    /**
     * Runs one HTTP request per tick. The body is read as a JSON array and only its first element
     * is decoded; the stop ids on the result are cleared before it goes through the same
     * onReceiveMessage path as stream data.
     */
    private void fetchLocationFromCustomUrl(String url, String deviceId) {
        Subscription subscription = mApi.getOrdersApi().trackLocation(url)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "Error in fetching vehicle arrival time for order #" + order.getOrderId(), e);
                    }

                    @Override
                    public void onNext(String s) {
                        try {
                            List<DriverLocation> driverLocationList = new ArrayList<>();
                            JSONArray arr = new JSONArray(s);
                            final Gson gson = new Gson();
                            // An empty array makes get(0) throw JSONException, which the catch
                            // below absorbs, so that tick is skipped and the next one tries again.
                            driverLocationList.add(gson.fromJson(arr.get(0).toString(), DriverLocation.class));
                            if (!driverLocationList.isEmpty()) {
                                DriverLocation driverLocation = driverLocationList.get(driverLocationList.size() - 1);
                                driverLocation.setLastVisitedStop(null);
                                driverLocation.setNextStopPointId(null);
                                driverLocation.setPreviousStopPointId(null);
                                onReceiveMessage(deviceId, driverLocation);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
        this.subscription.add(subscription);
    }

    /**
     * Removes one listener. When it was the last, the channel key is deleted and both the stream
     * subscription and the polling timer are stopped; an unknown channel returns at once.
     */
    public void stopReceivingLocation(@NonNull Order order, @NonNull Listener listener) {


        String channelName = "cab_" + order.getDriver().getCabId();

        Log.d("disconnection status", channelName);

        ArrayList<Listener> listenerList = listeners.get(channelName);
        if (listenerList == null) {
            return;
        }

        listenerList.remove(listener);

        if (listenerList.size() == 0) {
            listeners.remove(channelName);
            streamService.unsubscribe(channelName);
            stopCustomTracking(channelName);

        } else {
            listeners.put(channelName, listenerList);
        }
    }

    /**
     * Drops every listener on the order's channel at once, without checking the list.
     */
    public void stopReceivingLocation(@NonNull Order order) {

        String channelName = "cab_" + order.getDriver().getCabId();
        Log.d("disconnection status", channelName);
        listeners.remove(channelName);
        streamService.unsubscribe(channelName);
        stopCustomTracking(channelName);
    }

    /**
     * ConcurrentHashMap iterators are weakly consistent, so removing timers inside this loop does
     * not throw.
     */
    public void stopReceivingLocation() {
        Log.d("disconnection status", "stop receiving location");
        listeners.clear();
        streamService.unsubscribeAll();
        for (String s : customTrackingSubscriptions.keySet()) {
            stopCustomTracking(s);
        }
    }

    /**
     * Stream payloads are turned back into text and decoded with the registered deserializer,
     * which may yield null for a JSON null.
     */
    private void onReceiveMessage(@NonNull String channelName, @NonNull Object value) {
        onReceiveMessage(channelName, gson.fromJson(value.toString(), DriverLocation.class));
    }

    private void onReceiveMessage(@NonNull String channelName, @NonNull DriverLocation driverLocation) {
        Log.d(TAG, "onReceiveMessage: channel=" + channelName + ", location:" + driverLocation + ", listener:" + listeners);
        // A timeEpoch of 0 counts as no timestamp and is accepted. Otherwise, with now = 1,000,000
        // and epoch = 930,000, the gap of 70,000 ms exceeds 60,000 and the fix is dropped.
        if (driverLocation == null
                || (driverLocation.getTimeEpoch() != 0
                && Math.abs(TimeUtils.getNow() - driverLocation.getTimeEpoch()) > TIME_TO_DECLARE_STALE_LOCATION)) {
            return;
        }
        // The literal trip id "not_in_trip" is turned into null before listeners or the cache see
        // it.
        if(driverLocation.getCabTripId()!=null && driverLocation.getCabTripId().equals("not_in_trip")){
            driverLocation.setCabTripId(null);
        }
        // The cache is updated before listeners are called, so a listener that starts tracking
        // from its callback gets this fix replayed.
        mChannelName = channelName;
        mDriverLocation = driverLocation;

        final ArrayList<Listener> listenerList = listeners.get(channelName);
        if (listenerList != null) {
            // Iterating a copy lets a listener add or remove listeners during its callback without
            // a ConcurrentModificationException.
            for (Listener listener : new CopyOnWriteArrayList<>(listenerList)) {
                if (listener != null) {
                    listener.onDriverLocationReceive(driverLocation);
                }
            }
        }

        // Throttles route requests: after one at time T, a fix at T+30 s is skipped and one at
        // T+61 s triggers. The timestamp is set before the request, so a failed request also waits
        // a full minute.
        if ((TimeUtils.getNow() - lastTimeCalculatingETA) >= TIME_BETWEEN_RECALCULATING_ETA) {
            lastTimeCalculatingETA = TimeUtils.getNow();
            Order channelOrder = channelOrders.get(channelName);
            // Prefers the order stored for this channel and falls back to the most recent order.
            driverRouteProvider.getRouteForDriver(channelOrder != null ? channelOrder : order, driverLocation).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseSubscriber<Pair<Stops, Route>>() {
                        @Override
                        public void onCompleted() {
                            super.onCompleted();

                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            e.printStackTrace();
                            if (!TextUtils.isEmpty(e.getMessage())) {
                                Log.e(TAG,e.getMessage());
                            }
                        }

                        @Override
                        public void onNext(Pair<Stops, Route> stopRoutePair) {
                            super.onNext(stopRoutePair);
                            // The pair is cached even when it holds no route, but listeners are
                            // called only when a route exists. The list they receive is the one
                            // captured when the fix arrived.
                            mStopRoutePair = stopRoutePair;
                            if (stopRoutePair != null && stopRoutePair.second != null) {
                                onDriverRouteReceive(listenerList, stopRoutePair);
                            }
                        }
                    });


        }
    }

    private void onDriverRouteReceive(ArrayList<Listener> listenerList, Pair<Stops, Route> stopRoutePair) {
        if (listenerList == null) {
            return;
        }
        for (Listener listener : new ArrayList<>(listenerList)) {
            listener.onDriverLocationRouteReceive(stopRoutePair);
        }

    }

    private RouteProvider routeProvider = new RouteProvider();

    private Observable<Route> createRoute(RouteProvider.SearchData searchData, final boolean transit) {
        return Observable.defer(() -> Observable.just(routeProvider.getRoute(searchData, transit)));
    }

    private List<GeoPoint> createBusRouteToPickupStop(DriverLocation driverLocation) {
        if (driverLocation == null) {
            return null;
        }
        List<GeoPoint> stopPoints = new ArrayList<>();
        stopPoints.add(new GeoPoint(driverLocation.getLatLng()));
        Stop stop = TrackingFragment.findStopById(stops, driverLocation.getNextStopPointId());
        if (stop != null) {
            int startIndex = stops.indexOf(stop);
            int endIndex = stops.indexOf(order.getPickupStop());
            if (startIndex != -1 && endIndex != -1) {
                for (int i = startIndex; i < endIndex + 1; i++) {
                    stopPoints.add(generateTransitPoint(stops.get(i)));
                }
            }
        } else {
            stopPoints.add(generateTransitPoint(order.getPickupStop()));
        }

        return stopPoints;
    }

    private GeoPoint generateTransitPoint(Stop destinationStop) {
        return new GeoPoint(new LatLng(destinationStop.getLat(), destinationStop.getLng()), ContextCompat.getColor(context, R.color.blue));
    }

    /**
     * On each connectivity broadcast that reports a connection, every channel with listeners is
     * subscribed again through the shared callback.
     */
    private class NetworkChangeReceiver extends RoboBroadcastReceiver {
        @Override
        protected void handleReceive(Context context, Intent intent) {
            if (NetworkUtils.isConnected(context)) {
                for(String s : listeners.keySet()){
                    streamService.subscribe(s,callback);
                }
            }
        }
    }

    /**
     * One callback serves every stream channel: payloads go to onReceiveMessage and errors are
     * only logged.
     */
    private StreamService.Callback callback = new CallbackAdapter() {
        @Override
        public void success(@NonNull String channelName, @NonNull Object value) {
            onReceiveMessage(channelName, value);
        }

        @Override
        public void error(@NonNull String channelName, @NonNull Throwable error) {
            onError(channelName, error);
        }

    };

    /**
     * Loads stops for the current order field; the result is applied on the main thread, and
     * errors are printed and logged.
     */
    private void loadStopsData() {
        Subscription getStopsSub = this.getListOfStops(order)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        stopPoints -> this.updateStops(stopPoints),
                        e -> {
                            e.printStackTrace();
                            Log.e(TAG, e.getMessage());
                        });

        subscription.add(getStopsSub);
    }

    private Observable<List<Stop>> getListOfStops(
            Order order) {

        // Any error becomes a single null item, which updateStops ignores, so a failed load keeps
        // the previous stops.
        return mApi.getCabTrips().getStopPoints(order.getCabTripId())
                .onErrorResumeNext(e -> Observable.just(null));
    }

    private void updateStops(List<Stop> result) {
        // A null result, or the absence of an order, leaves the list untouched.
        if (order != null && result != null) {
            stops.clear();
            stops.addAll(result);
        }
    }

    private void onError(@NonNull String channelName, @NonNull Throwable error) {
        if (!TextUtils.isEmpty(error.getMessage())) {
            Log.e(TAG, error.getMessage(), error);
        }
    }

    /**
     * The next accepted fix triggers a route request right away. Until then a cached route is not
     * replayed, because the gap between -1 and now far exceeds one minute.
     */
    public void resetClock(){
        lastTimeCalculatingETA = -1;
    }


}
