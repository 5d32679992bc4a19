/*
 * Handles the start_trip push. It logs the raw payload, resolves the order by id or trip, and for
 * an order neither finished nor started marks its trip Started while leaving the order status
 * alone. On the first start_trip per order it starts the tracking and push notification services
 * and builds an enroute message naming the pickup and destination stops and a pickup time. It
 * stores that message in the notification centre and posts it with a tap into the tracking screen.
 * The START_TRIP local broadcast follows only that first-time path.
 */
package com.calnovo.customer.push.handlers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.api.OrderManager;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.database.NotificationMessagesCreator;
import com.calnovo.customer.models.Notification;
import com.calnovo.customer.notifications.NotificationCreator;
import com.calnovo.customer.notifications.UnreadNotificationsControl;
import com.calnovo.customer.push.PushService;
import com.calnovo.entity.Order;
import com.calnovo.entity.Trip;
import com.calnovo.utils.DateUtils;

import java.util.List;

public class StartTripMessage implements PushService.Callback {

    public static final String      TYPE    = "start_trip";
    private static final String     TAG     = "StartTripMessage";

    @Inject private Context context;
    @Inject private DatabaseHelper databaseHelper;
    @Inject private OrderManager orderManager;
    @Inject private PreferencesStorage preferencesStorage;
    @Inject private NotificationManager notificationManager;
    @Inject private NotificationCreator notificationCreator;

    private Gson gson = new Gson();

    @Override
    public void onMessageReceived(String type, Object data) {
        // Logs the payload before parsing, so malformed pushes still appear in the log even though
        // fromJson then throws.
        Log.i(TAG, "Receive message: " + data.toString());

        Message message = this.gson.fromJson(data.toString(), Message.class);
        // trip_id is required; order_id alone is not enough.
        if (message == null || message.tripId == null)
            return;

        Order order = null;
        // -1 is the Message default, meaning order_id was absent.
        if (message.orderId == - 1) {
            // if orderId was not passed in message we will try to find some order that belongs to the current trip
            final List<Order> orders = this.databaseHelper.findOrdersByTripId(message.tripId);
            // With several orders on the trip, the first returned is used.
            order = orders == null || orders.isEmpty() ? null : orders.get(0);
        } else {
            // we have orderId in message, I will find order for it
            order = this.databaseHelper.queryOrder(message.orderId);
        }

        // we receive start trip for route where customer is waiting. So need to update customer's trip status
        if (order == null || order.isFinished() || order.isOrderStarted()) {
            // Same guard as bus_near: missing, finished or started orders are ignored.
            return;
        }

        order.getTrip().setTripStatus(Trip.Status.Started);

        // Null is passed for the order status, so only the trip status is given here.
        this.databaseHelper.updateOrder(order, null, Trip.Status.Started);
        if (sendNotification(order)) {
            sendBroadcast(order);
        }
    }

    private boolean sendNotification(Order order) {
        // Keyed by start_trip, separate from the bus_close and bus_arrived rows, so each of these
        // pushes can notify once for the same order.
        final Notification notification = new Notification(order.getOrderId(), StartTripMessage.TYPE);

        if(!this.databaseHelper.isAlreadyNotified(notification)) {
            this.databaseHelper.insert(notification);
            this.databaseHelper.insert(order);

            // start the tracking and push notification services
            Intents.startNotificationService(this.context);
            Intents.startPushNotificationService(this.context);

            Intent notificationBusEnrouteIntent = Intents.trackingScreenIntent(this.context);
            notificationBusEnrouteIntent.putExtra("order", order);
            PendingIntent busEnroutePendingIntent = PendingIntent.getActivity(this.context, 0, notificationBusEnrouteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The first two arguments are the pickup and destination stop names; the third falls
            // back to the actual pickup time formatted by DateUtils when getPickupTimeText is
            // null.
            String message = this.context.getString(R.string.notification_bus_enroute_message, order.getPickupStop().getName(), order.getDestinationStop().getName(),
                    order.getPickupTimeText() != null ? order.getPickupTimeText() : DateUtils.formatTime(order.getActualPickupTime()));

            // store the notification to show it in the notification centre
            String notificationTitle = this.context.getString(R.string.notification_bus_enroute);
            // The same built message goes into the centre entry and the status-bar notification,
            // so both read alike.
            new NotificationMessagesCreator.Builder(context)
                    .title(notificationTitle).message(message).type("GENERIC").orderId(String.valueOf(order.getOrderId())).create();

            android.app.Notification busEnrouteNotification = this.notificationCreator.showNotification(0,
                    this.context.getString(R.string.notification_bus_enroute),
                    message,
                    2, busEnroutePendingIntent);

            // Id 0 means a later bus_near or bus_arrived notification replaces this one.
            this.notificationManager.notify(0, busEnrouteNotification);
            UnreadNotificationsControl.setUnreadNotification(this.context, false);

            return true;
        }
        return false;
    }

    private void sendBroadcast(Order order) {
        // Local broadcast on START_TRIP with the order and its id; only receivers in this app
        // process get it.
        Intent iStartTrip = new Intent("com.calnovo.customer.START_TRIP");
        iStartTrip.putExtra("order", order);
        iStartTrip.putExtra("order_id", order.getOrderId());

        LocalBroadcastManager.getInstance(this.context).sendBroadcast(iStartTrip);
    }

    //{"order_id":"39181","trip_id":"2393"}
    private static class Message {
        @SerializedName("order_id")
        private long   orderId = -1;

        @SerializedName("trip_id")
        private String tripId;
    }
}
