package com.calnovo.customer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import com.calnovo.customer.activities.BusBookingActivity;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.ItinerariesStopSelectionActivity;
import com.calnovo.customer.activities.NewRouteActivity;
import com.calnovo.customer.activities.PickupDestinationSelectActivity;
import com.calnovo.customer.activities.TextBasedSelectActivity;
import com.calnovo.customer.activities.TrackingTripActivity;
import com.calnovo.customer.activities.TripScreenActivity;
import com.calnovo.entity.Stop;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Find stops, browse buses, book, change time, routes, requests. */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {

    /** Home as pickup, work as destination (the saved places of the search screen) open the stop pairs near both. */
    @Test
    public void choosingPickupAndDestinationOpensStopPairs() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876500101", "Ravi Kumar", "ravi@example.com");
        Activity map = AppHost.follow(AppHost.launch());
        cameraWithoutMap();
        assertEquals(PickupDestinationSelectActivity.class, map.getClass());
        View forward = map.findViewById(R.id.btn_forward);
        assertEquals(View.INVISIBLE, forward.getVisibility());

        choose(map, R.id.ll_pickup, R.id.home_selector);
        assertEquals("forward arrow waits for the destination", View.INVISIBLE, forward.getVisibility());
        choose(map, R.id.ll_drop, R.id.work_selector);
        assertEquals(View.VISIBLE, forward.getVisibility());

        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(ItinerariesStopSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("DLF Phase 1, Gurgaon", next.getStringExtra("origin_display_text"));
        assertEquals("Cyber City, Gurgaon", next.getStringExtra("destination_display_text"));
        assertEquals(28.4950, ((LatLng) next.getParcelableExtra("destination_lat_lng")).latitude, 1e-6);
    }

    /**
     * Google's map engine can't start here (no Play services), so the map screen never gets its map
     * and CameraUpdateFactory has no delegate; the camera moves the screen asks for are built by a
     * plain delegate and, with no map, dropped by the screen itself (safeUpdateCamera).
     */
    private static void cameraWithoutMap() {
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(BookingJobsTest.class.getClassLoader(),
                new Class<?>[]{ICameraUpdateFactoryDelegate.class}, (proxy, method, args) ->
                        method.getReturnType() == IObjectWrapper.class ? ObjectWrapper.wrap(method.getName()) : null));
    }

    /** Stands for an object of Google's map engine: each call answers with another such object, or a plain value. */
    private static Object inert(Class<?> type) {
        return Proxy.newProxyInstance(BookingJobsTest.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            return r == IObjectWrapper.class ? ObjectWrapper.wrap(method.getName()) : r.isInterface() ? inert(r)
                    : r == boolean.class ? Boolean.FALSE : r == int.class ? 0 : r == float.class ? 0f : r == double.class ? 0d
                    : r == long.class ? 0L : r == String.class ? method.getName() : null;
        });
    }

    /** Taps a search bar of the map screen, then a row of the search screen, and hands its result back. */
    private static void choose(Activity map, int bar, int row) {
        map.findViewById(bar).performClick();
        AppHost.settle();
        ShadowActivity.IntentForResult request = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(TextBasedSelectActivity.class.getName(), request.intent.getComponent().getClassName());
        Activity search = AppHost.start(request.intent);
        ((TextView) search.findViewById(R.id.et_search)).setText(row == R.id.home_selector ? "home" : "work");
        assertTrue("a typed saved place keeps its row", search.findViewById(row).isShown());
        search.findViewById(row).performClick();
        assertTrue(search.isFinishing());
        shadowOf(map).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        AppHost.settle();
    }

    /** Stop pairs near two places; a pair's "view timings" opens its bus list; a drop not served from the pickup is refused. */
    @Test
    public void stopPairsListNearbyStopsAndOpenTheBuses() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876500102", "Meera Iyer", "meera@example.com");
        AppHost.follow(AppHost.launch());
        Activity pairs = AppHost.start(pairSearch(new LatLng(28.4722, 77.0924), "DLF Phase 1", new LatLng(28.4950, 77.0890), "Cyber City"));
        AppHost.settle();
        RecyclerView pickups = pairs.findViewById(R.id.rv_pickup_stops_list);
        RecyclerView drops = pairs.findViewById(R.id.rv_drop_stops_list);
        assertTrue(AppHost.texts(pairs).toString(), AppHost.texts(pairs).contains("Sikanderpur Metro"));

        tapRow(pickups, position(pickups, "Sikanderpur Metro"));
        tapRow(drops, position(drops, "Udyog Vihar Phase 4"));
        assertEquals(pairs.getString(R.string.no_route_exist_toast_message), AppHost.toast());
        tapRow(pickups, position(pickups, "Sikanderpur Metro"));
        tapRow(drops, position(drops, "Cyber City"));
        assertTrue(AppHost.texts(pairs).containsAll(java.util.Arrays.asList("SKP", "CYB", "View timings")));
        pairs.findViewById(R.id.btn_view_trips).performClick();
        Intent next = shadowOf(pairs).getNextStartedActivity();
        assertEquals(BusBookingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Cyber City", ((Stop) next.getParcelableExtra(Intents.DESTINATION_EXTRA)).getName());
    }

    /** No stop pair between two places opens the route request. */
    @Test
    public void noStopPairOpensNewRouteRequest() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876500103", "Kabir Das", "kabir@example.com");
        AppHost.follow(AppHost.launch());
        Activity pairs = AppHost.start(pairSearch(new LatLng(28.6139, 77.2090), "Connaught Place", new LatLng(28.5355, 77.3910), "Noida"));
        AppHost.settle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewRouteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Connaught Place", next.getStringExtra("new_src_suggestion"));
        assertTrue(pairs.isFinishing());
    }

    /** The buses of a stop pair; a trip opens the booking review; terms untouched, it books a seat. */
    @Test
    public void browsingBusesAndConfirmingBooksASeat() throws Exception {
        AppHost.backend();
        String token = AppHost.signIn("9876500104", "Nisha Gupta", "nisha@example.com").getToken();
        AppHost.follow(AppHost.launch());
        Activity buses = AppHost.start(busBooking(stop("105"), stop("106")));
        AppHost.settle();
        assertTrue(AppHost.texts(buses).containsAll(java.util.Arrays.asList("Today", "Tomorrow", "Route GGN-01", "Reserve")));
        firstShown(buses.getWindow().getDecorView(), R.id.btn_reserve).performClick();
        // A phone hands the intent, and the bus in it, to the next screen through a Parcel.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        shadowOf(buses).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Activity review = AppHost.start(Intent.CREATOR.createFromParcel(parcel));
        AppHost.settle();
        assertTrue(AppHost.texts(review).toString(), AppHost.texts(review).containsAll(java.util.Arrays.asList("Route No : GGN-01", "Confirm booking")));

        CompoundButton tnc = review.findViewById(R.id.tv_tnc);
        StateListDrawable box = (StateListDrawable) tnc.getButtonDrawable();
        Object unticked = box.getStateDrawable(box.findStateDrawableIndex(new int[0]));
        assertTrue("the terms count as accepted and are drawn so", tnc.isSelected() && box.getCurrent() != unticked);
        tnc.performClick();
        assertTrue("a tap takes the acceptance back, and the tick", !tnc.isSelected() && box.getCurrent() == unticked);
        review.findViewById(R.id.submit_dialog_okay).performClick();
        assertEquals(review.getString(R.string.check_tnc), AppHost.toast());
        review.findViewById(R.id.tv_tnc).performClick();
        review.findViewById(R.id.submit_dialog_okay).performClick();
        AppHost.settle();
        assertEquals(TrackingTripActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
        JsonArray orders = new JsonParser().parse(AppHost.call("GET", "customers/orders", token, null)).getAsJsonArray();
        assertEquals(1, orders.size());
        double fare = orders.get(0).getAsJsonObject().get("amount_charged").getAsDouble();
        JsonObject wallet = new JsonParser().parse(AppHost.call("GET", "customers/wallets", token, null)).getAsJsonObject();
        assertEquals(2000 - fare, wallet.getAsJsonArray("multi_currency_balances").get(0).getAsJsonObject().get("balance").getAsDouble(), 0.01);
    }

    /** Without a destination the bus list isn't asked for; choosing one lists the stops reached from the pickup. */
    @Test
    public void busListWithoutDestinationAsksToTryAgain() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876500116", "Isha Sen", "isha@example.com");
        Activity buses = AppHost.start(busBooking(stop("105"), null));
        assertEquals(buses.getString(R.string.error_try_again), AppHost.toast());
        buses.findViewById(R.id.rl_drop_select).performClick();
        Activity drops = AppHost.start(shadowOf(buses).getNextStartedActivityForResult().intent);
        AppHost.settle();
        assertTrue(AppHost.texts(drops).toString(), AppHost.texts(drops).contains("Cyber City"));
    }

    /**
     * From the bus list to the booking review: a full bus offers its wait-list (RAC) with the wait time; confirmed, the
     * stand-in holds the order as RAC 1.
     */
    @Test
    public void fullBusOffersTheWaitList() throws Exception {
        AppHost.backend();
        String token = AppHost.signIn("9876500113", "Farah Ali", "farah@example.com").getToken();
        for (int seat = 0; seat < 12; seat++) {
            book(token, "101", "103", "tomorrow", 0);
        }
        JsonObject full = new JsonParser().parse(AppHost.call("GET", "stop_points/transports_v3?pickup_id=101&destination_id=103", token, null))
                .getAsJsonObject().getAsJsonObject("trips").getAsJsonArray("tomorrow").get(0).getAsJsonObject();
        AppHost.follow(AppHost.launch());
        Activity buses = AppHost.start(busBooking(stop("101"), stop("103")));
        AppHost.settle();
        ((TabLayout) buses.findViewById(R.id.tab_layout_day_mode)).getTabAt(1).select();
        shadowOf(getMainLooper()).idle();
        assertTrue(AppHost.texts(buses).toString(), AppHost.texts(buses).contains("RAC 1"));
        firstShown(buses.getWindow().getDecorView(), R.id.btn_rac_reserve).performClick();
        AppHost.settle();
        assertTrue(buses.findViewById(R.id.rac_rl).isShown());
        buses.findViewById(R.id.select_wait_time).performClick();
        String wait = java.time.LocalTime.ofSecondOfDay(full.get("departure_time").getAsLong() - 15 * 60)
                .format(java.time.format.DateTimeFormatter.ofPattern("hh:mm a", java.util.Locale.US));
        assertTrue(((TextView) buses.findViewById(R.id.select_time)).getText().toString().endsWith(wait));

        buses.findViewById(R.id.confirm_wait_time).performClick();
        Activity review = AppHost.start(shadowOf(buses).getNextStartedActivity());
        AppHost.settle();
        review.findViewById(R.id.submit_dialog_okay).performClick();
        AppHost.settle();
        JsonObject rac = new JsonParser().parse(AppHost.call("GET", "customers/orders", token, null)).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("pending", rac.get("status").getAsString());
        assertEquals(1, rac.get("rac_count").getAsInt());
    }

    /** With the welcome credits run out the wallet is short of the fare: the recharge prompt, then AddMoneyActivity for the fare. */
    @Test
    public void confirmingOnAShortBalanceAsksForRecharge() throws Exception {
        AppHost.backend();
        String token = AppHost.signIn("9876500114", "Gita Bose", "gita@example.com").getToken();
        long month = 31 * 24 * 3600L;
        AppHost.backend().advanceClock(month);
        try {
            AppHost.follow(AppHost.launch());
            Activity buses = AppHost.start(busBooking(stop("105"), stop("106")));
            AppHost.settle();
            firstShown(buses.getWindow().getDecorView(), R.id.btn_reserve).performClick();
            Activity review = AppHost.start(shadowOf(buses).getNextStartedActivity());
            AppHost.settle();
            review.findViewById(R.id.submit_dialog_okay).performClick();
            AppHost.settle();
            Intent popup = shadowOf(review).getNextStartedActivityForResult().intent;
            assertEquals("recharge_wallet", popup.getStringExtra("open_class"));
            double fare = new JsonParser().parse(AppHost.call("GET", "stop_points/transports_v3?pickup_id=105&destination_id=106", token, null))
                    .getAsJsonObject().getAsJsonObject("trips").getAsJsonArray("tomorrow").get(0).getAsJsonObject().get("price").getAsDouble();
            assertEquals(review.getString(R.string.min_balance_alert_title).toUpperCase(), popup.getStringExtra("title"));
            assertTrue(popup.getStringExtra("mess"), popup.getStringExtra("mess").contains("₹" + Math.round(fare)));
            shadowOf(review).receiveResult(popup, Activity.RESULT_OK, null);
            Intent recharge = shadowOf(review).getNextStartedActivity();
            assertEquals(com.calnovo.customer.payments.AddMoneyActivity.class.getName(), recharge.getComponent().getClassName());
            assertEquals(Math.round(fare), recharge.getDoubleExtra("item_price", 0), 0.001);
            assertEquals(0, new JsonParser().parse(AppHost.call("GET", "customers/orders", token, null)).getAsJsonArray().size());
        } finally {
            AppHost.backend().advanceClock(-month);
        }
    }

    /** A new route from two places picked among the suggestions; the stand-in keeps it. */
    @Test
    public void requestingANewRouteKeepsItOnTheServer() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876500106", "Irfan Khan", "irfan@example.com");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intents.openNewRouteActivity(host, false);
        Activity request = AppHost.start(shadowOf(host).getNextStartedActivity());
        AppHost.settle();
        request.findViewById(R.id.btn_request).performClick();
        assertEquals(request.getString(R.string.input_pickup_name), AppHost.toast());

        pick(request.findViewById(R.id.actv_pickup), "Medanta");
        request.findViewById(R.id.btn_request).performClick();
        assertEquals(request.getString(R.string.input_destination_name), AppHost.toast());
        pick(request.findViewById(R.id.actv_destination), "Ambience");
        request.findViewById(R.id.btn_request).performClick();
        AppHost.settle();
        Intent popup = shadowOf(request).getNextStartedActivity();
        assertEquals(request.getString(R.string.new_route_success), popup.getStringExtra("mess"));
        String kept = AppHost.backend().routeRequests().get(AppHost.backend().routeRequests().size() - 1);
        assertTrue(kept, kept.contains("Medanta") && kept.contains("Ambience") && kept.contains("request_route"));
    }

    /**
     * Types into a place field and takes its first suggestion, as a finger on the drop-down does.
     * Android filters on a worker thread; Robolectric's Filter runs on the calling thread, so the
     * suggestions are fetched from one (the adapter waits for them, which it may not on the UI thread).
     */
    private static void pick(View field, String text) throws InterruptedException {
        android.widget.AutoCompleteTextView place = (android.widget.AutoCompleteTextView) field;
        place.setText(text);
        android.widget.Filter filter = ((android.widget.Filterable) place.getAdapter()).getFilter();
        Thread worker = new Thread(() -> filter.filter(text));
        worker.start();
        worker.join();
        shadowOf(getMainLooper()).idle();
        assertTrue(place.getAdapter().getCount() > 0);
        place.getOnItemClickListener().onItemClick(null, place, 0, 0);
        AppHost.settle();
    }

    /** A new timing for a stop pair goes to demand_trip and is thanked for. */
    @Test
    public void requestingABusTimeKeepsItOnTheServer() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876500107", "Pooja Nair", "pooja@example.com");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intents.openBusTimeRequestActivity(host, stop("103"), stop("107"));
        Activity request = AppHost.start(shadowOf(host).getNextStartedActivity());
        int before = AppHost.backend().routeRequests().size();
        request.findViewById(R.id.submit_new_bus_request).performClick();
        AppHost.settle();
        assertEquals(request.getString(R.string.request_timing_success), AppHost.toast());
        assertEquals(before + 1, AppHost.backend().routeRequests().size());
    }

    /** The routes of the city in their tabs; short search text doesn't filter; a route shows its stops. */
    @Test
    public void browsingRoutesShowsTheirStops() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876500108", "Sara Thomas", "sara@example.com");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intents.openRoutesActivity(host, false, false);
        Activity routes = AppHost.start(shadowOf(host).getNextStartedActivity());
        AppHost.settle();
        assertTrue(AppHost.texts(routes).containsAll(java.util.Arrays.asList("Active routes", "Vote to unlock", "GGN-01")));
        android.widget.EditText search = routes.findViewById(R.id.search_address);
        search.setText("Go");
        shadowOf(getMainLooper()).idle();
        assertTrue("under 3 characters nothing is filtered", AppHost.texts(routes).contains("GGN-01"));
        search.setText("Golf");
        shadowOf(getMainLooper()).idle();
        assertFalse(AppHost.texts(routes).contains("GGN-01"));
        assertTrue(AppHost.texts(routes).contains("GGN-03"));
        RecyclerView list = (RecyclerView) firstShown(routes.getWindow().getDecorView(), R.id.itinerary_expandable_list);
        tapRow(list, 0);
        Activity route = AppHost.start(shadowOf(routes).getNextStartedActivity());
        AppHost.settle();
        assertTrue(AppHost.texts(route).containsAll(java.util.Arrays.asList("GGN-03", "HUDA City Centre Metro", "IFFCO Chowk")));
    }

    /** A route of the vote-to-unlock tab takes a vote for two of its stops; the stand-in counts it against the votes needed. */
    @Test
    public void votingForALockedRouteIsCounted() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876500115", "Hari Prasad", "hari@example.com");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intents.openRoutesActivity(host, false, false);
        // A phone draws the screen before the route list comes back; the stand-in answers at once,
        // so the app's network calls wait until the screen is shown.
        java.util.concurrent.CountDownLatch shown = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.ExecutorService network = java.util.concurrent.Executors.newCachedThreadPool();
        rx.plugins.RxJavaHooks.setOnIOScheduler(io -> rx.schedulers.Schedulers.from(call -> network.execute(() -> {
            try {
                shown.await(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            call.run();
        })));
        Activity routes = AppHost.start(shadowOf(host).getNextStartedActivity());
        shown.countDown();
        rx.plugins.RxJavaHooks.setOnIOScheduler(null);
        AppHost.settle();
        ((TabLayout) routes.findViewById(R.id.tab_layout_routes)).getTabAt(1).select();
        shadowOf(getMainLooper()).idle();
        ViewGroup pages = routes.findViewById(R.id.view_pager_subscription);
        RecyclerView locked = (RecyclerView) firstShown(pages.getChildAt(1), R.id.itinerary_expandable_list);
        assertEquals(1, locked.getAdapter().getItemCount());
        tapRow(locked, position(locked, "GGN-05"));
        ItinerariesStopSelectionActivity route = (ItinerariesStopSelectionActivity) AppHost.start(shadowOf(routes).getNextStartedActivity());
        AppHost.settle();
        // The stops are marked on the map as they are picked: the map engine's part is played by a map that draws nothing.
        cameraWithoutMap();
        BitmapDescriptorFactory.zza((com.google.android.gms.internal.maps.zze) inert(com.google.android.gms.internal.maps.zze.class));
        route.onMapReady(new GoogleMap((IGoogleMapDelegate) inert(IGoogleMapDelegate.class)));
        shadowOf(getMainLooper()).idle();
        RecyclerView stops = route.findViewById(R.id.rv_stops_list);
        tapRow(stops, position(stops, "Sector 56 Rapid Metro"));
        tapRow(stops, position(stops, "Badshahpur Chowk"));
        TextView vote = route.findViewById(R.id.btn_view_trips);
        assertEquals(route.getString(R.string.itineraries_vote_to_unlock_btn_text), vote.getText().toString());
        int before = AppHost.backend().routeRequests().size();
        vote.performClick();
        AppHost.settle();
        List<String> kept = AppHost.backend().routeRequests();
        assertEquals(before + 1, kept.size());
        assertTrue(kept.get(before), kept.get(before).contains("\"pickup_id\":\"112\"") && kept.get(before).contains("\"destination_id\":\"113\""));
        assertTrue(route.findViewById(R.id.ll_vote_to_unlock_container).isShown());
        assertEquals("24", ((TextView) route.findViewById(R.id.tv_vote_count)).getText().toString());
    }

    /** A user with a past booking sees it under quick book; "Book next trip" opens the booking review. */
    @Test
    public void quickBookingARecentTripOpensTheReview() throws Exception {
        AppHost.backend();
        String token = AppHost.signIn("9876500109", "Dev Malhotra", "dev@example.com").getToken();
        book(token, "105", "106", "tomorrow", 0);
        new PreferencesStorage().setHasOrders(true);
        Activity quick = AppHost.follow(AppHost.launch());
        assertEquals(TripScreenActivity.class, quick.getClass());
        AppHost.settle();
        View bookNow = firstShown(quick.getWindow().getDecorView(), R.id.tv_left_cta);
        assertEquals(quick.getString(R.string.book_next_trip), ((TextView) bookNow).getText().toString());
        bookNow.performClick();
        Intent review = shadowOf(quick).getNextStartedActivity();
        assertEquals(TrackingTripActivity.class.getName(), review.getComponent().getClassName());
    }

    /** With no recent trips the quick-book screen gives way to the map screen. */
    @Test
    public void quickBookWithoutRecentTripsOpensTheMapScreen() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876500110", "Leela Menon", "leela@example.com");
        new PreferencesStorage().setHasOrders(true);
        Activity start = AppHost.follow(AppHost.launch());
        assertEquals(PickupDestinationSelectActivity.class, start.getClass());
        assertFalse(new PreferencesStorage().hasOrders());
    }

    /** A booking moves to another bus of its day; the stand-in holds the same order on the new trip. */
    @Test
    public void changingTheTimeMovesTheBooking() throws Exception {
        AppHost.backend();
        String token = AppHost.signIn("9876500111", "Arjun Rao", "arjun@example.com").getToken();
        // 10:00 in the city: tomorrow's first buses leave within a day, the booking window (customer_api_allow_max_time).
        long shift = cityClockTo(LocalTime.of(10, 0));
        try {
            long order = book(token, "105", "106", "tomorrow", 0);
            JsonObject before = new JsonParser().parse(AppHost.call("GET", "orders/" + order, token, null)).getAsJsonObject();
            AppHost.follow(AppHost.launch());
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            Intents.openBusBookingActivity(host, stop("105"), stop("106"), order, false);
            Activity change = AppHost.start(shadowOf(host).getNextStartedActivity());
            AppHost.settle();
            ((TabLayout) change.findViewById(R.id.tab_layout_day_mode)).getTabAt(1).select();
            shadowOf(getMainLooper()).idle();
            firstShown(change.getWindow().getDecorView(), R.id.btn_reserve).performClick();
            Activity review = AppHost.start(shadowOf(change).getNextStartedActivity());
            AppHost.settle();
            review.findViewById(R.id.submit_dialog_okay).performClick();
            AppHost.settle();
            JsonArray orders = new JsonParser().parse(AppHost.call("GET", "customers/orders", token, null)).getAsJsonArray();
            assertEquals(1, orders.size());
            JsonObject moved = orders.get(0).getAsJsonObject();
            assertEquals(order, moved.get("id").getAsLong());
            assertEquals("accepted", moved.get("status").getAsString());
            assertTrue(moved.get("requested_pickup_time").getAsLong() > before.get("requested_pickup_time").getAsLong());
            assertEquals("the seed's change fee on top", before.get("amount_charged").getAsDouble() + 10, moved.get("amount_charged").getAsDouble(), 0.01);
            JsonObject wallet = new JsonParser().parse(AppHost.call("GET", "customers/wallets", token, null)).getAsJsonObject();
            assertEquals(2000 - moved.get("amount_charged").getAsDouble(),
                    wallet.getAsJsonArray("multi_currency_balances").get(0).getAsJsonObject().get("balance").getAsDouble(), 0.01);
        } finally {
            AppHost.backend().advanceClock(-shift);
        }
    }

    /** A booking on the day's last bus has no other time to change to. */
    @Test
    public void changingTheTimeOfTheLastBusIsRefused() throws Exception {
        AppHost.backend();
        String token = AppHost.signIn("9876500112", "Tara Sen", "tara@example.com").getToken();
        // 21:00 in the city: only the 22:00 bus from Cyber City is still to leave today.
        long shift = cityClockTo(LocalTime.of(21, 0));
        try {
            long order = book(token, "106", "105", "today", -1);
            AppHost.follow(AppHost.launch());
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            Intents.openBusBookingActivity(host, stop("106"), stop("105"), order, false);
            Activity change = AppHost.start(shadowOf(host).getNextStartedActivity());
            AppHost.settle();
            assertEquals(change.getString(R.string.no_trips_for_shuffle), AppHost.toast());
            assertTrue(change.isFinishing());
        } finally {
            AppHost.backend().advanceClock(-shift);
        }
    }

    /** Moves the stand-in's clock on to the next time the city's clocks show this time; returns the seconds moved. */
    private static long cityClockTo(LocalTime time) {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Asia/Kolkata"));
        ZonedDateTime then = now.with(time);
        long shift = Duration.between(now, then.isAfter(now) ? then : then.plusDays(1)).getSeconds();
        AppHost.backend().advanceClock(shift);
        return shift;
    }

    /** Books a seat on the stand-in as the app's POST orders does: the trip at this index of the day's list (-1: the last). */
    private static long book(String token, String pickup, String drop, String day, int index) throws Exception {
        JsonObject schedule = new JsonParser().parse(AppHost.call("GET", "stop_points/transports_v3?pickup_id=" + pickup
                + "&destination_id=" + drop, token, null)).getAsJsonObject();
        JsonArray trips = schedule.getAsJsonObject("trips").getAsJsonArray(day);
        String trip = trips.get(index < 0 ? trips.size() + index : index).getAsJsonObject().get("id").getAsString();
        String order = AppHost.call("POST", "orders", token, "{\"order\":{\"cab_trip_id\":\"" + trip + "\",\"start_location\":{\"stop_point_id\":\""
                + pickup + "\"},\"end_location\":{\"stop_point_id\":\"" + drop + "\"}}}");
        return new JsonParser().parse(order).getAsJsonObject().get("id").getAsLong();
    }

    private static Intent busBooking(Stop pickup, Stop destination) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intents.openBusBookingActivity(host, pickup, destination, null, false, false, "test");
        return shadowOf(host).getNextStartedActivity();
    }

    /** A stop as the stand-in serves it. */
    private static Stop stop(String id) throws Exception {
        okhttp3.Request request = new okhttp3.Request.Builder().url(AppHost.backend().url() + "stop_points/pickups").build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            for (Stop s : new com.google.gson.Gson().fromJson(response.body().string(), Stop[].class)) {
                if (s.getId().equals(id)) {
                    return s;
                }
            }
        }
        throw new AssertionError("no stop " + id);
    }

    private static View firstShown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = firstShown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Intent pairSearch(LatLng from, String fromText, LatLng to, String toText) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intents.openItinerariesStopSelectionActivity(host, from, fromText, to, toText);
        return shadowOf(host).getNextStartedActivity();
    }

    /** The adapter position of the row showing this text. */
    private static int position(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (AppHost.textsOf(row(list, i)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger's tap on a row of a RecyclerView. */
    private static void tapRow(RecyclerView list, int position) {
        View row = row(list, position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }
}
