/*
 * Reacts to a "not boarded" push by expiring the stored order and alerting the customer the first
 * time only. The order comes from the local database. If it has neither started nor finished, it
 * is marked Elapsed with its trip Finished, both in memory and in the database. sendNotification
 * then records a "not_boarded" notification row and returns true only if no such row existed; only
 * then are the local broadcast and the trip log upload done. Tracking alarms are cancelled for any
 * order that was found.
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
import com.calnovo.customer.MyWebengage;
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
import com.calnovo.customer.services.AlarmService;
import com.calnovo.entity.Order;
import com.calnovo.entity.Trip;
import com.calnovo.http.HttpHandler;
import com.calnovo.utils.DecimalFormating;

public class NotBoardedMessageHandler extends FcmMessageHandler {

    @Inject
    private HttpHandler httpHandler;

    @Inject
    private NotificationCreator notificationCreator;

    @Inject
    private PreferencesStorage preferencesStorage;

    @Inject
    private NotificationManager notificationManager;

    @Inject
    private OrderManager orderManager;


    @Inject
    private DatabaseHelper databaseHelper;

    private Gson gson = new Gson();

    @Override
    public void handleMessage(Intent message, Context context) throws Exception {
        Log.d("MESS","Receive not boarded message");

        // A missing "order_id" extra yields Long.MIN_VALUE, which is then passed to queryOrder as
        // the lookup key.
        long orderId = message.hasExtra("order_id")? DecimalFormating.parseLong(message.getStringExtra("order_id")) : Long.MIN_VALUE;

        Order order = databaseHelper.queryOrder(orderId);
        if (order != null) {
            // Orders already started or finished are left untouched, so this push cannot overwrite
            // a trip that is running or done.
            if (!order.isOrderStarted()  && !order.isFinished()) {
                order.setOrderStatus(Order.Status.Elapsed);
                order.getTrip().setTripStatus(Trip.Status.Finished);
                // The in-memory status change above is repeated in the database, so later queries
                // see the same state as the Order object passed on below.
                databaseHelper.updateOrder(order, Order.Status.Elapsed, Trip.Status.Finished);
                if (sendNotification(order, context)) {
                    sendBroadcast(order, context);
                    // The log file name is built from the order id and the requested pickup time,
                    // and the file is sent only after a first-time notification.
                    FeedbackFragment.sendTripLogFileToServer(context, new PreferencesStorage().getLogFileName(context, order.getOrderId(), order.getRequestedPickupTime()), httpHandler);
                }

            }
        }
        // Runs even when the order had already started or finished, so the alarm is dropped
        // whenever the order exists.
        if (order != null) {
            AlarmService.cancelTrackingAlarm(context, order, preferencesStorage);
        }

    }

    /**
     * Returns true only the first time it runs for an order. The inserted notification row is what
     * isAlreadyNotified finds on later calls, so repeated pushes for the same order stay silent.
     */
    private boolean sendNotification(Order order, Context context) {
        boolean result = false;

        Notification notification = new Notification(order.getOrderId(),"not_boarded");
        if (!databaseHelper.isAlreadyNotified(notification)) {
            databaseHelper.insert(notification);
            // The order is written again here, after the status update above.
            databaseHelper.insert(order);
            MyWebengage.logNotBoardedWebengageevent(order.getOrderId());
            // The per-order notification service is stopped before the general push notification
            // service is started.
            Intents.stopNotificationService(context, order);
            Intents.startPushNotificationService(context);


            Intent notificationIntent = new Intent(context, MissedReasonsActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.putExtra("order", order);

            android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(context, 0,
                    notificationIntent, android.app.PendingIntent.FLAG_UPDATE_CURRENT);


            new NotificationMessagesCreator.Builder(context)
                    .title(context.getString(R.string.notif_mess_title_elapsed))
                    .message(context.getString(R.string.notif_mess_elapsed))
                    .type("TRANSACTIONAL")
                    .orderId(String.valueOf(order.getOrderId()))
                    .status("Not Accepted")
                    .create();

            android.app.Notification m = notificationCreator.showNotification(0,
                    context.getString(R.string.notif_mess_title_elapsed),
                    context.getString(R.string.notif_mess_elapsed),
                    2, pendingIntent);

            notificationManager.notify(0, m);
            // This handler sets the unread flag to false. It also opens the missed-reasons screen
            // directly below instead of waiting for a tap.
            UnreadNotificationsControl.setUnreadNotification(context, false);
            // The intent carries FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity
            // is started from a context that is not an Activity.
            context.startActivity(notificationIntent);
            result = true;
        }
        return result;
    }

    /**
     * A local broadcast reaches only receivers registered in this process. It carries both the
     * Order and its id.
     */
    private void sendBroadcast(Order order, Context context) {
        Intent cancelOrderIntent = new Intent("com.calnovo.customer.NOT_BOARDED");
        cancelOrderIntent.putExtra("order", order);
        cancelOrderIntent.putExtra("order_id", order.getOrderId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(cancelOrderIntent);
    }

    private static class Message {

        @SerializedName("trip_id")
        private String tripId;

        @SerializedName("order_id")
        private long orderId = -1;

    }

}
