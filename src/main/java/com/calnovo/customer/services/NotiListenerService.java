package com.calnovo.customer.services;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.models.NotificationDelivery;

import roboguice.RoboGuice;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Watches for notifications removed from the status bar and reports this app's dismissed pushes to
 * the server.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class NotiListenerService extends NotificationListenerService {

    private final static int VERSION_SDK_INT = Build.VERSION.SDK_INT;
    Context context;

    @Inject
    private Api mApi = null;

    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // A plain service is no RoboContext, so mApi is injected in the application's scope.
        RoboGuice.getInjector(context).injectMembers(this);
        Log.i("Msg", "Notification create");
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i("Msg","Notification Removed");
        Log.i("Msg"," " + sbn.getNotification().extras.toString());
        String packageName = sbn.getPackageName();
        // Matches when the posting package name is contained in this app's package name, which
        // includes an exact match.
        if (getApplicationContext().getPackageName().contains(packageName)) {
            Bundle extras = sbn.getNotification().extras;
            // Only notifications with a "trail_id" extra can be acknowledged; all others are
            // ignored.
            if (extras != null && extras.containsKey("trail_id")) {
                acknowledgeNotification(extras.getString("trail_id"));
            }
        }
    }

    private void acknowledgeNotification(String trailId) {
        Log.d("Notilistner", "acknowledgeNotification trailId " + trailId);
        // Reported as "dismissed"; FCMIntentService reports the same trail id as "delivered" when
        // the push arrives.
        mApi.getCustomerApi()
            .acknowledgePushNotification(new NotificationDelivery(trailId, "dismissed"))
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

    /**
     * Posted notifications need nothing here; delivery is acknowledged by FCMIntentService.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Do nothing
    }
}
