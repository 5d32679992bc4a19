package com.calnovo.customer.fcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calnovo.Constants;
import com.calnovo.customer.services.FCMIntentService;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;

import java.util.Map;

/**
 * Receives Firebase Cloud Messaging. Each push's data becomes the extras of an intent, which
 * FCMIntentService hands to the handler named by its "action"; a new token is stored and sent to
 * the server the same way.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, FCMIntentService.class);
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        FCMIntentService.enqueueWork(this, intent);
    }

    @Override
    public void onNewToken(String token) {
        MyFirebaseAnalaytics.saveFCMToken(this, token);
        Intent intent = new Intent(this, FCMIntentService.class);
        intent.putExtra(Constants.EXTRA_REGISTER_FCM, token);
        FCMIntentService.enqueueWork(this, intent);
    }
}
