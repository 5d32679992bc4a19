/*
 * Handles the end_order push. It finds the order by id or trip and marks both the order and its
 * trip Finished in the database. On the first end_order for that order it sets the force-feedback
 * preference, stops the tracking notification service, adds a TRANSACTIONAL centre entry, posts a
 * finished notification and opens FeedbackActivity directly. The END_JOURNEY local broadcast goes
 * out only when that first-time path ran.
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
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.FeedbackActivity;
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

public class EndOrderMessage implements PushService.Callback {

    private static final String TAG = "EndOrderMessage";
    public static final String TYPE = "end_order";


    @Inject private Context context;
    @Inject private DatabaseHelper databaseHelper;
    @Inject private OrderManager orderManager;
    @Inject private PreferencesStorage preferencesStorage;
    @Inject private LoginPreferences loginPreferences;
    @Inject private NotificationManager notificationManager;
    @Inject private NotificationCreator notificationCreator;
    private Gson gson = new Gson();

    @Override
    public void onMessageReceived(String type, Object data) {
        Message message = this.gson.fromJson(data.toString(), Message.class);
        // trip_id is required even when order_id is present.
        if (message == null || message.tripId == null)
            return;

        Order order = null;
        if (message.orderId == -1) {
            // if orderId was not passed in message we will try to find some order which belongs to current trip
            List<Order> orders = this.databaseHelper.findOrdersByTripId(message.tripId);
            order = orders == null || orders.isEmpty() ? null : orders.get(0);
        } else {
            // we have orderId in message, I will find order for it
            order = this.databaseHelper.queryOrder(message.orderId);
        }

        // Missing or already finished orders stop here; unlike the start handlers, a started order
        // is still finished.
        if (order == null || order.isFinished())
            return;

        order.setOrderStatus(Order.Status.Finished);
        order.getTrip().setTripStatus(Trip.Status.Finished);

        // Both statuses are written, unlike bus_near and start_trip, which pass null for the order
        // status.
        this.databaseHelper.updateOrder(order, Order.Status.Finished, Trip.Status.Finished);

        // broadcast only when the notification was not shown before
        if (sendNotification(order)) {
            sendBroadcast(order);
        }
    }

    private boolean sendNotification(Order order) {
        Notification notification = new Notification(order.getOrderId(), TYPE);
        // Even when the order passed the isFinished check, a stored end_order row for it returns
        // false here and so suppresses the broadcast.
        if (this.databaseHelper.isAlreadyNotified(notification))
            return false;

        this.databaseHelper.insert(notification);
        this.databaseHelper.insert(order);

        // Set before the UI steps below, so the preference is in place whether or not the user
        // taps the notification.
        this.preferencesStorage.setForceFeedback(true);

        // we need to stop notification service on journey finish
        Intents.stopNotificationService(this.context, order);
        Intents.startPushNotificationService(this.context);

        // insert into the notification center
        new NotificationMessagesCreator.Builder(context).title(this.context.getString(R.string.notif_mess_title_finished)).type("TRANSACTIONAL").action("new_order").orderId(String.valueOf(order.getOrderId())).status("finished").create();

        Intent feedbackIntent = new Intent(this.context, FeedbackActivity.class);
        // NEW_TASK lets startActivity below work from a non-activity context; CLEAR_TASK first
        // clears the task the activity lands in.
        feedbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        feedbackIntent.putExtra("order", order);
        // The same intent backs the notification tap and the direct launch at the end, so both
        // reach FeedbackActivity with this order.
        PendingIntent pi = PendingIntent.getActivity(this.context, 0, feedbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        android.app.Notification orderFinishedNotification = this.notificationCreator.getOrderFinishedNotification(pi);
        this.notificationManager.notify(0, orderFinishedNotification);
        // Passes true here, while the other handlers pass false.
        UnreadNotificationsControl.setUnreadNotification(this.context, true);
        // The feedback screen opens right away, without waiting for a tap.
        this.context.startActivity(feedbackIntent);
        return true;
    }

    private void sendBroadcast(Order order) {
        Intent iFinishTrip = new Intent("com.calnovo.customer.END_JOURNEY");
        iFinishTrip.putExtra("order", order);
        iFinishTrip.putExtra("order_id", order.getOrderId());

        LocalBroadcastManager.getInstance(this.context).sendBroadcast(iFinishTrip);
    }

    //{"order_id":"39181","trip_id":"2393"}
    private static class Message {
        @SerializedName("order_id")
        private long orderId = -1;

        @SerializedName("trip_id")
        private String tripId;
    }
}
