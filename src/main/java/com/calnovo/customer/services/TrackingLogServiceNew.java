package com.calnovo.customer.services;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;
import com.google.inject.Key;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.navigation.CurrentLocationListener;
import com.calnovo.navigation.LocationProvider;
import com.calnovo.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.event.EventManager;
import roboguice.inject.RoboInjector;
import roboguice.service.event.OnConfigurationChangedEvent;
import roboguice.service.event.OnCreateEvent;
import roboguice.service.event.OnDestroyEvent;
import roboguice.service.event.OnStartEvent;
import roboguice.util.RoboContext;

/**
 * JobService version of TrackingLogService with RoboGuice injection and lifecycle events wired by
 * hand; the job ends on a one-minute timer.
 */
@SuppressLint("NewApi")
public class TrackingLogServiceNew extends JobService implements RoboContext, CurrentLocationListener {

  /**
   * Uses TrackingLogService's simple name, so both classes log under the same tag.
   */
  private static final String           TAG                           = TrackingLogService
    .class.getSimpleName();
  /**
   * 1 * 60 * 1000 = 60000 ms, one minute.
   */
  private static final int              MAX_TIME_TO_RETRIEVE_LOCATION = 1 * 60 * 1000;

  @Inject
  private LocationProvider              locationProvider;
  @Inject
  private Analytics                     analytics;
  @Inject
  private PowerManager                  powerManager;

  private PowerManager.WakeLock         wakeLock;
  private Handler                       handler;
  private Runnable                      runnable;
  private EventManager                  eventManager;
  private Map<Key<?>, Object> scopedObjectMap = new HashMap<>();

  @Override
  public void onCreate() {
    Log.i(TAG, "Tracker on created");
    // Call RoboGuice's onCreate.
    super.onCreate();
    RoboInjector injector = RoboGuice.getInjector(this);
    eventManager = injector.getInstance(EventManager.class);
    injector.injectMembers(this);
    eventManager.fire(new OnCreateEvent());
  }

  @Override
  public void onStart(Intent intent, int startId) {
    Log.i(TAG, "Tracker on start");
    super.onStart(intent, startId);
    eventManager.fire(new OnStartEvent());
  }

  @Override
  public void onDestroy() {
    // Nested finally blocks make destroyInjector, super.onDestroy and the wake lock release run
    // even if an OnDestroyEvent observer throws.
    try {
      if (eventManager != null) {
        eventManager.fire(new OnDestroyEvent());
      }
    } finally {
      try {
        RoboGuice.destroyInjector(this);
      } finally {
        super.onDestroy();
        Log.i(TAG, "Tracker destroyed");
        if (null != wakeLock && wakeLock.isHeld()) {
          wakeLock.release();
          if (handler != null) {
            handler.removeCallbacks(runnable);
          }
        }
      }
    }
  }

  private void sendLocationUpdate(@Nullable LatLng location, @NonNull String deviceId) {
    if (location == null) {
      return;
    }

    Map<Analytics.Parameter, String> eventValues = new HashMap<>();
    Log.i(TAG, deviceId + " " + location.toString());
    eventValues.put(Analytics.Parameter.LATITUDE, "" + location.latitude);
    eventValues.put(Analytics.Parameter.LONGITUDE, "" + location.longitude);
    eventValues.put(Analytics.Parameter.LAST_UPDATED, "" + TimeUtils.getNow());
    eventValues.put(Analytics.Parameter.DEVICE_ID, deviceId);

    analytics.logEvent(Analytics.Event.TRACKING_UPDATE, eventValues);
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "user_tracking");
    // Timed acquire: the lock is released automatically after 600000 ms even if onDestroy never
    // releases it.
    wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);

    locationProvider.requestSingleLocationUpdate(this,
                                                 LocationProvider.Accuracy.BALANCED_POWER_ACCURACY);

    // A new Handler and runnable are created per job; after one minute the job finishes without a
    // reschedule.
    handler = new Handler();
    runnable = () -> {
      jobFinished(params, false);
    };
    handler.postDelayed(runnable, MAX_TIME_TO_RETRIEVE_LOCATION);
    Log.i(TAG, "on start job: " + params.getJobId());
    // Returning true keeps the job running until jobFinished is called.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    // return false for not re-schedule unless your sever decide re-schedule the job
    Log.i(TAG, "on stop job: " + jobParameters.getJobId());
    // Returning false means a job stopped by the system is not rescheduled.
    return false;
  }

  @SuppressLint("HardwareIds")
  @Override
  public void onNewCurrentLatLng(LatLng latLng) {
    Log.i(TAG, "Receive location " + latLng.toString());
    // A received location is logged, but the job keeps running until the one-minute timer calls
    // jobFinished.
    sendLocationUpdate(latLng,
                       Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    Configuration originalConfig = getResources().getConfiguration();
    super.onConfigurationChanged(newConfig);
    eventManager.fire(new OnConfigurationChangedEvent(originalConfig, newConfig));
  }

  @Override
  public Map<Key<?>, Object> getScopedObjectMap() {
    return scopedObjectMap;
  }

  @Override
  public void getLastLocation(LatLng latLng) {

  }

  @Override
  public void onNewCurrentLocation(Location location) {

  }
}
