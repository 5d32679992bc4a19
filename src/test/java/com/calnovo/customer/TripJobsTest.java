package com.calnovo.customer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calnovo.customer.activities.CancelReasonActivity;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.TrackingTripActivity;
import com.calnovo.customer.activities.TripScreenActivity;
import com.calnovo.customer.api.OrderManager;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.customer.fragments.TrackingFragment;
import com.calnovo.customer.push.PushNotificationService;
import com.calnovo.customer.receivers.AlarmReceiver;
import com.calnovo.customer.services.AlarmService;
import com.calnovo.customer.services.NotificationService;
import com.calnovo.customer.stream.StreamServiceImpl;
import com.calnovo.customer.stream.PubnubStreamService;
import com.calnovo.entity.Order;
import com.calnovo.entity.Trip;
import com.calnovo.utils.TimeUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Track a booked trip, pickup reminder and ETA notification, cancel a booking, live trip events. */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {

    /** Seconds the stand-in's clock was moved forward by this test; moved back afterwards. */
    private long shift;

    @After
    public void backToNow() {
        AppHost.backend().advanceClock(-shift);
        shift = 0;
        TimeUtils.setInitServerTime(-1);
        TimeUtils.setInitSysTime(-1);
    }

    @Test
    public void trackingShowsTheOrderItsEtaAndTheBusOnceTheTripStarts() throws Exception {
        AppHost.backend();
        JsonObject booked = book("9876510001", "111", "105");
        travelTo(booked.get("requested_pickup_time").getAsLong() - 120);
        TrackingTripActivity screen = (TrackingTripActivity) AppHost.start(trackingIntent(appOrder(booked)));
        AppHost.settle();
        List<String> texts = AppHost.texts(screen);
        assertTrue(texts.toString(), texts.contains(booked.getAsJsonObject("start_location").get("address").getAsString()));
        assertTrue(texts.toString(), texts.contains(booked.get("id").getAsString()));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("HR 55 AB 1234 will reach in")));

        // The bus sets off: the trip's channel brings "start_trip", the screen starts polling the bus.
        PushNotificationService service = startedPushService();
        onStream(service, booked, "start_trip");
        AppHost.settle();
        TrackingFragment tracking = (TrackingFragment) screen.getSupportFragmentManager().findFragmentByTag("tracking_fragment_tag");
        LatLng bus = tracking.getLastDriverKnownLocation();
        assertNotNull(bus);
        JsonObject at = call("GET", "tracking/" + booked.get("id").getAsString(), null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(at.get("latitude").getAsLong() / 1e6, bus.latitude, 0.01);
        assertEquals(at.get("longitude").getAsLong() / 1e6, bus.longitude, 0.01);
    }

    @Test
    public void remindMeSetsAnAlarmWhoseNotificationOffersDismissAndTrack() throws Exception {
        AppHost.backend();
        JsonObject booked = book("9876510005", "111", "105");
        AppHost.follow(AppHost.launch());
        TrackingTripActivity screen = (TrackingTripActivity) AppHost.start(trackingIntent(appOrder(booked)));
        AppHost.settle();
        // What a tap on "Remind me" does; the tap's listener is attached once Google's map is ready, which this host can't give.
        ((TrackingFragment) screen.getSupportFragmentManager().findFragmentByTag("tracking_fragment_tag")).setAlarmPopUp();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertTrue(asked.intent.getStringExtra("mess"), asked.intent.getStringExtra("mess").contains(" 15 min before your pickup"));
        Activity popup = AppHost.start(asked.intent);
        popup.findViewById(R.id.btn_yes).performClick();
        shadowOf(screen).receiveResult(asked.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        assertTrue(AppHost.texts(screen).contains("Cancel reminder"));

        AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> a.operation != null && AlarmReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .findFirst().get();
        assertEquals((booked.get("requested_pickup_time").getAsLong() - 15 * 60) * 1000, alarm.getTriggerAtMs(), 5000);
        alarm.operation.send();
        shadowOf(getMainLooper()).idle();
        Service service = startedService(AlarmService.class);
        shadowOf(getMainLooper()).idle();
        Notification reminder = shadowOf(service).getLastForegroundNotification();
        assertEquals("CalnoVo will be very soon at your pickup stop", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Dismiss", reminder.actions[0].title.toString());
        assertEquals("Track", reminder.actions[1].title.toString());
        Intent track = shadowOf(reminder.actions[1].actionIntent).getSavedIntent();
        assertEquals(TrackingTripActivity.class.getName(), track.getComponent().getClassName());
        assertEquals(booked.get("id").getAsLong(), ((Order) track.getParcelableExtra(Intents.ORDER)).getOrderId());
    }

    @Test
    public void etaNotificationShowsTheNextStopOnceThePickupIsNear() throws Exception {
        AppHost.backend();
        JsonObject booked = book("9876510006", "111", "105");
        travelTo(booked.get("requested_pickup_time").getAsLong() - 10 * 60);
        database().insert(appOrder(booked));
        Intents.startNotificationService(RuntimeEnvironment.getApplication());
        startedService(NotificationService.class);
        AppHost.settle();
        AppHost.settle();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification eta = shadowOf(manager).getNotification(20);
        assertNotNull(eta);
        List<String> texts = new ArrayList<>();
        collect(eta.bigContentView.apply(RuntimeEnvironment.getApplication(), null), texts);
        assertTrue(texts.toString(), texts.contains("Pickup: " + booked.getAsJsonObject("start_location").get("address").getAsString()));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("\\d+ stops? away")));
        assertTrue(texts.toString(), texts.contains("min"));
    }

    @Test
    public void openingACancelledOrderSaysItIsFinishedAndCloses() throws Exception {
        AppHost.backend();
        JsonObject booked = book("9876510002", "111", "105");
        Order order = appOrder(booked);
        call("PUT", "customers/orders/" + order.getOrderId() + "/cancel", "{\"cancel_reason\":\"Plan changed\"}");
        Activity screen = AppHost.start(trackingIntent(order));
        AppHost.settle();
        assertEquals("This trip has already finished", AppHost.toast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancellingWithAReasonChargesTheFeeRefundsTheRestAndOpensTheTripScreen() throws Exception {
        AppHost.backend();
        JsonObject booked = book("9876510003", "111", "105");
        String id = booked.get("id").getAsString();
        travelTo(booked.get("requested_pickup_time").getAsLong() - 30 * 60);
        double before = balance();
        int seated = passengers(booked);
        TrackingTripActivity screen = (TrackingTripActivity) AppHost.start(trackingIntent(appOrder(booked)));
        AppHost.settle();

        screen.findViewById(R.id.cancel_button).performClick();
        AppHost.settle();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        Activity reasons = AppHost.start(asked.intent);
        long fee = Math.round(booked.get("amount_charged").getAsDouble() / 10);
        assertTrue(AppHost.texts(reasons).contains("A cancellation fee of ₹" + fee + " will be charged for this booking."));
        ListView list = reasons.findViewById(R.id.lv_reasons);
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        reasons.findViewById(R.id.btn_submit).performClick();
        shadowOf(screen).receiveResult(asked.intent, shadowOf(reasons).getResultCode(), shadowOf(reasons).getResultIntent());
        AppHost.settle();

        assertEquals("Booking cancelled", AppHost.toast());
        assertEquals("canceled", call("GET", "orders/" + id, null).getAsJsonObject().get("status").getAsString());
        assertEquals(before + booked.get("amount_charged").getAsDouble() - fee, balance(), 0.01);
        assertEquals(seated - 1, passengers(booked));
        assertEquals(Order.Status.Canceled, database().queryOrder(Long.parseLong(id)).getOrderStatus());
        assertEquals(TripScreenActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCancelTheServerRefusesSaysSo() throws Exception {
        AppHost.backend();
        JsonObject booked = book("9876510009", "111", "105");
        Order order = appOrder(booked);
        TrackingTripActivity screen = (TrackingTripActivity) AppHost.start(trackingIntent(order));
        AppHost.settle();
        screen.getSharedPreferences("calnovo", Context.MODE_PRIVATE).edit().putString("token", "expired").commit();
        screen.cancelOrder(order, "0");
        AppHost.settle();
        assertEquals("Could not cancel the booking", AppHost.toast());
    }

    @Test
    public void cancelWithoutAReasonOnlyWarns() {
        AppHost.backend();
        Activity reasons = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), CancelReasonActivity.class)
                .putExtra(CancelReasonActivity.EXTRA_CANCEL_FEE, 0f));
        reasons.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please select a reason", AppHost.toast());
        assertFalse(reasons.isFinishing());
    }

    /** A "track your ride" popup over an open screen waits for its answer, then opens tracking for the order. */
    @Test
    public void trackRidePopupOverAnOpenScreenOpensTracking() throws Exception {
        AppHost.backend();
        Order order = appOrder(book("9876510008", "111", "105"));
        Activity reasons = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), CancelReasonActivity.class)
                .putExtra(CancelReasonActivity.EXTRA_CANCEL_FEE, 0f));
        // What GenericMessageHandler broadcasts for an order-confirmed push once the order is fetched.
        LocalBroadcastManager.getInstance(reasons).sendBroadcast(new Intent("gcm_popUp").putExtra("class_open", "new_tracking")
                .putExtra("title", "Seat confirmed").putExtra("message", "Your seat is confirmed").putExtra(Intents.ORDER, order));
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(reasons).getNextStartedActivityForResult();
        Activity popup = AppHost.start(asked.intent);
        assertFalse("the screen waits for the popup's answer", reasons.isFinishing());
        popup.findViewById(R.id.btn_one_yes).performClick();
        shadowOf(reasons).receiveResult(asked.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        Intent tracking = shadowOf(reasons).getNextStartedActivity();
        assertEquals(TrackingTripActivity.class.getName(), tracking.getComponent().getClassName());
        assertEquals(order.getOrderId(), ((Order) tracking.getParcelableExtra(Intents.ORDER)).getOrderId());
    }

    @Test
    public void liveTripEventsUpdateTheOrderNotifyAndBroadcast() throws Exception {
        AppHost.backend();
        JsonObject booked = book("9876510004", "111", "105");
        long id = booked.get("id").getAsLong();
        database().insert(appOrder(booked));
        List<String> heard = listen("com.calnovo.customer.BUS_ARRIVED", "com.calnovo.customer.START_TRIP",
                "com.calnovo.customer.START_JOURNEY", "com.calnovo.customer.END_JOURNEY");
        Intents.startPushNotificationService(RuntimeEnvironment.getApplication());
        PushNotificationService service = startedPushService();
        assertTrue(channels(service).contains("trip_" + booked.get("cab_trip_id").getAsString()));

        onStream(service, booked, "start_trip");
        assertEquals(Trip.Status.Started, database().queryOrder(id).getTrip().getTripStatus());
        assertEquals("Bus on the way", notificationTitle());
        onStream(service, booked, "bus_arrived");
        assertEquals("Bus arrived", notificationTitle());
        onStream(service, booked, "start_order");
        assertEquals(Order.Status.Started, database().queryOrder(id).getOrderStatus());
        assertEquals("Trip started", notificationText());
        onStream(service, booked, "end_order");
        assertEquals(Order.Status.Finished, database().queryOrder(id).getOrderStatus());
        assertEquals("Trip finished", notificationText());
        assertEquals("[com.calnovo.customer.START_TRIP, com.calnovo.customer.BUS_ARRIVED, com.calnovo.customer.START_JOURNEY, "
                + "com.calnovo.customer.END_JOURNEY]", heard.toString());
    }

    @Test
    public void aRepeatedEventIsShownOnceAndAMissedBusEndsTheOrder() throws Exception {
        AppHost.backend();
        JsonObject booked = book("9876510007", "111", "105");
        long id = booked.get("id").getAsLong();
        database().insert(appOrder(booked));
        List<String> heard = listen("com.calnovo.customer.NOT_BOARDED");
        Intents.startPushNotificationService(RuntimeEnvironment.getApplication());
        PushNotificationService service = startedPushService();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        onStream(service, booked, "bus_near");
        assertEquals("Bus is close", notificationTitle());
        manager.cancelAll();
        onStream(service, booked, "bus_near");
        assertEquals(null, notificationTitle());
        onStream(service, booked, "new_order");
        assertEquals(null, notificationTitle());

        onStream(service, booked, "not_boarded");
        assertEquals(Order.Status.Elapsed, database().queryOrder(id).getOrderStatus());
        assertEquals("Bus missed", notificationTitle());
        assertEquals("[com.calnovo.customer.NOT_BOARDED]", heard.toString());
        // The handler starts the service again; with no active order left it drops the channel and stops.
        service.onStartCommand(nextStart(PushNotificationService.class), 0, 2);
        AppHost.settle();
        assertFalse(channels(service).contains("trip_" + booked.get("cab_trip_id").getAsString()));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // ---- helpers ----

    /** Signs a customer in and books tomorrow's first bus of route GGN-01 between two of its stops on the stand-in. */
    private static JsonObject book(String phone, String pickup, String drop) throws IOException {
        AppHost.signIn(phone, "Ravi Das", "ravi" + phone + "@example.com");
        JsonObject trip = call("GET", "stop_points/transports_v3?pickup_id=" + pickup + "&destination_id=" + drop, null)
                .getAsJsonObject().getAsJsonObject("trips").getAsJsonArray("tomorrow").get(0).getAsJsonObject();
        return call("POST", "orders", "{\"order\":{\"cab_trip_id\":\"" + trip.get("id").getAsString()
                + "\",\"start_location_attributes\":{\"stop_point_id\":\"" + pickup + "\"},"
                + "\"end_location_attributes\":{\"stop_point_id\":\"" + drop + "\"}}}").getAsJsonObject();
    }

    /** The order as the app reads it from the server. */
    private static Order appOrder(JsonObject booked) throws Exception {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(OrderManager.class)
                .getOrderById(booked.get("id").getAsLong());
    }

    private static DatabaseHelper database() {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(DatabaseHelper.class);
    }

    /**
     * Moves the stand-in's clock to the given epoch second; the app takes the server's time as its
     * launch does (load_properties' current_time).
     */
    private void travelTo(long epochSecond) throws IOException {
        long now = call("POST", "customers/load_properties", "{}").getAsJsonObject().get("current_time").getAsLong();
        AppHost.backend().advanceClock(epochSecond - now);
        shift += epochSecond - now;
        TimeUtils.setInitServerTime(epochSecond);
        TimeUtils.setInitSysTime(SystemClock.elapsedRealtime());
    }

    private static double balance() throws IOException {
        return call("GET", "customers/wallets", null).getAsJsonObject().getAsJsonArray("multi_currency_balances")
                .get(0).getAsJsonObject().get("balance").getAsDouble();
    }

    private static int passengers(JsonObject booked) throws IOException {
        return call("GET", "cab_trips/" + booked.get("cab_trip_id").getAsString() + "/passengers_v2", null)
                .getAsJsonObject().getAsJsonArray("customer_list").size();
    }

    private static JsonElement call(String method, String path, String json) throws IOException {
        return new JsonParser().parse(AppHost.call(method, path, new LoginPreferences().getSsoToken(), json));
    }

    private static Intent trackingIntent(Order order) {
        Intent intent = Intents.trackingScreenIntent(RuntimeEnvironment.getApplication());
        intent.putExtra(Intents.ORDER, order);
        return intent;
    }

    /** The last start the app asked for of this service. */
    private static Intent nextStart(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())));
        assertNotNull(type.getSimpleName() + " was not started", intent);
        return intent;
    }

    /** Creates and starts the service the app asked to start, as the system would. */
    private static Service startedService(Class<? extends Service> type) {
        return Robolectric.buildService(type, nextStart(type)).create().startCommand(0, 1).get();
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Runs the PushNotificationService the app asked to start, as the system would. */
    private static PushNotificationService startedPushService() {
        PushNotificationService service = (PushNotificationService) startedService(PushNotificationService.class);
        AppHost.settle();
        return service;
    }

    /** The PubNub callback of the service's stream, which PubNub calls with each message of a subscribed channel. */
    private static PubnubStreamService.PubnubCallbackDelegate pubnub(PushNotificationService service) throws Exception {
        StreamServiceImpl stream = RoboGuice.getInjector(service).getInstance(StreamServiceImpl.class);
        Field pubnub = StreamServiceImpl.class.getDeclaredField("pubnubStreamService");
        pubnub.setAccessible(true);
        return ((PubnubStreamService) pubnub.get(stream)).getCallbackDelegate();
    }

    private static java.util.Set<String> channels(PushNotificationService service) throws Exception {
        return pubnub(service).getChannelsName();
    }

    /** An event of the given type arrives on the order's trip channel, as PubNub delivers it to the stream service. */
    private static void onStream(PushNotificationService service, JsonObject booked, String type) throws Exception {
        String trip = booked.get("cab_trip_id").getAsString();
        pubnub(service).successCallback("trip_" + trip,
                new org.json.JSONObject().put("type", type).put("trip_id", trip).put("order_id", booked.get("id").getAsString())
                        .put("stop_point_id", booked.getAsJsonObject("start_location").get("stop_point_id").getAsString()));
        AppHost.settle();
    }

    private static List<String> listen(String... actions) {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        return heard;
    }

    private static String notificationTitle() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(0);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String notificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(0);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

}
