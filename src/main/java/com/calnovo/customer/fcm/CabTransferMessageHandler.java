/*
 * Handles a cab-transfer push. It reads the short and long texts from the intent and stores them
 * as a "CAB_TRANSFER" message dated today. It then posts a system notification that opens
 * RoutesActivity. The intents are built with the Context injected into FcmMessageHandler, while
 * the context argument is used only for the message store.
 */
package com.calnovo.customer.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.customer.activities.RoutesActivity;
import com.calnovo.customer.api.OrderManager;
import com.calnovo.customer.database.NotificationMessagesCreator;
import com.calnovo.customer.notifications.NotificationCreator;
import com.calnovo.utils.DateUtils;

import java.util.Date;

public class CabTransferMessageHandler extends FcmMessageHandler {

    @Inject
    private OrderManager orderManager;

    @Inject
    private NotificationManager notificationManager;

    @Inject
    private NotificationCreator notificationCreator;

    @Override
    public void handleMessage(Intent intent, Context context) throws Exception {
        Log.d("MESS", "Receive cab transfer message");
        String longMessage = intent.getStringExtra("long_message");
        String shortMessage = intent.getStringExtra("short_message");
        Date messDate = DateUtils.getToday();
        // RoutesActivity is started from a notification rather than from an activity, so NEW_TASK
        // is needed. A trail_id extra is copied across only when the push carries one.
        Intent intentNavigate = new Intent(getContext(), RoutesActivity.class);
        intentNavigate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent != null && intent.hasExtra("trail_id"))
            intentNavigate.putExtra("trail_id", intent.getStringExtra("trail_id"));
        new NotificationMessagesCreator(context).createNewMessage(shortMessage, longMessage, messDate, "CAB_TRANSFER", "cab_transfer", "", "", "");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces
        // its extras, so the latest trail_id wins. Notification id 0 with no tag is the same slot
        // the handlers here use for notify(0, ...), so this replaces the last one of those.
        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, intentNavigate, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = notificationCreator.showNotification(0, shortMessage, longMessage, 0, contentIntent);
        notificationManager.notify(0, notification);
    }
}
