/*
 * Handles an order-republished push. The order is fetched through the plain OrderManager and a
 * transactional "republished" entry is saved. A notification that opens the notifications screen
 * is then posted, and a package-restricted "com.calnovo.customer.REPUBLISH" broadcast carries the
 * order to the app. Because the steps run in that order, a parse failure on "order_id" or an
 * exception from the lookup stops the handler before anything is stored or shown. The unread flag
 * is raised last.
 */
package com.calnovo.customer.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.NotificationsActivityNew;
import com.calnovo.customer.api.OrderManager;
import com.calnovo.customer.database.NotificationMessagesCreator;
import com.calnovo.customer.notifications.NotificationCreator;
import com.calnovo.customer.notifications.UnreadNotificationsControl;
import com.calnovo.entity.Order;
import com.calnovo.utils.DateUtils;

import java.text.MessageFormat;
import java.util.Date;

public class OrderRepublishedHandler extends FcmMessageHandler {


    @Inject
    private OrderManager orderManager;

    @Inject
    private NotificationCreator notificationCreator;

    @Inject
    private NotificationManager notificationManager;

    @Override
    public void handleMessage(final Intent message, Context context) throws Exception {
        Intent notificationIntent = new Intent(getContext(), NotificationsActivityNew.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(message != null && message.hasExtra("trail_id")) {
            notificationIntent.putExtra("trail_id", message.getStringExtra("trail_id"));
        }
        // Long.valueOf rejects a missing or non-numeric id with NumberFormatException.
        final long orderId = Long.valueOf(message.getStringExtra("order_id"));
        Order order = orderManager.getOrderById(orderId);
        Date date = DateUtils.getToday();
        // The id is inserted as a String so MessageFormat does not group its digits. The strings
        // are read through getResources(), which returns the same text as context.getString.
        new NotificationMessagesCreator(context).createNewMessage(MessageFormat.format(context.getResources().getString(R.string.notif_mess_title_republished),String.valueOf(orderId)),
                context.getResources().getString(R.string.notif_mess_republished),date,"TRANSACTIONAL","view_booking","",Long.toString(orderId),"republished");

        notificationIntent.putExtra("order", order);
        // Uses the same request code 0 and flag as the other handlers that open the notifications
        // screen, so a newer push updates the extras of an existing pending intent instead of
        // creating another.
        android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(getContext(), 0,
                notificationIntent, android.app.PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = notificationCreator.getOrderRepublishedNotification(pendingIntent);


        // Id 0 is shared, so this replaces the notification currently shown under that id.
        notificationManager.notify(0, notification);

        Intent cancelOrderIntent = new Intent("com.calnovo.customer.REPUBLISH");
        cancelOrderIntent.setPackage(getContext().getPackageName());
        cancelOrderIntent.putExtra("order", order);
        getContext().sendBroadcast(cancelOrderIntent);
        UnreadNotificationsControl.setUnreadNotification(getContext(), true);
    }
}
