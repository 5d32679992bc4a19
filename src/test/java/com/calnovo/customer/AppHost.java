package com.calnovo.customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnovo.api.ApiConstants;
import com.calnovo.customer.api.RegistrationResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;
import com.calnovo.customer.analytics.trends.TrendsManager;
import com.calnovo.customer.navigation.RouteGoogleUrlGeneratorImpl;
import com.calnovo.customer.places.PlacesGoogleUrlGeneratorImpl;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.backend.BackendServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as a phone would play it: starts the backend stand-in on 127.0.0.1, points the
 * app's server settings at it, launches activities and lets the app settle.
 */
public final class AppHost {

    private static BackendServer backend;

    /** A complete commute profile: home, work (stops of the seed) and the times, in seconds of the day. */
    private static final String COMMUTE = "\"home_location\":\"DLF Phase 1, Gurgaon\",\"home_latitude\":\"28.4722\","
            + "\"home_longitude\":\"77.0924\",\"work_location\":\"Cyber City, Gurgaon\",\"work_latitude\":\"28.4950\","
            + "\"work_longitude\":\"77.0890\",\"reach_work_by\":\"32400\",\"leave_work_by\":\"64800\"";

    private AppHost() {
    }

    /**
     * Starts the backend stand-in once (port from -Dbackend.port, else a free one) and writes its
     * address into the app's server settings. Call it after the app's onCreate, before its first call.
     */
    public static BackendServer backend() {
        newProcess();
        if (backend == null) {
            backend = BackendServer.start(Integer.getInteger("backend.port", 0));
        }
        String url = backend.url();
        ApiConstants.API_URL = url;
        ApiConstants.API_WEB_URL = url;
        TrendsManager.TREND_API_URL = url;
        RouteGoogleUrlGeneratorImpl.GOOGLE_MAPS_API_URL = url;
        PlacesGoogleUrlGeneratorImpl.GOOGLE_MAPS_API_URL = url;
        return backend;
    }

    /**
     * A phone runs each start in a new process; Robolectric keeps the static fields of library
     * classes from one test to the next, so the Picasso singleton that CalnovoApp.onCreate sets is
     * cleared before the next application is created, and so are JobIntentService's work
     * enqueuers, which hold the JobScheduler of the application that first enqueued, and
     * FileProvider's roots, which hold the first test's files folder. A test class
     * whose screens make Picasso again after the last backend() call also calls it after each test.
     */
    static void newProcess() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
            ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs a customer with a complete profile up (or in) on the backend stand-in as the app's
     * sign-up screens do: OTP, its check, then sessions/connect; the answer is stored with the app's
     * own LoginPreferences, the profile also in PreferencesStorage (as SignCustomerTaskNew does).
     */
    public static RegistrationResponse signIn(String phone, String name, String email) throws IOException {
        post("send_otp_sms", "{\"phone\":\"" + phone + "\"}");
        JsonObject verified = new JsonParser().parse(post("verify_otp",
                "{\"phone\":\"" + phone + "\",\"otp\":\"" + backend().otpFor(phone) + "\"}")).getAsJsonObject();
        String answer = post("sessions/connect", "{\"phone\":\"" + phone + "\",\"otp_verification_token\":\""
                + verified.get("otp_token").getAsString() + "\",\"name\":\"" + name + "\",\"email\":\"" + email
                + "\",\"gender\":\"female\",\"app_version\":145," + COMMUTE + "}");
        RegistrationResponse response = new Gson().fromJson(answer, RegistrationResponse.class);
        LoginPreferences login = new LoginPreferences();
        login.setAccount(response);
        new PreferencesStorage().setProfile(login.getProfile());
        return response;
    }

    private static String post(String path, String json) throws IOException {
        Request request = new Request.Builder().url(backend().url() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** Launches the manifest's launcher activity with a plain launch intent. */
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper while the app's network calls come back (about two seconds). */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Settles, then starts each activity the app asks for, until one stays. */
    public static Activity follow(Activity activity) {
        for (int i = 0; i < 10; i++) {
            settle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                return activity;
            }
            System.out.println("-> " + next.getComponent().getShortClassName());
            activity = start(next);
        }
        return activity;
    }

    /** The texts of the shown TextViews (buttons and fields too), in screen order. */
    public static List<String> texts(Activity activity) {
        return textsOf(activity.getWindow().getDecorView());
    }

    /** The texts of the shown TextViews in one view and its children, in screen order. */
    public static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePicture(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // views draw their animations at the window's drawing time, which only a real frame sets: draw at now
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", android.os.SystemClock.uptimeMillis());
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The text of the latest toast, also of one shown on its own view (the app's toasts are). */
    public static String toast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() == null) {
            return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        }
        List<String> texts = new ArrayList<>();
        collectAll(toast.getView(), texts);
        return String.join(" ", texts);
    }

    private static void collectAll(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectAll(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Books a seat, as the booking screens do, on tomorrow's first bus between two stops of the
     * seed for the customer with this token; returns the order as the server answered it.
     */
    public static JsonObject book(String token, String pickupId, String dropId) throws IOException {
        String trips = get(token, "stop_points/transports_v3?pickup_id=" + pickupId + "&destination_id=" + dropId);
        String tripId = new JsonParser().parse(trips).getAsJsonObject().getAsJsonObject("trips")
                .getAsJsonArray("tomorrow").get(0).getAsJsonObject().get("id").getAsString();
        String order = "{\"order\":{\"cab_trip_id\":\"" + tripId + "\",\"start_location_attributes\":{\"stop_point_id\":\""
                + pickupId + "\"},\"end_location_attributes\":{\"stop_point_id\":\"" + dropId + "\"}}}";
        return new JsonParser().parse(post(token, "orders", order)).getAsJsonObject();
    }

    /** Opens the hamburger menu on a screen, taps the item with this title and starts the screen it asks for. */
    public static Activity openMenuItem(Activity screen, String title) {
        ((View) screen.findViewById(R.id.menu_btn).getParent()).performClick();
        View row = find(screen.getWindow().getDecorView(), title);
        if (row == null) {
            throw new AssertionError("no menu item " + title + " in " + texts(screen));
        }
        ((View) row.getParent()).performClick();
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The first shown TextView with this text. */
    public static TextView find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The server's answer to a GET with this customer's token. */
    public static String get(String token, String path) throws IOException {
        return call("GET", path, token, null);
    }

    /** The server's answer to a POST of this JSON with this customer's token. */
    public static String post(String token, String path, String json) throws IOException {
        return call("POST", path, token, json);
    }

    /** The server's answer to a request of this method (with this JSON, if any) and this customer's token. */
    public static String call(String method, String path, String token, String json) throws IOException {
        Request request = new Request.Builder().url(backend().url() + path).header("Authorization", token)
                .method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** The text of a TextView of the screen, null where it has none. */
    public static String text(Activity a, int id) {
        TextView view = a.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The next activity the app starts, waited for as the app runs. */
    public static Intent nextStarted(long ms) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, ms);
        org.junit.Assert.assertNotNull("no activity started", next[0]);
        return next[0];
    }

    /**
     * Runs the main looper in steps of 50 ms of app time, as real time passes for the network,
     * until the condition holds or the time is up. Screens that play a view animation without end
     * (ProfileVerificationActivity's intro arrow) need the frames paced: see pacedFrames().
     */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    /**
     * Draws frames only as the app's clock moves on, as a display does. By default Robolectric
     * runs the next frame as soon as one is asked for, so an animation that restarts itself when
     * it ends never lets the looper go idle.
     */
    public static void pacedFrames() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }
}
