package com.calnovo.customer;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.calnovo.customer.activities.SplashActivity;
import com.calnovo.customer.activities.signuprevamp.ProfileVerificationActivity;
import com.calnovo.customer.api.RegistrationResponse;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Complete the profile (home, work, times) on ProfileVerificationActivity; its logout on a
 * 401. The intro's arrow pulses without end, so frames are paced by the app's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Test
    public void newCustomerSetsHomeWorkAndTimesAndReachesTheStartScreen() throws Exception {
        AppHost.backend();
        signUpWithoutCommute("9876500031", "Sara Khan", "sara@example.com");
        Activity pv = launchToProfileScreen();
        passIntro(pv);

        pickPlace(pv, "Sikander", 0);
        pv.findViewById(R.id.sv_next_fab).performClick();
        assertTrue(AppHost.waitFor(() -> "Where is your Work located?".equals(AppHost.text(pv, R.id.gl_textView)), 3000));
        pickPlace(pv, "Cyber", 0);
        pv.findViewById(R.id.sv_next_fab).performClick();
        assertTrue(AppHost.waitFor(() -> pv.findViewById(R.id.finish) != null, 3000));
        idleApp(4100);
        pv.findViewById(R.id.finish).performClick();

        Intent start = AppHost.nextStarted(6000);
        assertTrue(start.getComponent().getClassName(), start.getComponent().getClassName().endsWith("PickupDestinationSelectActivity")
                || start.getComponent().getClassName().endsWith("TripScreenActivity"));
        assertEquals(pv.getString(R.string.profile_update), AppHost.toast());
        com.calnovo.entity.Profile saved = new LoginPreferences().getProfile();
        assertTrue(saved.getHomeLocation(), saved.getHomeLocation().contains("Sikanderpur"));
        assertTrue(saved.getWorkLocation(), saved.getWorkLocation().contains("Cyber City"));
        // the sliders' chosen quarter-hours, in seconds of the day: reach work before leaving it
        assertTrue(Long.parseLong(saved.getTimeToReachWork()) % 900 == 0);
        assertTrue(Long.parseLong(saved.getTimeToReachWork()) < Long.parseLong(saved.getTimeToLeaveWork()));
    }

    @Test
    public void emptyHomeAddressShowsTheFragmentsError() throws Exception {
        AppHost.backend();
        signUpWithoutCommute("9876500032", "Omar Ali", "omar@example.com");
        Activity pv = launchToProfileScreen();
        passIntro(pv);
        idleApp(900);
        pv.findViewById(R.id.sv_next_fab).performClick();
        assertEquals("Please enter your Home location", AppHost.text(pv, R.id.gl_error_message));
    }

    @Test
    public void unknownTokenOnUpdateLogsOut() throws Exception {
        AppHost.backend();
        RegistrationResponse account = AppHost.signIn("9876500033", "Neha Jain", "neha@example.com");
        forgetSession(account.getToken());
        AppHost.pacedFrames();
        Activity pv = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ProfileVerificationActivity.class)
                .putExtra("user_profile", new LoginPreferences().getProfile()));
        passIntro(pv);
        idleApp(900);
        pv.findViewById(R.id.sv_next_fab).performClick(); // home kept
        idleApp(1500);
        pv.findViewById(R.id.sv_next_fab).performClick(); // work kept
        idleApp(4800);
        pv.findViewById(R.id.finish).performClick();

        Intent next = AppHost.nextStarted(6000);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(new LoginPreferences().isLoggedIn());
        assertTrue(pv.isFinishing());
    }

    /** Launches the app for the signed-in customer and follows it to the profile screen. */
    private static Activity launchToProfileScreen() {
        Activity a = AppHost.launch();
        for (int i = 0; i < 6; i++) {
            AppHost.settle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull("stopped at " + a.getClass().getSimpleName(), next);
            if (next.getComponent().getClassName().equals(ProfileVerificationActivity.class.getName())) {
                AppHost.pacedFrames();
                return AppHost.start(next);
            }
            a = AppHost.start(next);
        }
        throw new AssertionError("no profile screen");
    }

    /** Waits until the intro's text and arrow have slid in and the screen takes a tap, then taps it. */
    private static void passIntro(Activity pv) {
        for (int t = 0; t < 8000 && !pv.findViewById(R.id.whi_cl).hasOnClickListeners(); t += 50) {
            idleApp(50);
        }
        pv.findViewById(R.id.whi_cl).performClick();
        assertTrue(AppHost.waitFor(() -> pv.findViewById(R.id.gl_et) != null, 3000));
    }

    /** Types into the location field and taps the suggestion at the position. */
    private static void pickPlace(Activity pv, String typed, int position) {
        idleApp(900);
        AppHost.waitFor(() -> false, 500); // the field's first (empty) text passes its 300 ms debounce
        ((EditText) pv.findViewById(R.id.gl_et)).setText(typed);
        RecyclerView list = pv.findViewById(R.id.popup_list);
        assertTrue(AppHost.waitFor(() -> list.isShown() && list.getChildCount() > position, 3000));
        list.getChildAt(position).findViewById(R.id.item_location_cl).performClick();
        AppHost.waitFor(() -> false, 500);
    }

    private static void idleApp(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** A new customer who gave phone, name and e-mail but no commute yet, stored as the app stores it. */
    private static void signUpWithoutCommute(String phone, String name, String email) throws IOException {
        post("send_otp_sms", "{\"phone\":\"+91" + phone + "\"}", null);
        String token = new JsonParser().parse(post("verify_otp", "{\"phone\":\"+91" + phone + "\",\"otp\":\""
                + AppHost.backend().otpFor("+91" + phone) + "\"}", null)).getAsJsonObject().get("otp_token").getAsString();
        String answer = post("sessions/connect", "{\"phone\":\"+91" + phone + "\",\"otp_verification_token\":\"" + token
                + "\",\"name\":\"" + name + "\",\"email\":\"" + email + "\",\"gender\":\"male\",\"app_version\":145}", null);
        new LoginPreferences().setAccount(new Gson().fromJson(answer, RegistrationResponse.class));
    }

    /** The server forgets the session (signed out elsewhere); the app still holds its token. */
    private static void forgetSession(String token) throws IOException {
        Request request = new Request.Builder().url(AppHost.backend().url() + "sessions/customers").delete()
                .header("Authorization", token).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, response.code());
        }
    }

    private static String post(String path, String json, String token) throws IOException {
        Request request = new Request.Builder().url(AppHost.backend().url() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }
}
