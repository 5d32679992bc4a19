package com.calnovo.customer.push;

import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.entity.Order;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import roboguice.service.RoboService;

import rx.Subscription;

/**
 * Keeps the app listening to the live events of every trip that has an active order. Each start
 * first publishes the message it carries, if any, then brings the subscriptions in line with the
 * active orders in the database; with none left the service stops.
 */
public class PushNotificationService extends RoboService {

    private static final String TAG = PushNotificationService.class.getSimpleName();

    @Inject
    private PushService pushService;

    @Inject
    private DatabaseHelper databaseHelper;

    private final Set<String> subscribedTrips = new HashSet<>();
    private Subscription activeOrdersSubscription;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(Intents.TRIP_ID) && intent.hasExtra(Intents.MESSAGE)) {
            PushService.Message message = intent.getParcelableExtra(Intents.MESSAGE);
            pushService.send(intent.getStringExtra(Intents.TRIP_ID), message);
        }
        if (activeOrdersSubscription != null) {
            activeOrdersSubscription.unsubscribe();
        }
        activeOrdersSubscription = databaseHelper.queryActiveOrders()
                .compose(ObservableUtils.applyIoSchedulers())
                .subscribe(this::updateSubscriptions,
                        error -> Log.e(TAG, "Could not read the active orders", error));
        return START_STICKY;
    }

    private void updateSubscriptions(List<Order> activeOrders) {
        Set<String> trips = new HashSet<>();
        for (Order order : activeOrders) {
            if (!order.isFinished() && !TextUtils.isEmpty(order.getCabTripId())) {
                trips.add(order.getCabTripId());
            }
        }
        for (String tripId : new HashSet<>(subscribedTrips)) {
            if (!trips.contains(tripId)) {
                pushService.unsubscribe(tripId);
                subscribedTrips.remove(tripId);
            }
        }
        for (String tripId : trips) {
            if (subscribedTrips.add(tripId)) {
                pushService.subscribe(tripId);
            }
        }
        if (subscribedTrips.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (activeOrdersSubscription != null) {
            activeOrdersSubscription.unsubscribe();
        }
        pushService.unsubscribeAll();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
