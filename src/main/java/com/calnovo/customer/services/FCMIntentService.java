package com.calnovo.customer.services;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Key;
import com.webengage.sdk.android.WebEngage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.api.RegistrationResponse;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.fcm.FcmMessageHandler;
import com.calnovo.customer.fcm.FcmMessageHandlerProvider;
import com.calnovo.customer.models.NotificationDelivery;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.entity.FcmRegistration;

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

import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * JobIntentService that is also a RoboContext, so RoboGuice injection and lifecycle events are
 * wired by hand in onCreate and onDestroy instead of by a Robo base class.
 */
public class FCMIntentService extends JobIntentService implements RoboContext {
  private EventManager eventManager;

  /**
   * Every enqueueWork call for this class must pass the same job id.
   */
  static final int SERVICE_JOB_ID = 50;

  public static void enqueueWork(Context context, Intent work) {
    enqueueWork(context, FCMIntentService.class, SERVICE_JOB_ID, work);
  }

  @Inject
  private PreferencesStorage preferencesStorage;

  private FcmMessageHandlerProvider fcmMessageHandlerProvider;

  @Inject
  public void setFcmMessageHandlerProvider(FcmMessageHandlerProvider fcmMessageHandlerProvider) {
    this.fcmMessageHandlerProvider = fcmMessageHandlerProvider;
  }

  @Override
  protected void onHandleWork(@NonNull Intent intent) {
    // An intent with "register_fcm" carries a new token to upload; any other intent is treated as
    // an incoming push message.
    if (intent.hasExtra("register_fcm")) {
      // Cleared before the upload so the flag stays false unless the server returns a response;
      // onNext sets it back to true.
      preferencesStorage.setIsFcmTokenRegistered(false);
      sendRegistrationToServer(intent.getStringExtra("register_fcm"));
    } else {
      Log.d(FCMIntentService.class.getName(),
            "got gcm msg");
      // The delivery acknowledgement is sent whether or not a handler exists for this message.
      if (intent.hasExtra("trail_id")) {
        acknowledgeNotification(intent.getStringExtra("trail_id"));
      }
      FcmMessageHandler fcmMessageHandler =
          fcmMessageHandlerProvider.getHandlerForIntent(intent);
      // A null handler means the message type is not known; the message is logged and dropped.
      if (fcmMessageHandler != null) {
        // Handler exceptions are caught and logged so a bad message does not end the work.
        try {
          Log.d(FCMIntentService.class.getName(),
                "message handling ");
          fcmMessageHandler.handleMessage(intent, getApplicationContext());
          Log.d(FCMIntentService.class.getName(),
                "message handling " + intent.getExtras()
                                            .toString());
        } catch (Exception e) {
          Log.e(FCMIntentService.class.getName(),
                "Error during handling message",
                e);
        }
      } else {
        Log.e(FCMIntentService.class.getName(),
              "Unknown message type just came: " + intent.getStringExtra("action"));
      }
    }
  }

  @Inject
  private Api mApi = null;

  private void acknowledgeNotification(String trailId) {
    Log.d("acknowledgeNotification", "trailId " + trailId);
    mApi.getCustomerApi()
        .acknowledgePushNotification(new NotificationDelivery(trailId, "delivered"))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<NotificationDelivery.Response>() {
          @Override
          public void onCompleted() {

          }

          @Override
          public void onError(Throwable e) {
            Log.e("acknowledgeNotification", " " + e);
          }

          @Override
          public void onNext(NotificationDelivery.Response response) {
            Log.d("acknowledgeNotification", " response " + response);

          }
        })
    ;
  }

  private void sendRegistrationToServer(String token) {
    // WebEngage receives the token even if the server update below fails.
    WebEngage.get().setRegistrationID(token);
    FcmRegistration registration = new FcmRegistration(token);
    mApi.getCustomerApi()
        .updateFCMToken(registration)
        .compose(ObservableUtils.applyIoSchedulers())
        .subscribe(new Observer<RegistrationResponse>() {
          @Override
          public void onCompleted() {
            // NO operation
          }

          // Failures are dropped; the registered flag stays false from the earlier reset.
          @Override
          public void onError(Throwable e) {
            // NO OP
          }

          @Override
          public void onNext(RegistrationResponse registrationResponse) {
            Log.v("fcm updated", registrationResponse.getToken());
            preferencesStorage.setIsFcmTokenRegistered(true);
          }
        });
  }

  private Map<Key<?>, Object> scopedObjectMap = new HashMap<>();

  @Override
  public void onCreate() {
    super.onCreate();
    // Fields marked @Inject, including mApi and preferencesStorage, are null until injectMembers
    // runs.
    RoboInjector injector = RoboGuice.getInjector(this);
    eventManager = injector.getInstance(EventManager.class);
    injector.injectMembers(this);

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
  public void onConfigurationChanged(Configuration newConfig) {
    // Read before super updates the resources, so the event carries both the old and the new
    // configuration.
    Configuration originalConfig = getResources().getConfiguration();
    super.onConfigurationChanged(newConfig);
    eventManager.fire(new OnConfigurationChangedEvent(originalConfig, newConfig));
  }

  @Override
  public Map<Key<?>, Object> getScopedObjectMap() {
    return scopedObjectMap;
  }
}
