/*
 * Handles a "no service" push for an order. It looks the order up and saves a transactional inbox
 * entry. It then posts a notification that opens the notifications screen and broadcasts the order
 * inside the app. The "order_id" extra must be a decimal number string; otherwise the parse throws
 * and nothing is saved or shown. The notification's intent and the broadcast both carry the same
 * cached Order object.
 */
package com.calnovo.customer.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.NotificationsActivityNew;
import com.calnovo.customer.api.cached.CachingOrderManager;
import com.calnovo.customer.database.NotificationMessagesCreator;
import com.calnovo.customer.notifications.NotificationCreator;
import com.calnovo.customer.notifications.UnreadNotificationsControl;
import com.calnovo.entity.Order;
import com.calnovo.utils.DateUtils;

import java.text.MessageFormat;
import java.util.Date;

public class NoServiceHandler extends FcmMessageHandler {

    @Inject
    private CachingOrderManager cachedOrderManager;

    @Inject
    private NotificationCreator notificationCreator;

    @Inject
    private NotificationManager notificationManager;

    @Override
    public void handleMessage(Intent message, Context context) throws Exception {
        Log.d("MESS","Receive no service");

        Intent notificationIntent = new Intent(getContext(), NotificationsActivityNew.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(message != null && message.hasExtra("trail_id")) {
            notificationIntent.putExtra("trail_id", message.getStringExtra("trail_id"));
        }
        // Long.valueOf throws NumberFormatException for a missing or non-numeric extra, and the
        // exception escapes through handleMessage.
        final long orderId = Long.valueOf(message.getStringExtra("order_id"));
        Order order = cachedOrderManager.getOrderById(orderId);
        Date date = DateUtils.getToday();
        // The id is passed as a String so the title's placeholder shows it unformatted. For order
        // 12345 this gives "12345", whereas passing the long would let MessageFormat insert
        // grouping, as in "12,345". The entry is stored as "new_order" with status "Not Accepted".
        new NotificationMessagesCreator(context).createNewMessage(MessageFormat.format(context.getString(R.string.notif_mess_title_no_service), String.valueOf(orderId)),
                context.getString(R.string.notif_mess_no_service),date,"TRANSACTIONAL","new_order","",Long.toString(orderId),"Not Accepted");

        notificationIntent.putExtra("order", order);
        android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(getContext(), 0,
                notificationIntent, android.app.PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = notificationCreator.getNoServiceNotification(pendingIntent);


        // Posted under id 0, so it replaces the notification currently shown with that id.
        notificationManager.notify(0, notification);
        Intent cancelOrderIntent = new Intent("com.calnovo.customer.NOSERVICE");
        // Restricting the broadcast to this package keeps it from reaching receivers in other apps
        // that listen for the same action.
        cancelOrderIntent.setPackage(getContext().getPackageName());
        cancelOrderIntent.putExtra("order", order);
        getContext().sendBroadcast(cancelOrderIntent);
        UnreadNotificationsControl.setUnreadNotification(getContext(), true);
    }



}
