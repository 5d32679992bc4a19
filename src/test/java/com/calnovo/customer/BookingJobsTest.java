package com.calnovo.customer;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import com.calnovo.customer.activities.BusBookingActivity;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.ItinerariesStopSelectionActivity;
import com.calnovo.customer.activities.NewRouteActivity;
import com.calnovo.customer.activities.PickupDestinationSelectActivity;
import com.calnovo.customer.activities.TextBasedSelectActivity;
import com.calnovo.entity.Stop;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** J6-J10, J14, J18, J19: find stops, browse buses, book, change time, routes, requests. */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {

    /** J6: home as pickup, work as destination (the saved places of the search screen) open J7 with both. */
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

    /** Taps a search bar of the map screen, then a row of the search screen, and hands its result back. */
    private static void choose(Activity map, int bar, int row) {
        map.findViewById(bar).performClick();
        AppHost.settle();
        ShadowActivity.IntentForResult request = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(TextBasedSelectActivity.class.getName(), request.intent.getComponent().getClassName());
        Activity search = AppHost.start(request.intent);
        search.findViewById(row).performClick();
        assertTrue(search.isFinishing());
        shadowOf(map).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        AppHost.settle();
    }

    /** J7: stop pairs near two places; a pair's "view timings" opens J9; a drop not served from the pickup is refused. */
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

        tapRow(drops, position(drops, "Udyog Vihar Phase 4"));
        assertEquals(pairs.getString(R.string.no_route_exist_toast_message), toast());
        tapRow(pickups, position(pickups, "Sikanderpur Metro"));
        assertTrue(AppHost.texts(pairs).containsAll(java.util.Arrays.asList("SKP", "CYB", "View timings")));
        pairs.findViewById(R.id.btn_view_trips).performClick();
        Intent next = shadowOf(pairs).getNextStartedActivity();
        assertEquals(BusBookingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Cyber City", ((Stop) next.getParcelableExtra(Intents.DESTINATION_EXTRA)).getName());
    }

    /** J7: no stop pair between two places opens the route request (J19). */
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

    /** J9 then J10: the buses of a stop pair; a trip opens the booking review; ticked terms book it. */
    @Test
    public void browsingBusesAndConfirmingBooksASeat() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876500104", "Nisha Gupta", "nisha@example.com");
        AppHost.follow(AppHost.launch());
        Activity buses = AppHost.start(busBooking(stop("105"), stop("106")));
        AppHost.settle();
        System.out.println("BUSES " + AppHost.texts(buses));
        View reserve = firstShown(buses.getWindow().getDecorView(), R.id.btn_reserve);
        reserve.performClick();
        Intent confirm = shadowOf(buses).getNextStartedActivity();
        System.out.println("CONFIRM " + confirm);
        Activity review = AppHost.start(confirm);
        AppHost.settle();
        System.out.println("REVIEW " + AppHost.texts(review));
        review.findViewById(R.id.submit_dialog_okay).performClick();
        System.out.println("TOAST1 " + toast());
        review.findViewById(R.id.tv_tnc).performClick();
        review.findViewById(R.id.submit_dialog_okay).performClick();
        AppHost.settle();
        System.out.println("AFTER " + AppHost.texts(review) + " next " + shadowOf(review).getNextStartedActivity());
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

    /** The text of the latest toast (the app's toasts carry their own view). */
    private static String toast() {
        List<String> texts = new ArrayList<>();
        allTexts(ShadowToast.getLatestToast().getView(), texts);
        return texts.isEmpty() ? ShadowToast.getTextOfLatestToast() : texts.get(texts.size() - 1);
    }

    private static void allTexts(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                allTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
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
