/*
 * Handles general pushes whose extra keys and type values come from string resources. Types in the
 * ignore list are dropped. Every other type first syncs the wallet and then takes one of three
 * paths. Delay, transfer, confirmation and changed-order types fetch the order asynchronously and
 * show a popup and a notification. Pushes with image_url download the image and post an image
 * notification. The rest post a plain notification; cancellation types first mark the order
 * canceled and show a booking popup. Each path that completes stores a "GENERIC" message.
 */
package com.calnovo.customer.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.BaseCustomerRoboActivity;
import com.calnovo.customer.activities.NotificationsActivityNew;
import com.calnovo.customer.activities.TrackingTripActivity;
import com.calnovo.customer.activities.TripScreenActivity;
import com.calnovo.customer.api.OrderManager;
import com.calnovo.customer.api.cached.CachingOrderManager;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.BaseSubscriber;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.database.NotificationMessagesCreator;
import com.calnovo.customer.notifications.NotificationCreator;
import com.calnovo.customer.services.AlarmService;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.entity.Order;
import com.calnovo.entity.Trip;
import com.calnovo.utils.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.observers.SafeSubscriber;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class GenericMessageHandler extends FcmMessageHandler {

    private static final String TAG = "GenericMessageHandler";

    /**
     * Extra keys put on the popup intents built below; ORDER is also used on the notification
     * intent in updateOrder.
     */
    public static final String MESSAGE = "message";
    public static final String CLASS_OPEN = "class_open";
    public static final String TITLE = "title";
    public static final String ORDER = "order";
    private static final String PICKUP_ID = "pickup_id";
    private static final String ROUTE_ID = "route_id";
    @Inject
    private OrderManager orderManager;

    @Inject
    private CachingOrderManager cachedOrderManager;

    @Inject
    private Api api;

    @Inject
    private DatabaseHelper databaseHelper;

    @Inject
    private PreferencesStorage preferencesStorage;

    @Inject
    private NotificationManager notificationManager;

    @Inject
    private NotificationCreator notificationCreator;

    @Inject
    private WalletProvider walletProvider;

    /**
     * Collects the order-fetch subscriptions started by updateOrder.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();

    public GenericMessageHandler() {
    }

    @Override
    public void handleMessage(Intent intent, Context context) throws Exception {
        Log.d(TAG, "Received generic message: " + intent);
        // Keys are looked up from string resources rather than literals, so the expected payload
        // keys are set by resource values.
        String longMessage = intent.getStringExtra(context.getString(R.string.gcm_long_message));
        String shortMessage = intent.getStringExtra(context.getString(R.string.gcm_short_message));
        // orderId stays null when the extra is absent, and it is passed on as a string.
        String orderId = null;
        if (intent.hasExtra(context.getString(R.string.gcm_order_id))) {
            orderId = intent.getStringExtra(context.getString(R.string.gcm_order_id));
        }

        String notificationType = null;
        if (intent.hasExtra(context.getString(R.string.gcm_message_type))) {
            notificationType = intent.getStringExtra(context.getString(R.string.gcm_message_type));
        }
        Log.d(TAG, "Notification Type: " + notificationType);
        // A type in this list ends handling with no wallet sync, message or notification. A null
        // type is not in the list, so it falls through to the plain-notification path.
        List<String> ignoreToast = new ArrayList<>();
        ignoreToast.add(context.getString(R.string.gcm_trip_enroute));
        ignoreToast.add(context.getString(R.string.gcm_bus_arrived));
        ignoreToast.add(context.getString(R.string.gcm_boarding));
        ignoreToast.add(context.getString(R.string.gcm_bus_boarding));
        if (!ignoreToast.contains(notificationType)) {
            Log.d(TAG, "ntype not null");
            // The wallet sync runs for every type that passes the filter, before any branching.
            walletProvider.sync();
            Date messDate = DateUtils.getToday();

            // These four types go through the asynchronous fetch. The tracking intent becomes the
            // notification target and the "gcm_popUp" intent is the popup shown once the order
            // arrives.
            if (context.getString(R.string.gcm_trip_delayed).equals(notificationType)
                    || context.getString(R.string.gcm_trip_order_transferred).equals(notificationType)
                    || context.getString(R.string.gcm_order_confirmed).equals(notificationType)
                    || context.getString(R.string.gcm_rac_order_changed).equals(notificationType)) {

                Intent intentTracking = new Intent(getContext(), TrackingTripActivity.class);
                if (intent.hasExtra("trail_id"))
                    intentTracking.putExtra("trail_id",
                            intent.getStringExtra("trail_id"));
                Intent intentTransfer = new Intent("gcm_popUp");
                intentTransfer.putExtra(CLASS_OPEN, "new_tracking");
                intentTransfer.putExtra(TITLE, shortMessage);
                intentTransfer.putExtra(MESSAGE, longMessage);

                // These types need a numeric order id string; a missing or non-numeric one makes
                // parseLong throw out of handleMessage before anything is shown.
                long orderIdLong = Long.parseLong(orderId);

                // The last argument is true only for the delay type, which is the only one that
                // also sends the DELAYED broadcast after the fetch.
                updateOrder(context, shortMessage, longMessage, messDate, orderId, intentTracking, intentTransfer
                        , orderIdLong, context.getString(R.string.gcm_trip_delayed).equals(notificationType));
            } else {
                // The image_url check comes first, so a push with an image never reaches the
                // cancellation handling below.
                if (intent.hasExtra("image_url")) {
                    downloadImageForNotification(context, messDate, longMessage, shortMessage, intent.getStringExtra("image_url"),
                            intent.getStringExtra("deep_link"));
                } else {
                    Intent notiifcationsIntent = new Intent(getContext(), NotificationsActivityNew.class);
                    if (intent != null && intent.hasExtra("trail_id"))
                        notiifcationsIntent.putExtra("trail_id", intent.getStringExtra("trail_id"));

                    PendingIntent contentIntent;
                    if (context.getString(R.string.gcm_trip_canceled).equals(notificationType)
                            || context.getString(R.string.gcm_order_canceled).equals(notificationType)) {
                        // Cancellation types also need a numeric order id. A found order is marked
                        // canceled in memory, inserted again and has its tracking alarm cancelled.
                        Order order = databaseHelper.queryOrder(Long.valueOf(orderId));
                        if (order != null) {
                            order.setOrderStatus(Order.Status.Canceled);
                            order.getTrip().setTripStatus(Trip.Status.Canceled);
                            databaseHelper.insert(order);
                            AlarmService.cancelTrackingAlarm(context, order, preferencesStorage);
                        }
                        // The notification target is swapped for TripScreenActivity. SINGLE_TOP
                        // with CLEAR_TOP brings an existing instance to the front instead of
                        // stacking a new one, and it receives the pickup, destination and route
                        // ids.
                        notiifcationsIntent = new Intent(getContext(), TripScreenActivity.class);
                        notiifcationsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        notiifcationsIntent.putExtra("pickup", intent.getStringExtra(PICKUP_ID));
                        notiifcationsIntent.putExtra("destination", intent.getStringExtra("destination_id"));
                        notiifcationsIntent.putExtra("route", intent.getStringExtra(ROUTE_ID));
                        if (intent != null && intent.hasExtra("trail_id"))
                            notiifcationsIntent.putExtra("trail_id", intent.getStringExtra("trail_id"));

                        Intent messIntent = new Intent("gcm_popUp");
                        messIntent.putExtra(CLASS_OPEN, "bus_booking");
                        messIntent.putExtra(TITLE, shortMessage);
                        messIntent.putExtra(MESSAGE, longMessage);
                        messIntent.putExtra(PICKUP_ID, intent.getStringExtra("pickup_id"));
                        // The popup's destination comes from the drop_id extra, whereas the
                        // notification target above reads destination_id.
                        messIntent.putExtra("destination_id", intent.getStringExtra("drop_id"));
                        messIntent.putExtra(ROUTE_ID, intent.getStringExtra("route_id"));
                        // A local broadcast, using the same popup action as the tracking types.
                        BaseCustomerRoboActivity.showGCMPopUp(getContext(), messIntent);

                    }
                    // NEW_TASK is added after the branch so both the default and the swapped
                    // intent get it.
                    notiifcationsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The raw orderId string, which may be null, is stored with the message.
                    new NotificationMessagesCreator(context).createNewMessage(shortMessage, longMessage, messDate, "GENERIC", "", "", orderId, "");
                    contentIntent = PendingIntent.getActivity(getContext(), 0, notiifcationsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification = notificationCreator.showNotification(0, shortMessage, longMessage, 0, contentIntent);
                    notificationManager.notify(0, notification);
                }
            }
        }
    }

    /**
     * Fetches the order on a new thread and handles the result on the main thread. Only a non-null
     * order goes on to the database write, the optional DELAYED broadcast, the popup, the stored
     * message and the notification. Errors go to BaseSubscriber, and nothing is shown for them.
     */
    private void updateOrder(Context context, final String shortMessage, final String longMessage, final Date messDate,
                             final String orderId, final Intent intentNotifications, final Intent intentTransfer, long orderIdLong, boolean tripDelayed) {
        Subscription subscription = api.getOrdersApi().getOrder(orderIdLong)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SafeSubscriber<>(new BaseSubscriber<Order>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }

                    @Override
                    public void onNext(Order order) {
                        super.onNext(order);
                        if (order == null) {
                            return;
                        }
                        // The fetched order is saved locally before it is attached to the
                        // notification and popup intents.
                        databaseHelper.insert(order);

                        if (tripDelayed) {
                            Intent intent = new Intent("com.calnovo.customer.DELAYED");
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        }

                        intentNotifications.putExtra(ORDER, order);
                        intentTransfer.putExtra(ORDER, order);
                        BaseCustomerRoboActivity.showGCMPopUp(getContext(), intentTransfer);

                        intentNotifications.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        new NotificationMessagesCreator(context).createNewMessage(shortMessage, longMessage, messDate,
                                "GENERIC", "", "", orderId, "");
                        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, intentNotifications, PendingIntent.FLAG_UPDATE_CURRENT);
                        Notification notification = notificationCreator.showNotification(0, shortMessage, longMessage, 0, contentIntent);
                        // Android keys notifications by tag and id, so "popup_tracking" with id 0
                        // is a separate slot. It does not replace the untagged id-0 notifications
                        // from the other paths.
                        notificationManager.notify("popup_tracking", 0, notification);
                    }
                }));
        compositeSubscription.add(subscription);
    }

    /**
     * Downloads the image asynchronously with OkHttp; a failure is only logged, and no message or
     * notification follows. On success the body is decoded to a Bitmap and the response is closed
     * in finally. A message is then stored without an order id, and an image notification opens
     * NotificationsActivityNew.
     */
    private void downloadImageForNotification(final Context context, final Date messDate,
                                              final String longMessage, final String shortMessage, String imageUrl, final String destUrl) {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(imageUrl)
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("NotificationWithImage", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final Bitmap bitmap;
                try {
                    // decodeStream returns null for data it cannot decode, and that null is passed
                    // on to showNotificationWithImage as is.
                    bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                } finally {
                    response.close();
                }
                // This callback runs on an OkHttp background thread, so the message store and the
                // notify call happen off the main thread.
                Intent notificationsIntent = new Intent(getContext(), NotificationsActivityNew.class);
                notificationsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                new NotificationMessagesCreator(context).createNewMessage(
                        shortMessage, longMessage, messDate,
                        "GENERIC", "", "", null, "");
                PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, notificationsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = notificationCreator.showNotificationWithImage(0, shortMessage, longMessage, 0, contentIntent, bitmap);
                notificationManager.notify(0, notification);
            }
        });
    }
}
