/*
 * Handles an order-accepted push. It loads the order from the caching order manager and saves a
 * transactional inbox entry with status "accepted". It then posts a notification that opens live
 * trip tracking and announces the order. The same "com.calnovo.customer.ACCEPTED" intent is sent
 * twice: once as a package-restricted broadcast and once through LocalBroadcastManager, so
 * receivers registered either way get it. The "order_id" extra must parse as a decimal long, or
 * the handler throws before anything is saved.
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
import com.calnovo.customer.R;
import com.calnovo.customer.activities.TrackingTripActivity;
import com.calnovo.customer.api.cached.CachingOrderManager;
import com.calnovo.customer.database.NotificationMessagesCreator;
import com.calnovo.customer.notifications.NotificationCreator;
import com.calnovo.customer.notifications.UnreadNotificationsControl;
import com.calnovo.entity.Order;
import com.calnovo.utils.DateUtils;

import java.text.MessageFormat;
import java.util.Date;

public class OrderAcceptedHandler extends FcmMessageHandler {

    @Inject
    private CachingOrderManager orderManager;

    @Inject
    private NotificationCreator notificationCreator;

    @Inject
    private NotificationManager notificationManager;


    @Override
    public void handleMessage(Intent message, Context context) throws Exception {
        Intent notificationIntent = new Intent(getContext(), TrackingTripActivity.class);
        // CLEAR_TASK together with NEW_TASK discards any activities already in the target task, so
        // a tap lands on the tracking screen with nothing behind it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if(message != null && message.hasExtra("trail_id")) {
            notificationIntent.putExtra("trail_id", message.getStringExtra("trail_id"));
        }
        long orderId = Long.valueOf(message.getStringExtra("order_id"));
        Order order = orderManager.getOrderById(orderId);
        Date date = DateUtils.getToday();
        // The title placeholder gets the id as a String, for example "4521" rather than
        // MessageFormat's grouped "4,521". The entry is tagged "view_booking".
        new NotificationMessagesCreator(context).
                createNewMessage(MessageFormat.format(context.getString(R.string.notif_mess_title_accepted), String.valueOf(orderId)),
                        context.getString(R.string.notif_mess_accepted),date,"TRANSACTIONAL","view_booking","",Long.toString(orderId),"accepted");

        // The id travels here as a long extra, while the entry saved above stores it as a string.
        notificationIntent.putExtra("order_id", orderId);
        notificationIntent.putExtra("order", order);
        android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(getContext(), 0,
                notificationIntent, android.app.PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = notificationCreator.getOrderAcceptedNotification(pendingIntent);
        // Id 0 replaces any notification currently shown under that id, such as an earlier
        // no-service or marketing one.
        notificationManager.notify(0, notification);
        Intent cancelOrderIntent = new Intent("com.calnovo.customer.ACCEPTED");
        cancelOrderIntent.setPackage(getContext().getPackageName());
        cancelOrderIntent.putExtra("order", order);
        getContext().sendBroadcast(cancelOrderIntent);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(cancelOrderIntent);
        UnreadNotificationsControl.setUnreadNotification(getContext(), true);
        Log.d("MESS","Start service accep handler");

    }

}
