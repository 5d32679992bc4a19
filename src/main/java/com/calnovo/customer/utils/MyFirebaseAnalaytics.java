package com.calnovo.customer.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.webengage.sdk.android.WebEngage;
import com.calnovo.Constants;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.services.FCMIntentService;

/**
 * Firebase events, and the device's FCM token. The token arrives in the messaging service's
 * onNewToken, which stores it with saveFCMToken; it belongs to the install, not the account, so it
 * is kept apart from the account preferences that logout clears.
 */
public final class MyFirebaseAnalaytics {

    private static final String TAG = MyFirebaseAnalaytics.class.getSimpleName();
    private static final String FCM_PREFERENCES = "fcm";
    private static final String KEY_FCM_TOKEN = "fcm_token";

    private MyFirebaseAnalaytics() {
    }

    public static void logEvent(Context context, String event, Bundle params) {
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
    }

    /**
     * The same "recharge_initiate" event the payments screen logs for an amount typed in.
     */
    public static void logFirebaseRechargeInitiateEvent(Context context, int amount) {
        Bundle params = new Bundle();
        params.putInt("amount_entered", amount);
        logEvent(context, "recharge_initiate", params);
    }

    public static void saveFCMToken(Context context, String token) {
        context.getSharedPreferences(FCM_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_FCM_TOKEN, token).apply();
    }

    /**
     * Sends the stored token to the server unless it is registered already. Without a token yet,
     * onNewToken sends it when it comes.
     */
    public static void registerFCMToken(Context context, boolean isRegistered) {
        String token = getFCMToken(context);
        if (isRegistered || TextUtils.isEmpty(token)) {
            return;
        }
        Intent intent = new Intent(context, FCMIntentService.class);
        intent.putExtra(Constants.EXTRA_REGISTER_FCM, token);
        FCMIntentService.enqueueWork(context, intent);
    }

    /**
     * Logs the stored token and hands it to WebEngage, which pushes through the same token.
     */
    public static void printAndUpdateWebenagegFCMToken() {
        String token = getFCMToken(CalnovoApp.getInstance());
        Log.d(TAG, "FCM token: " + token);
        if (!TextUtils.isEmpty(token)) {
            WebEngage.get().setRegistrationID(token);
        }
    }

    private static String getFCMToken(Context context) {
        return context.getSharedPreferences(FCM_PREFERENCES, Context.MODE_PRIVATE).getString(KEY_FCM_TOKEN, null);
    }
}
