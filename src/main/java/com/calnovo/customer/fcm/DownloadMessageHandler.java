/*
 * Handles a download-app push. It stores a "DOWNLOAD" message that carries a store link for the
 * app, posts a notification that opens NotificationsActivityNew, and marks notifications unread.
 * No order state is read or changed here.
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

public class DownloadMessageHandler extends FcmMessageHandler {

    @Inject
    private OrderManager orderManager;

    @Inject
    private NotificationManager notificationManager;

    @Inject
    private NotificationCreator notificationCreator;

    @Override
    public void handleMessage(Intent intent, Context context) throws Exception {
        Log.d("MESS", "Receive download message");
        String longMessage = intent.getStringExtra("long_message");
        String shortMessage = intent.getStringExtra("short_message");
        Date messDate = DateUtils.getToday();
        // The activity is launched from a notification outside any activity, hence NEW_TASK.
        // trail_id is forwarded only when the push has it.
        Intent notiifcationsIntent = new Intent(getContext(), NotificationsActivityNew.class);
        notiifcationsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent != null && intent.hasExtra("trail_id"))
            notiifcationsIntent.putExtra("trail_id", intent.getStringExtra("trail_id"));
        // The store link goes in as the sixth argument. The cab-transfer and cancellation messages
        // leave that field empty.
        new NotificationMessagesCreator(context).createNewMessage(shortMessage, longMessage, messDate, "DOWNLOAD", "download",
                "https://play.google.com/store/apps/details?id=com.calnovo.customer", "", "");

        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of a matching pending
        // intent. Untagged id 0 overwrites the last notification posted that way by these
        // handlers.
        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, notiifcationsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = notificationCreator.showNotification(0, shortMessage, longMessage, 0, contentIntent);
        notificationManager.notify(0, notification);
        // Sets the unread flag to true; the not-boarded handler sets it to false instead.
        UnreadNotificationsControl.setUnreadNotification(getContext(), true);
    }
}
