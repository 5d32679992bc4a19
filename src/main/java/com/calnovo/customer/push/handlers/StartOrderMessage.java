/*
 * Handles the start_order push. For a resolved order not yet started or finished, it writes both
 * the order and its trip as Started. On the first start_order per order it logs the boarded event,
 * stops the tracking notification service and adds a TRANSACTIONAL centre entry with the
 * view_booking action. It then posts a started notification that opens the tracking screen. The
 * START_JOURNEY local broadcast follows only that first-time path.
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
import com.calnovo.customer.MyWebengage;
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

public class StartOrderMessage implements PushService.Callback {

    private static final String TAG = "StartOrderMessage";
    public static final String TYPE = "start_order";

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
        // trip_id must be present even when order_id identifies the order.
        if (message == null || message.tripId == null)
            return;

        Order order = null;
        if (message.orderId == -1) {
            // if orderId was not passed in message we will try to find some order which belongs to current trip
            List<Order> orders = this.databaseHelper.findOrdersByTripId(message.tripId);
            // The first order the database returns for the trip is used when several match.
            order = orders == null || orders.isEmpty() ? null : orders.get(0);
        } else {
            // we have orderId in message, I will find order for it
            order = this.databaseHelper.queryOrder(message.orderId);
        }

        // Missing, started or finished orders stop here, so the statuses of a started or finished
        // order are not rewritten.
        if(order == null || order.isOrderStarted() || order.isFinished()) {
            return;
        }

        order.getTrip().setTripStatus(Trip.Status.Started);
        order.setOrderStatus(Order.Status.Started);

        // Unlike start_trip, this writes the order status too, passing Started for both.
        this.databaseHelper.updateOrder(order, Order.Status.Started, Trip.Status.Started);
        // broadcast only when the notification was not shown before
        if (sendNotification(order)) {
            sendBroadcast(order);
        }
    }

    private boolean sendNotification(Order order) {
        Notification notification = new Notification(order.getOrderId(), TYPE);
        // A stored start_order row ends here, so the boarded event, service changes and broadcast
        // happen once per order.
        if (this.databaseHelper.isAlreadyNotified(notification))
            return false;

        this.databaseHelper.insert(notification);
        // Both rows are written before the side effects below, so a later push of this type finds
        // the row even if a later step throws.
        this.databaseHelper.insert(order);


        // Sits behind the duplicate check, so repeated start_order pushes don't log the event
        // again.
        MyWebengage.logBoardedWebengageevent(order.getOrderId());



        // stop the tracking notification service for this order
        Intents.stopNotificationService(this.context, order);

        Intents.startPushNotificationService(this.context);

        // store the notification to show it in the notification centre
        new NotificationMessagesCreator.Builder(context).title(this.context.getString(R.string.notif_mess_title_started)).type("TRANSACTIONAL").action("view_booking").orderId(String.valueOf(order.getOrderId())).status("started").create();


        Intent viewBookingIntent = Intents.trackingScreenIntent(this.context);
        // addFlags keeps whatever flags trackingScreenIntent set and adds NEW_TASK on top.
        viewBookingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewBookingIntent.putExtra("order", order);
        // Request code 0 with FLAG_UPDATE_CURRENT makes a matching existing pending intent carry
        // this order's extras.
        PendingIntent pi = PendingIntent.getActivity(this.context, 0, viewBookingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        android.app.Notification orderStartedNotification = this.notificationCreator.getOrderStartedNotification(pi);
        // Id 0 replaces an earlier notification posted under the same id, such as the enroute or
        // arrival notice.
        this.notificationManager.notify(0, orderStartedNotification);
        UnreadNotificationsControl.setUnreadNotification(this.context, false);
        return true;
    }

    private void sendBroadcast(Order order) {
        Intent iStartJourney = new Intent("com.calnovo.customer.START_JOURNEY");
        iStartJourney.putExtra("order", order);
        iStartJourney.putExtra("order_id", order.getOrderId());

        LocalBroadcastManager.getInstance(this.context).sendBroadcast(iStartJourney);
    }

    //{"order_id":"39181","trip_id":"2393"}
    private static class Message {
        @SerializedName("order_id")
        private long orderId = -1;

        @SerializedName("trip_id")
        private String tripId;
    }
}
