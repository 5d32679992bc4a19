/*
 * Turns a marketing push into a saved inbox message and a system notification. The extras
 * "short_message", "long_message" and "url" are read once and reused for both the saved record and
 * the notification. Tapping the notification opens the notifications screen. The unread flag is
 * set last, after the notification is posted.
 */
package com.calnovo.customer.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.customer.activities.NotificationsActivityNew;
import com.calnovo.customer.api.OrderManager;
import com.calnovo.customer.database.NotificationMessagesCreator;
import com.calnovo.customer.notifications.NotificationCreator;
import com.calnovo.customer.notifications.UnreadNotificationsControl;
import com.calnovo.utils.DateUtils;

import java.util.Date;

public class MarketingMessageHandler extends FcmMessageHandler {


    @Inject
    private NotificationCreator notificationCreator;

    @Inject
    private OrderManager orderManager;

    @Inject
    private NotificationManager notificationManager;


    @Override
    public void handleMessage(Intent message, Context context) throws Exception {
        Log.d("MESS","Receive marketing message");

        Log.d("MESS","Intent get extras " + message.getExtras().toString());

        // The notification body comes from "long_message" and its title from "short_message"; the
        // saved record below uses the same two values.
        String shortMes = message.getStringExtra("long_message");
        String title = message.getStringExtra("short_message");
        String link = message.getStringExtra("url");

        Date date = DateUtils.getToday();
        // Saved with type "MARKETING" and the link; the order id and status are left empty because
        // no order is involved.
        new NotificationMessagesCreator(context).createNewMessage(title,shortMes,date,"MARKETING","",link,"","");

        Intent notificationIntent = new Intent(getContext(), NotificationsActivityNew.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(message != null && message.hasExtra("trail_id")) {
            notificationIntent.putExtra("trail_id", message.getStringExtra("trail_id"));
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses an existing matching pending intent and
        // replaces its extras, so an older notification's tap target picks up the latest trail_id.
        android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(getContext(), 0,
                notificationIntent, android.app.PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = notificationCreator.showNotification(0,title, shortMes, 0, pendingIntent);


        // Id 0 is shared with the other handlers here, so this replaces any notification of this
        // app currently shown under that id.
        notificationManager.notify(0, notification);
        UnreadNotificationsControl.setUnreadNotification(getContext(), true);

    }


}
