/*
 * Handles a cancellation push. If the order_id extra matches a stored order, that order is marked
 * Canceled. The handler then records a "CANCEL_TRIP" message, posts a notification that opens
 * NotificationsActivityNew, sets the unread flag and sends a local CANCELED broadcast. It ends by
 * cancelling the order's tracking alarm. The provider maps both the cab-cancelled and cancelled
 * actions to this class, so both take this same path.
 */
package com.calnovo.customer.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.activities.NotificationsActivityNew;
import com.calnovo.customer.api.OrderManager;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.database.NotificationMessagesCreator;
import com.calnovo.customer.notifications.NotificationCreator;
import com.calnovo.customer.notifications.UnreadNotificationsControl;
import com.calnovo.customer.services.AlarmService;
import com.calnovo.entity.Order;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.DecimalFormating;

import java.util.Date;

public class CancellationMessageHandler extends FcmMessageHandler {

    @Inject
    private OrderManager orderManager;

    @Inject
    private DatabaseHelper databaseHelper;

    @Inject
    private NotificationManager notificationManager;

    @Inject
    private NotificationCreator notificationCreator;

    @Inject
    private PreferencesStorage preferencesStorage;

    @Override
    public void handleMessage(Intent intent, Context context) throws Exception {
        Log.d("MESS", "Receive cab transfer message");
        String longMessage = intent.getStringExtra("long_message");
        String shortMessage = intent.getStringExtra("short_message");
        Date messDate = DateUtils.getToday();
        // Long.MIN_VALUE marks a missing order_id and is still passed to queryOrder. The status
        // update and the alarm cancel happen only when that lookup returns an order.
        long orderId = Long.MIN_VALUE;
        if (intent.hasExtra("order_id"))
            orderId = DecimalFormating.parseLong(intent.getStringExtra("order_id"));

        Order order = databaseHelper.queryOrder(orderId);
        // Only the order status changes here; null is passed in place of a trip status.
        if (order != null)
            databaseHelper.updateOrder(order, Order.Status.Canceled, null);

        Intent intentNotifications = new Intent(getContext(), NotificationsActivityNew.class);
        intentNotifications.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent != null && intent.hasExtra("trail_id"))
            intentNotifications.putExtra("trail_id", intent.getStringExtra("trail_id"));
        new NotificationMessagesCreator(context).createNewMessage(shortMessage, longMessage, messDate, "CANCEL_TRIP", "cancel_trip", "", "", "");

        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, intentNotifications, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = notificationCreator.showNotification(0, shortMessage, longMessage, 0, contentIntent);
        notificationManager.notify(0, notification);
        UnreadNotificationsControl.setUnreadNotification(getContext(), true);

        // The local broadcast goes out after the notification, whether or not a stored order was
        // found.
        Intent messIntent = new Intent("com.calnovo.customer.CANCELED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(messIntent);
        
        // Cancelling the alarm needs the Order object, so it runs only when the lookup above
        // succeeded.
        if(order != null)
        	AlarmService.cancelTrackingAlarm(context, order, preferencesStorage);
    }
}
