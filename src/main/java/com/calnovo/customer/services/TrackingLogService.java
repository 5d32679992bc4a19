package com.calnovo.customer.services;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.navigation.CurrentLocationListener;
import com.calnovo.navigation.LocationProvider;
import com.calnovo.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

import roboguice.service.RoboService;

/**
 * One-shot started service that requests a single location, logs it to analytics, then stops
 * itself.
 */
public class TrackingLogService extends RoboService implements CurrentLocationListener {
  private static final String                     TAG                          = TrackingLogService.class.getSimpleName();
  /**
   * 1 * 60 * 1000 = 60000 ms, one minute.
   */
  private static final int                        MAX_TIME_TO_RETRIEVE_LOCATION = 1 * 60 * 1000;
  private              Handler                    handler                      = new Handler();
  @Inject
  private              LocationProvider           locationProvider;
  @Inject
  private              PowerManager               powerManager;
  @Inject
  private              Analytics                  analytics;

  private PowerManager.WakeLock wakeLock;
  private Runnable              stopServiceRunnable = this::stopSelf;

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i(TAG, "Tracker created");
    // The partial wake lock keeps the CPU running until a location arrives or the timeout fires;
    // onDestroy releases it.
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "user_tracking");
    wakeLock.acquire();
    locationProvider.requestSingleLocationUpdate(this, LocationProvider.Accuracy.BALANCED_POWER_ACCURACY);
    // Fallback stop if no location arrives within one minute.
    handler.postDelayed(stopServiceRunnable, MAX_TIME_TO_RETRIEVE_LOCATION);
    // The system does not restart the service after killing it.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i(TAG, "Tracker destroyed");
    if (null != wakeLock && wakeLock.isHeld()) {
      wakeLock.release();
    }
    // Removes the pending fallback stop so it does not run after destruction.
    handler.removeCallbacks(stopServiceRunnable);
  }

  private void sendLocationUpdate(@Nullable LatLng location, @NonNull  String deviceId) {
    // A null location logs nothing.
    if (location == null) {
      return;
    }

    Map<Analytics.Parameter, String> eventValues = new HashMap<>();
    eventValues.put(Analytics.Parameter.LATITUDE, "" + location.latitude);
    eventValues.put(Analytics.Parameter.LONGITUDE, "" + location.longitude);
    eventValues.put(Analytics.Parameter.LAST_UPDATED, "" + TimeUtils.getNow());
    eventValues.put(Analytics.Parameter.DEVICE_ID, deviceId);
    analytics.logEvent(Analytics.Event.TRACKING_UPDATE, eventValues);
  }

  @Override
  public void onNewCurrentLatLng(LatLng latLng) {
    Log.i(TAG, "Receive location " + latLng.toString());
    sendLocationUpdate(latLng,
                       Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
    // Stops after the first location; onDestroy then releases the wake lock and the pending stop.
    stopSelf();
  }

  @Override
  public void getLastLocation(LatLng latLng) {

  }

  @Override
  public void onNewCurrentLocation(Location location) {

  }
}
