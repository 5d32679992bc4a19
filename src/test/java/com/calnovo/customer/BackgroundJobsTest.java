package com.calnovo.customer;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.calnovo.customer.activities.FeedbackActivity;
import com.calnovo.customer.activities.MissedReasonsActivity;
import com.calnovo.customer.activities.NotificationsActivityNew;
import com.calnovo.customer.activities.RoutesActivity;
import com.calnovo.customer.activities.TrackingTripActivity;
import com.calnovo.customer.api.OrderManager;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.fcm.MyFirebaseMessagingService;
import com.calnovo.customer.notifications.UnreadNotificationsControl;
import com.calnovo.customer.services.FCMIntentService;
import com.calnovo.customer.services.NotiListenerService;
import com.calnovo.customer.services.TrackingLogServiceNew;
import com.calnovo.entity.Order;
import com.calnovo.navigation.LocationProvider;
import com.calnovo.navigation.LocationProviderImpl;
import com.calnovo.customer.database.NotificationDatabaseConnector;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Receive an FCM push, background location log. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    @Test
    public void orderPushesUpdateTheOrderNotifyBroadcastAndAreAcknowledged() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876520001", "Meera Iyer", "meera@example.com");
        JsonObject booked = book();
        String id = booked.get("id").getAsString();
        String trail = call("GET", "notifications/get_all_messages", null).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
        Order order = RoboGuice.getInjector(app()).getInstance(OrderManager.class).getOrderById(Long.parseLong(id));
        database().insert(order);
        List<String> heard = listen("com.calnovo.customer.ACCEPTED", "com.calnovo.customer.CANCELED", "com.calnovo.customer.NOT_BOARDED",
                "com.calnovo.customer.END_JOURNEY");

        push("action", "com.calnovo.customer.ACCEPTED", "order_id", id, "trail_id", trail);
        assertEquals(TrackingTripActivity.class.getName(), notificationTarget().getComponent().getClassName());
        assertEquals("delivered", call("GET", "notifications/get_all_messages", null).getAsJsonArray().get(0).getAsJsonObject().get("delivery").getAsString());
        assertTrue(storedTitles().contains("Booking " + id + " confirmed"));
        push("action", "com.calnovo.customer.REPUBLISH", "order_id", id);
        assertEquals(NotificationsActivityNew.class.getName(), notificationTarget().getComponent().getClassName());
        push("action", "com.calnovo.customer.NOSERVICE", "order_id", id);
        assertTrue(storedTitles().contains("Booking " + id + " not served"));

        push("action", "com.calnovo.customer.ELAPSE", "order_id", id);
        assertEquals(Order.Status.Elapsed, database().queryOrder(Long.parseLong(id)).getOrderStatus());
        assertEquals(MissedReasonsActivity.class.getName(), notificationTarget().getComponent().getClassName());
        push("action", "com.calnovo.customer.CANCELLED", "order_id", id, "short_message", "Trip cancelled", "long_message", "Your bus was cancelled");
        assertEquals(Order.Status.Canceled, database().queryOrder(Long.parseLong(id)).getOrderStatus());
        assertEquals("Trip cancelled", notificationTitle());
        assertEquals("[com.calnovo.customer.ACCEPTED, com.calnovo.customer.NOT_BOARDED, com.calnovo.customer.CANCELED]", heard.toString());
    }

    @Test
    public void finishedTripPushAsksForFeedback() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876520002", "Meera Iyer", "meera2@example.com");
        JsonObject booked = book();
        String id = booked.get("id").getAsString();
        database().insert(RoboGuice.getInjector(app()).getInstance(OrderManager.class).getOrderById(Long.parseLong(id)));
        List<String> heard = listen("com.calnovo.customer.END_JOURNEY");
        push("action", "com.calnovo.customer.FINISHED", "order_id", id);
        assertEquals(Order.Status.Finished, database().queryOrder(Long.parseLong(id)).getOrderStatus());
        assertEquals(FeedbackActivity.class.getName(), notificationTarget().getComponent().getClassName());
        assertEquals("[com.calnovo.customer.END_JOURNEY]", heard.toString());
    }

    @Test
    public void finishedTripPushMarksItsMessageUnread() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876520005", "Meera Iyer", "meera5@example.com");
        String id = book().get("id").getAsString();
        database().insert(RoboGuice.getInjector(app()).getInstance(OrderManager.class).getOrderById(Long.parseLong(id)));
        push("action", "com.calnovo.customer.FINISHED", "order_id", id);
        assertEquals("true", UnreadNotificationsControl.getUnreadNotification(app()));
    }

    @Test
    public void dismissingAPushReportsItDismissed() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876520006", "Meera Iyer", "meera6@example.com");
        book();
        String trail = call("GET", "notifications/get_all_messages", null).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
        Notification shown = new Notification();
        shown.extras.putString("trail_id", trail);
        NotiListenerService listener = Robolectric.buildService(NotiListenerService.class).create().get();
        listener.onNotificationRemoved(new StatusBarNotification(app().getPackageName(), app().getPackageName(), 0, null, 0, 0,
                shown, android.os.Process.myUserHandle(), null, System.currentTimeMillis()));
        AppHost.settle();
        assertEquals("dismissed", call("GET", "notifications/get_all_messages", null).getAsJsonArray().get(0).getAsJsonObject().get("delivery").getAsString());
    }

    @Test
    public void messagePushesOpenTheirScreens() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876520003", "Meera Iyer", "meera3@example.com");
        push("action", "com.calnovo.customer.MARKETING", "short_message", "Monsoon offer", "long_message", "Rides at half price", "url", "https://example.com");
        assertEquals("Monsoon offer", notificationTitle());
        assertEquals(NotificationsActivityNew.class.getName(), notificationTarget().getComponent().getClassName());
        push("action", "com.calnovo.customer.DOWNLOAD_APP", "short_message", "New version", "long_message", "Update the app");
        assertEquals("New version", notificationTitle());
        push("action", "com.calnovo.customer.CAB_TRANSFERRED", "short_message", "Bus changed", "long_message", "Your route has a new bus");
        assertEquals(RoutesActivity.class.getName(), notificationTarget().getComponent().getClassName());
        push("action", "com.calnovo.customer.GENERIC_MESSAGE", "short_message", "Holiday", "long_message", "No buses on Friday");
        assertEquals("Holiday", notificationTitle());
        assertTrue(storedTitles().containsAll(java.util.Arrays.asList("Monsoon offer", "New version", "Bus changed", "Holiday")));
    }

    @Test
    public void newTokenIsRegisteredAndAnUnknownActionIsDropped() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876520004", "Meera Iyer", "meera4@example.com");
        MyFirebaseMessagingService messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        messaging.onNewToken("token-4711");
        runWork(workFor("register_fcm", "token-4711"));
        assertTrue(new PreferencesStorage().isFcmTokenRegistered());

        push("action", "com.calnovo.customer.SOMETHING_NEW", "short_message", "?");
        assertNull(notificationTitle());
        assertTrue(ShadowLog.getLogsForTag(FCMIntentService.class.getName()).stream()
                .anyMatch(l -> l.msg.equals("Unknown message type just came: com.calnovo.customer.SOMETHING_NEW")));
    }

    @Test
    public void locationJobLogsOneFixAndFinishesAfterAMinute() {
        AppHost.backend();
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(0);
        assertEquals(TrackingLogServiceNew.class.getName(), job.getService().getClassName());
        TrackingLogServiceNew service = Robolectric.buildService(TrackingLogServiceNew.class).create().get();
        assertTrue(service.onStartJob(new JobParameters(null, null, 0, new PersistableBundle(), null, null, 0, false, false, false, null, null, null)));
        Location fix = new Location("fused");
        fix.setLatitude(28.4595);
        fix.setLongitude(77.0266);
        ((LocationProviderImpl) RoboGuice.getInjector(service).getInstance(LocationProvider.class)).onLocationChanged(fix);
        assertEquals(1, ShadowLog.getLogsForTag("FlurryAgent").stream()
                .filter(l -> l.msg.startsWith("event tracking_update") && l.msg.contains("28.4595")).count());
        assertFalse(shadowOf(service).getIsJobFinished());
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    // ---- helpers ----

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static DatabaseHelper database() {
        return RoboGuice.getInjector(app()).getInstance(DatabaseHelper.class);
    }

    /** Tomorrow's first bus of route GGN-01 from Sohna Road to Cyber City, booked on the stand-in. */
    private static JsonObject book() throws IOException {
        JsonObject trip = call("GET", "stop_points/transports_v3?pickup_id=111&destination_id=105", null)
                .getAsJsonObject().getAsJsonObject("trips").getAsJsonArray("tomorrow").get(0).getAsJsonObject();
        return call("POST", "orders", "{\"order\":{\"cab_trip_id\":\"" + trip.get("id").getAsString()
                + "\",\"start_location_attributes\":{\"stop_point_id\":\"111\"},"
                + "\"end_location_attributes\":{\"stop_point_id\":\"105\"}}}").getAsJsonObject();
    }

    /**
     * A push reaches the app's messaging service with its data as FCM delivers it; the service
     * enqueues it for FCMIntentService (job 50), whose work the system then runs.
     */
    private static void push(String... data) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender-1");
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        MyFirebaseMessagingService messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        RemoteMessage message = new RemoteMessage(bundle);
        messaging.onMessageReceived(message);
        JobInfo job = ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(50);
        assertEquals(FCMIntentService.class.getName(), job.getService().getClassName());
        Intent work = new Intent(app(), FCMIntentService.class);
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            work.putExtra(entry.getKey(), entry.getValue());
        }
        runWork(work);
    }

    private static Intent workFor(String key, String value) {
        return new Intent(app(), FCMIntentService.class).putExtra(key, value);
    }

    /** The system runs one enqueued work item of FCMIntentService: onHandleWork on its worker. */
    private static void runWork(Intent work) throws Exception {
        FCMIntentService service = Robolectric.buildService(FCMIntentService.class).create().get();
        Method handle = FCMIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, work);
        AppHost.settle();
    }

    private static String notificationTitle() {
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The screen the shown notification opens. */
    private static Intent notificationTarget() {
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertNotNull("no notification", n);
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Titles of the messages stored for the notification centre. */
    private static List<String> storedTitles() {
        NotificationDatabaseConnector db = new NotificationDatabaseConnector(app());
        db.open();
        List<String> titles = new ArrayList<>();
        try (Cursor c = db.getAllMess()) {
            while (c.moveToNext()) {
                titles.add(c.getString(c.getColumnIndex(NotificationDatabaseConnector.TITLE)));
            }
        }
        db.close();
        return titles;
    }

    private static List<String> listen(String... actions) {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        return heard;
    }

    private static JsonElement call(String method, String path, String json) throws IOException {
        return new JsonParser().parse(AppHost.call(method, path, new LoginPreferences().getSsoToken(), json));
    }
}
