package com.calnovo.customer.services;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.models.InAppMessage;
import com.calnovo.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.event.EventManager;
import roboguice.service.event.OnConfigurationChangedEvent;
import roboguice.service.event.OnCreateEvent;
import roboguice.service.event.OnDestroyEvent;
import roboguice.service.event.OnStartEvent;
import roboguice.util.RoboContext;

/**
 * JobService version of InAppNotificationService; RoboGuice injection and lifecycle events are
 * wired by hand.
 */
@SuppressLint("NewApi")
public class InAppNotificationServiceNew extends JobService implements RoboContext {

  public static String APP_LAUNCH = "app_launch";
  protected EventManager eventManager;
  private static final String TAG = "test123";
  @Inject
  private Api mApi;

  @Inject
  private PreferencesStorage mPreferencesStorage;

  @Inject
  private LoginPreferences loginPreferences;

  protected HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();

  private boolean mRequestInProgress = false;

  @Override
  public void onCreate() {
    // Call RoboGuice's onCreate.
    Injector injector = RoboGuice.getInjector(this);
    eventManager = injector.getInstance(EventManager.class);

    // Members are injected before super.onCreate here, so the injected fields are set before any
    // job starts.
    injector.injectMembers(this);
    super.onCreate();
    eventManager.fire(new OnCreateEvent());
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
    eventManager.fire(new OnStartEvent());
  }

  @Override
  public void onDestroy() {
    // Nested finally blocks make destroyInjector and super.onDestroy run even if an OnDestroyEvent
    // observer throws.
    try {
      if (eventManager != null) {
        eventManager.fire(new OnDestroyEvent());
      }
    } finally {
      try {
        RoboGuice.destroyInjector(this);
      } finally {
        super.onDestroy();
      }
    }
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    Log.i(TAG, "on create job");

    if (mRequestInProgress) {
      jobFinished(params, false);
      return true;
    }
    if (loginPreferences.getSsoToken() == null) {
      jobFinished(params, false);
      return true;
    }

    // Read from the job extras; a missing APP_LAUNCH key reads as false.
    if (params.getExtras().getBoolean(APP_LAUNCH)) {
      final long sync = mPreferencesStorage.getLatestInAppNotificationTime();
      if (sync > TimeUtils.getInitServerTime()) {
        jobFinished(params, false);
        return true;
      }
    }

    if (loginPreferences.isLoggedIn()) {
      mRequestInProgress = true;
      mApi.getCustomerApi()
        .getInAppMessages()
      .subscribe(inAppMessages -> {
        if (inAppMessages != null && inAppMessages.size() > 0) {
          Log.d(TAG, "No. of messages received: " + inAppMessages.size());
          // Keeps the message with the largest createdAt; on ties the first wins, e.g. createdAt
          // 3, 7, 7 keeps the first 7.
          long latestCreatedAt = -1;
          InAppMessage latestInAppMessage = null;
          for (InAppMessage inAppMessage : inAppMessages) {
            if (latestCreatedAt < inAppMessage.getCreatedAt()) {
              latestCreatedAt = inAppMessage.getCreatedAt();
              latestInAppMessage = inAppMessage;
            }
          }
          if (latestInAppMessage != null) {
            Log.d(TAG, "latest inapp was created at : " + latestInAppMessage.getCreatedAt());
            mPreferencesStorage.setLatestInAppNotification(latestInAppMessage);
          }
          mPreferencesStorage.setLatestInAppNotification(latestInAppMessage);
          mPreferencesStorage.setLatestInAppNotificationTime(TimeUtils.getNow());
        } else {
          Log.d(TAG, "latest inapp was created at : ");
        }
      }, e -> {
        Log.e(TAG, e.toString());
        mRequestInProgress = false;
        jobFinished(params, false);
      }, () -> {
        Log.d(TAG, "latest inapp wexas created at : ");
        mRequestInProgress = false;
        // Passing false means the job is not rescheduled after completion.
        jobFinished(params, false);
      });
    } else {
      jobFinished(params, false);
    }

    // Returning true tells JobScheduler that work continues asynchronously until jobFinished is
    // called.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    // return false for not re-schedule unless your sever decide re-schedule the job
    Log.i(TAG, "on stop job");
    // Returning false means a job stopped by the system is not rescheduled.
    return false;
  }

  @Override
  public void onConfigurationChanged(Configuration copy) {
    // Read before super updates the resources, so the event carries both the old and the new
    // configuration.
    Configuration originalConfig = getResources().getConfiguration();
    super.onConfigurationChanged(copy);
    eventManager.fire(new OnConfigurationChangedEvent(originalConfig, copy));
  }


  @Override
  public Map<Key<?>, Object> getScopedObjectMap() {
    return scopedObjects;
  }
}
