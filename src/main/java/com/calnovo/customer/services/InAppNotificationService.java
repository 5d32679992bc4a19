package com.calnovo.customer.services;

import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.models.InAppMessage;
import com.calnovo.utils.TimeUtils;

import roboguice.service.RoboService;

/**
 * Started service that fetches in-app messages and stores the newest one with the time of the
 * fetch.
 */
public class InAppNotificationService extends RoboService {

  public static String APP_LAUNCH = "app_launch";

  private static final String TAG = InAppNotificationService.class.getSimpleName();
  @Inject
  private Api mApi;

  @Inject
  private PreferencesStorage mPreferencesStorage;

  @Inject
  private LoginPreferences loginPreferences;

  private boolean mRequestInProgress = false;

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d(TAG, "Created");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d(TAG, "Start Command");

    // Skips a second fetch while one is running; the flag is set on subscribe and cleared in the
    // completion callback.
    if (mRequestInProgress) {
      return START_STICKY;
    }
    // No SSO token means no fetch.
    if (loginPreferences.getSsoToken() == null) {
      stopService();
      return START_STICKY;
    }

    // On app launch, the fetch is skipped when the stored fetch time is later than
    // TimeUtils.getInitServerTime().
    if (intent != null && intent.hasExtra(APP_LAUNCH)) {
      if (intent.getBooleanExtra(APP_LAUNCH, false)) {
        final long sync = mPreferencesStorage.getLatestInAppNotificationTime();
        if (sync > TimeUtils.getInitServerTime()) {
          stopService();
          return START_STICKY;
        }
      }
    }

    if (loginPreferences.isLoggedIn()) {
      mApi.getCustomerApi()
          .getInAppMessages()
          .doOnSubscribe(() -> mRequestInProgress = true)
          .subscribe(inAppMessages -> {
            if (inAppMessages != null && inAppMessages.size() > 0) {
              Log.d(TAG, "No. of messages received: " + inAppMessages.size());
              // Keeps the message with the largest createdAt; on ties the first wins, e.g.
              // createdAt 5, 9, 9 keeps the first 9.
              long latestCreatedAt = -1;
              InAppMessage latestInAppMessage = null;
              for (InAppMessage inAppMessage : inAppMessages) {
                if (latestCreatedAt < inAppMessage.getCreatedAt()) {
                  latestCreatedAt = inAppMessage.getCreatedAt();
                  latestInAppMessage = inAppMessage;
                }
              }
              Log.d(TAG, "latest inapp was created at : " + latestInAppMessage.getCreatedAt());
              mPreferencesStorage.setLatestInAppNotification(latestInAppMessage);
              mPreferencesStorage.setLatestInAppNotificationTime(TimeUtils.getNow());
            }
          }, e -> {
            Log.e(TAG, e.toString());
            mRequestInProgress = false;
            stopService();
          }, () -> {
            // Completion records the fetch time even for an empty list, then stops the service.
            mPreferencesStorage.setLatestInAppNotificationTime(TimeUtils.getNow());
            mRequestInProgress = false;
            stopService();
          });
    } else {
      stopService();
    }

    // START_STICKY is returned on every path, including the skipped ones.
    return START_STICKY;
  }

  @Override
  public void onStart(Intent intent, int startId) {
    Log.d(TAG, "Started");
    super.onStart(intent, startId);
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "Destroying");
    super.onDestroy();
  }

  public void stopService() {
    Log.d(TAG, "Stopping");
    stopSelf();
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
