/*
 * Handles the bus_arrived push. It parses the JSON payload into Message and finds the customer's
 * order in the local database, by order id or else by trip id. When the bus reached that order's
 * pickup stop, it marks the trip Started and the order arrived. sendNotification then stores an
 * (order id, type) notification row, so each order gets this alert once, adds a
 * notification-centre entry and posts a status-bar notification that opens the tracking screen.
 * sendBroadcast runs only after such a fresh notification.
 */
package com.calnovo.customer.push.handlers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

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

import java.util.List;

public class BusArrivedMessage implements PushService.Callback {

    private static final String TAG = "BusArrivedMessage";
    public static final String TYPE = "bus_arrived";

    @Inject private Context          context;
    @Inject private DatabaseHelper   databaseHelper;
    @Inject private OrderManager     orderManager;
    @Inject private PreferencesStorage preferencesStorage;
    @Inject private NotificationCreator notificationCreator;
    @Inject private NotificationManager notificationManager;

    private Gson gson = new Gson();

    @Override
    public void onMessageReceived(String type, Object data) {
        // Gson returns null for an empty payload and leaves absent fields at their defaults;
        // malformed JSON throws out of this method.
        Message message = this.gson.fromJson(data.toString(), Message.class);
        // Without a stop point the arrival can't be matched against the pickup stop below, so the
        // push is dropped.
        if (message == null || message.stopPointId == null) {
            return;
        }

        Order order;
        // -1 is the Message default, so it means order_id was absent from the payload.
        if (message.orderId == -1) {
            // if orderId was not passed in message we will try to find some order which belongs to current trip
            final List<Order> orders = this.databaseHelper.findOrdersByTripId(message.tripId);
            // With several orders on the trip, the first one the database returns is taken.
            order = orders == null || orders.isEmpty() ? null : orders.get(0);
        } else {
            // we have orderId in message, I will find order for it
            order = this.databaseHelper.queryOrder(message.orderId);
        }

        // we receive bus arrived for stop point where customer is waiting. So need to update customer's trip status
        if (order == null ||
                !order.getPickupStop().getId().equals(message.stopPointId) ||
                order.isOrderStarted() || order.isFinished()) {
            // An arrival at any other stop, or for an order already started or finished, changes
            // nothing. Example: stop_point_id 5084 against a pickup stop whose id equals 5084
            // passes; 5090 returns here.
            return;
        }
        order.getTrip().setTripStatus(Trip.Status.Started);
        // The order status is left alone here, so a repeated bus_arrived for the same order may
        // pass the guard again; the notification row checked in sendNotification is what keeps it
        // from alerting twice.
        order.setIsArrived(true);

        this.databaseHelper.updateOrder(order, null, Trip.Status.Started);
        if (sendNotification(order)) {
            sendBroadcast(order);
        }
    }

    /**
     * Returns false when a row for this order and type already exists, which also skips the
     * broadcast in onMessageReceived.
     */
    private boolean sendNotification(Order order) {
        Notification notification = new Notification(order.getOrderId(), TYPE);

        if (!this.databaseHelper.isAlreadyNotified(notification)) {

            // The row is written before anything is shown, so the next push of this type for the
            // same order returns false at the check above.
            this.databaseHelper.insert(notification);
            this.databaseHelper.insert(order);

            // start the tracking and push notification services
            Intents.startNotificationService(this.context);
            Intents.startPushNotificationService(this.context);

            Intent busArrivedIntent = Intents.trackingScreenIntent(this.context);
            busArrivedIntent.putExtra("order", order);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and
            // replaces its extras, so a tap opens tracking for this latest order.
            PendingIntent busArrivedPendingIntent = PendingIntent.getActivity(this.context, 0, busArrivedIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            // store the notification to show it in the notification centre
            String notificationTitle = this.context.getString(R.string.notification_bus_arrived);
            String notificationMessages = this.context.getString(R.string.notification_bus_arrived_message);
            new NotificationMessagesCreator.Builder(context)
                    .title(notificationTitle).message(notificationMessages).type("GENERIC").orderId(String.valueOf(order.getOrderId())).create();


            android.app.Notification busArrivedNotification = this.notificationCreator.showNotification(0,
                    this.context.getString(R.string.notification_bus_arrived),
                    this.context.getString(R.string.notification_bus_arrived_message),
                    2, busArrivedPendingIntent, new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500});

            // Id 0 is shared by every handler here, so this replaces whatever status-bar
            // notification they posted before.
            this.notificationManager.notify(0, busArrivedNotification);
            UnreadNotificationsControl.setUnreadNotification(this.context, false);

            return true;
        }
        return false;
    }

    private void sendBroadcast(Order order) {
        Intent iBusArrived = new Intent("com.calnovo.customer.BUS_ARRIVED");
        iBusArrived.putExtra("order", order);
        iBusArrived.putExtra("order_id", order.getOrderId());

        LocalBroadcastManager.getInstance(this.context).sendBroadcast(iBusArrived);
    }

    //{"order_id":"39181","trip_id":"2393","stop_point_id":"5084"}
    private static class Message {
        /**
         * Starts at -1 so an absent order_id is detectable; Gson reads quoted numbers such as
         * "39181" into this long.
         */
        @SerializedName("order_id")
        private long orderId = -1;

        @SerializedName("trip_id")
        private String tripId;

        @SerializedName("stop_point_id")
        private String stopPointId;
    }
}
