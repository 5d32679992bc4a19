/*
 * Handles the bus_near push. For a resolved order that has neither started nor finished, it marks
 * the trip Started. A bus_close notification row then gates a one-time notice that the bus is
 * close, which opens the tracking screen. Unlike the other status pushes, no stop is compared and
 * no local broadcast follows, whatever sendNotification does.
 */
package com.calnovo.customer.push.handlers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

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

public class BusNearMessage implements PushService.Callback {

    private static final String TAG = "BusNearMessage";
    public static final String TYPE = "bus_near";

    @Inject private Context          context;
    @Inject private DatabaseHelper   databaseHelper;
    @Inject private OrderManager     orderManager;
    @Inject private PreferencesStorage preferencesStorage;
    @Inject private NotificationCreator notificationCreator;
    @Inject private NotificationManager notificationManager;

    private Gson gson = new Gson();

    @Override
    public void onMessageReceived(String type, Object data) {
        Message message = this.gson.fromJson(data.toString(), Message.class);
        // Only trip_id is required; an order_id arriving without a trip_id is dropped here.
        if (message == null || message.tripId == null)
            return;

        Order order;
        if (message.orderId == -1) {
            // if orderId was not passed in message we will try to find some order which belongs to current trip
            final List<Order> orders = this.databaseHelper.findOrdersByTripId(message.tripId);
            // When the trip has several orders, the first returned by the database is used.
            order = orders == null || orders.isEmpty() ? null : orders.get(0);
        } else {
            // we have orderId in message, I will find order for it
            order = this.databaseHelper.queryOrder(message.orderId);
        }
        // we receive bus near for stop point where customer is waiting. So need to update customer's trip status
        if (order == null || order.isOrderStarted() || order.isFinished()) {
            // No stop is compared here; the payload carries none.
            return;
        }

        order.getTrip().setTripStatus(Trip.Status.Started);

        this.databaseHelper.updateOrder(order, null, Trip.Status.Started);
        sendNotification(order);

        // no broadcast here, further actions happen only on the bus_arrived push
    }

    private void sendNotification(Order order) {
        // The row is keyed with the type "bus_close", not TYPE, so the duplicate check and insert
        // below use that string; a bus_arrived row for the same order does not block this one.
        Notification notification = new Notification(order.getOrderId(), "bus_close");
        // A repeat push for an order already holding a bus_close row ends here silently; the
        // database update in onMessageReceived has still run.
        if (this.databaseHelper.isAlreadyNotified(notification))
            return;

        this.databaseHelper.insert(notification);
        this.databaseHelper.insert(order);

        // start the tracking and push notification services
        Intents.startNotificationService(this.context);
        Intents.startPushNotificationService(this.context);
        Intent busArrivedIntent = Intents.trackingScreenIntent(this.context);
        busArrivedIntent.putExtra("order", order);
        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an existing matching
        // pending intent, so the tap opens tracking for this order.
        PendingIntent busArrivedPendingIntent = PendingIntent.getActivity(this.context, 0, busArrivedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // store the notification to show it in the notification centre
        String notificationTitle = this.context.getString(R.string.notification_bus_close);
        String notificationMessages = this.context.getString(R.string.notification_bus_close_message);
        new NotificationMessagesCreator.Builder(context)
                .title(notificationTitle).message(notificationMessages).type("GENERIC").orderId(String.valueOf(order.getOrderId())).create();

        android.app.Notification busNearNotification = this.notificationCreator.showNotification(0,
                this.context.getString(R.string.notification_bus_close),
                this.context.getString(R.string.notification_bus_close_message),
                2, busArrivedPendingIntent);

        // Id 0 replaces any earlier status-bar notification these handlers posted with the same
        // id.
        this.notificationManager.notify(0, busNearNotification);
        UnreadNotificationsControl.setUnreadNotification(this.context, false);


    }

    private static class Message {
        /**
         * -1 marks an absent order_id, which sends the lookup through trip_id.
         */
        @SerializedName("order_id")
        private long orderId = -1;

        @SerializedName("trip_id")
        private String tripId;
    }
}
