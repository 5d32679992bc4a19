/*
 * Handles the not_boarded push. For an order that has neither started nor finished, it records the
 * order as Elapsed and the trip Finished. The first time per order it stops the tracking
 * notification service, adds a TRANSACTIONAL centre entry, posts a notification and opens
 * MissedReasonsActivity. That first-time path also sends the NOT_BOARDED local broadcast and
 * uploads the trip log file. The tracking alarm is cancelled for any order that was found, whether
 * or not its status changed.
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
import com.calnovo.customer.activities.MissedReasonsActivity;
import com.calnovo.customer.api.OrderManager;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.database.NotificationMessagesCreator;
import com.calnovo.customer.fragments.FeedbackFragment;
import com.calnovo.customer.models.Notification;
import com.calnovo.customer.notifications.NotificationCreator;
import com.calnovo.customer.notifications.UnreadNotificationsControl;
import com.calnovo.customer.push.PushService;
import com.calnovo.customer.services.AlarmService;
import com.calnovo.entity.Order;
import com.calnovo.entity.Trip;
import com.calnovo.http.HttpHandler;

import java.util.List;

public class NotBoardedMessage implements PushService.Callback {

    public static final String TYPE = "not_boarded";

    @Inject private Context context;
    @Inject private DatabaseHelper databaseHelper;
    @Inject private OrderManager orderManager;
    @Inject private NotificationCreator notificationCreator;
    @Inject private NotificationManager notificationManager;
    @Inject private HttpHandler httpHandler;
    @Inject PreferencesStorage preferencesStorage;
    private Gson gson = new Gson();

    @Override
    public void onMessageReceived(String type, Object data) {
        Message message = this.gson.fromJson(data.toString(), Message.class);
        if (message == null)
            return;

        Order order = null;
        if (message.orderId == -1) {
            // if orderId was not passed in message we will try to find some order which belongs to current trip
            List<Order> orders = this.databaseHelper.findOrdersByTripId(message.tripId);
            // When several orders share the trip, the database's first one is used.
            order = orders == null || orders.isEmpty() ? null : orders.get(0);
        } else {
            // we have orderId in message, I will find order for it
            order = this.databaseHelper.queryOrder(message.orderId);
        }

        // Started or finished orders skip the status change, the notification and the log upload,
        // but still reach the alarm cancel below.
        if (order != null && !order.isOrderStarted() && !order.isFinished()) {
            order.setOrderStatus(Order.Status.Elapsed);
            order.getTrip().setTripStatus(Trip.Status.Finished);

            // Example: an order still waiting when the push arrives becomes Elapsed with a
            // Finished trip.
            this.databaseHelper.updateOrder(order, Order.Status.Elapsed, Trip.Status.Finished);

            if (sendNotification(order)) {
                sendBroadcast(order);
                // upload the trip log file to the server
                PreferencesStorage preferencesStorage = new PreferencesStorage();
                String logFileName = preferencesStorage.getLogFileName(this.context, order.getOrderId(), order.getRequestedPickupTime());
                // Runs after the broadcast and, because it sits behind the duplicate check, once
                // per order.
                FeedbackFragment.sendTripLogFileToServer(this.context, logFileName, this.httpHandler);

            }
        }

        if(order != null) {
            // Outside the status guard, so it uses the injected preferencesStorage field rather
            // than the local instance created above.
            AlarmService.cancelTrackingAlarm(this.context, order, preferencesStorage);
        }



    }

    private boolean sendNotification(Order order) {
        final Notification notification = new Notification(order.getOrderId(), TYPE);
        // A stored not_boarded row for this order returns false, which also skips the broadcast
        // and the log upload.
        if(this.databaseHelper.isAlreadyNotified(notification))
            return false;

        this.databaseHelper.insert(notification);
        this.databaseHelper.insert(order);

        // stop the tracking notification service for this order
        Intents.stopNotificationService(context, order);

        Intents.startPushNotificationService(this.context);

        Intent missedReasonIntent = new Intent(this.context, MissedReasonsActivity.class);
        // NEW_TASK lets the direct startActivity at the end launch from a non-activity context;
        // the same intent backs the notification tap.
        missedReasonIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        missedReasonIntent.putExtra("order", order);
        PendingIntent pi = PendingIntent.getActivity(this.context, 0, missedReasonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // insert into the notification center
        new NotificationMessagesCreator.Builder(context).title(this.context.getString(R.string.notif_mess_title_elapsed)).message(this.context.getString(R.string.notif_mess_elapsed)).type("TRANSACTIONAL").orderId(String.valueOf(order.getOrderId())).status("Not Accepted").create();

        android.app.Notification notBoardedNotification = this.notificationCreator.showNotification(0,
                this.context.getString(R.string.notif_mess_title_elapsed),
                this.context.getString(R.string.notif_mess_elapsed),
                2, pi);

        // Id 0 replaces any earlier notification these handlers posted under the same id.
        this.notificationManager.notify(0, notBoardedNotification);
        UnreadNotificationsControl.setUnreadNotification(this.context, false);

        // The missed-reasons screen opens immediately as well as being offered through the
        // notification.
        this.context.startActivity(missedReasonIntent);

        return true;
    }

    private void sendBroadcast(Order order) {
        Intent iFinishTrip = new Intent("com.calnovo.customer.NOT_BOARDED");
        iFinishTrip.putExtra("order", order);
        iFinishTrip.putExtra("order_id", order.getOrderId());

        LocalBroadcastManager.getInstance(this.context).sendBroadcast(iFinishTrip);
    }

    private static class Message {
        @SerializedName("order_id")
        private long orderId = -1;

        @SerializedName("trip_id")
        private String tripId;
    }
}
