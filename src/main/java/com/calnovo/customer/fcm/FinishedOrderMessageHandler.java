/*
 * Handles an order-finished push. It looks up the order by order_id, skips unknown or already
 * finished orders, and marks the order and its trip Finished in the database. It then notifies at
 * most once per order, guarded by a stored "end_order" record. That step saves the record,
 * restarts the push service, writes a message, posts a notification and opens FeedbackActivity.
 * The END_JOURNEY broadcast goes out only when that step ran.
 */
package com.calnovo.customer.fcm;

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
import com.calnovo.customer.activities.FeedbackActivity;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.api.OrderManager;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.database.NotificationMessagesCreator;
import com.calnovo.customer.models.Notification;
import com.calnovo.customer.notifications.NotificationCreator;
import com.calnovo.customer.notifications.UnreadNotificationsControl;
import com.calnovo.entity.Order;
import com.calnovo.entity.Trip;
import com.calnovo.http.HttpHandler;
import com.calnovo.utils.DecimalFormating;

public class FinishedOrderMessageHandler extends FcmMessageHandler {

    @Inject
    private OrderManager orderManager;

    @Inject
    private DatabaseHelper databaseHelper;

    @Inject
    private NotificationManager notificationManager;

    @Inject
    private PreferencesStorage preferencesStorage;

    @Inject
    private NotificationCreator notificationCreator;

    @Inject
    private HttpHandler httpHandler;

    private Gson gson = new Gson();

    @Override
    public void handleMessage(Intent messageIntent, Context context) throws Exception {
        Log.d("MESS", "Receive finished order ");

        // Long.MIN_VALUE marks a missing order_id; whether the lookup below returns an order
        // decides if anything happens.
        long orderId = Long.MIN_VALUE;
        if (messageIntent.hasExtra("order_id")) {
            orderId = DecimalFormating.parseLong(messageIntent.getStringExtra("order_id"));
        }

        Order order = databaseHelper.queryOrder(orderId);
        // Returning early for a finished order keeps a repeated push from rewriting the row,
        // reopening feedback or broadcasting again.
        if (order == null || order.isFinished())
            return;

        // The in-memory order and trip are changed as well as the row, because this same object is
        // later inserted, attached to the feedback intent and broadcast.
        order.setOrderStatus(Order.Status.Finished);
        order.getTrip().setTripStatus(Trip.Status.Finished);
        databaseHelper.updateOrder(order, Order.Status.Finished, Trip.Status.Finished);

        boolean show = sendNotification(order, context);

        if (show) {
            sendBroadcast(order, context);
        }
    }

    /**
     * Returns true only when no "end_order" record for this order id is stored yet. A duplicate
     * push returns false and does nothing. Inserting the record first is what makes the next call
     * see the order as already notified.
     */
    private boolean sendNotification(Order order, Context context) {
        Notification notification = new Notification(order.getOrderId(), "end_order");
        if (!databaseHelper.isAlreadyNotified(notification)) {
            databaseHelper.insert(notification);
            databaseHelper.insert(order);
            // The force-feedback preference is set before the feedback screen is opened below.
            preferencesStorage.setForceFeedback(true);

            // cancel
            Intents.stopNotificationService(context, order);

            // restart
            Intents.startPushNotificationService(context);

            new NotificationMessagesCreator.Builder(context)
                    .title(context.getString(R.string.notif_mess_title_finished))
                    .type("TRANSACTIONAL")
                    .action("new_order")
                    .orderId(String.valueOf(order.getOrderId()))
                    .status("finished")
                    .create();

            Intent feedbackIntent = new Intent(context, FeedbackActivity.class);
            // NEW_TASK with CLEAR_TASK starts FeedbackActivity in a fresh task and clears any
            // activities already in that task.
            feedbackIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The whole order travels as an extra, so Order must be Parcelable or Serializable for
            // this putExtra overload.
            feedbackIntent.putExtra("order", order);

            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, 0, feedbackIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            android.app.Notification notification2 = notificationCreator.getOrderFinishedNotification(pendingIntent);
            notificationManager.notify(0, notification2);
            // The message stored above is new, so the unread flag is set.
            UnreadNotificationsControl.setUnreadNotification(context, true);

            // The feedback screen opens at once, in addition to being the notification's target.
            context.startActivity(feedbackIntent);
            return true;
        }
        return false;
    }

    private void sendBroadcast(Order order, Context context) {
        // The broadcast carries both the Order and its id as a long.
        Intent intent = new Intent("com.calnovo.customer.END_JOURNEY");
        intent.putExtra("order", order);
        intent.putExtra("order_id", order.getOrderId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static class Message {

        @SerializedName("order_id")
        private long orderId = -1;

        @SerializedName("trip_id")
        private String tripId;
    }
}
