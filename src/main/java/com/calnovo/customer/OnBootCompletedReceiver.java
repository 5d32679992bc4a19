/*
 * Starts the push-notification and location-tracking services through Intents helpers on any
 * broadcast it receives, without checking the intent's action.
 */
package com.calnovo.customer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calnovo.customer.activities.Intents;

public class OnBootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intents.startPushNotificationService(context);
        Intents.startLocationTrackingService(context);
    }
}
