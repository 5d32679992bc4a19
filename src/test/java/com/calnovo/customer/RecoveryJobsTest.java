package com.calnovo.customer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.calnovo.api.ApiConstants;
import com.calnovo.customer.activities.ConnectionTimeoutActivity;
import com.calnovo.customer.activities.FaqsActivity;
import com.calnovo.customer.activities.NoInternetActivity;
import com.calnovo.customer.activities.PermissionActivity;
import com.calnovo.customer.activities.ServerDownActivity;
import com.calnovo.customer.activities.SplashActivity;
import com.calnovo.customer.activities.signuprevamp.SplashWithoutLoginActivity;
import com.calnovo.customer.api.RegistrationResponse;
import com.calnovo.customer.components.corporate_pass.PassViewerActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recover from offline, timeout, server down, missing permission; log out. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryJobsTest {

    /**
     * A phone starts each test's app in a new process; Robolectric keeps the default EventBus of
     * earlier tests, whose screens (never destroyed) would still take the LogoutEvent.
     */
    @Before
    public void newEventBus() throws ReflectiveOperationException {
        java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @Test
    public void offlinePhoneButtonOpensNoInternetAndRetryRestartsTheApp() {
        AppHost.backend();
        Activity splash = AppHost.follow(AppHost.launch());
        assertEquals(SplashActivity.class, splash.getClass());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        splash.findViewById(R.id.btnPhoneNo).performClick();

        Activity offline = AppHost.start(started());
        assertEquals(NoInternetActivity.class, offline.getClass());
        offline.findViewById(R.id.button_retry).performClick();
        assertRestart(started());
    }

    @Test
    public void serverDownAtLaunchOpensServerDownAndRetryRestartsTheApp() {
        AppHost.backend().setDown(true);
        try {
            Activity down = AppHost.follow(AppHost.launch());
            assertEquals(ServerDownActivity.class, down.getClass());
            down.findViewById(R.id.button_retry).performClick();
            assertRestart(started());
        } finally {
            AppHost.backend().setDown(false);
        }
    }

    /** A server that takes the request and never answers: the pass screen's blocking call times out after the app's 40 s. */
    @Test
    public void unansweredCallOpensConnectionTimeoutAndRetryRestartsTheApp() throws Exception {
        AppHost.backend();
        AppHost.signIn("+919876500063", "Tara Sen", "tara@example.com");
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            ApiConstants.API_URL = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PassViewerActivity.class));
            Intent timeout = AppHost.nextStarted(60_000);
            assertEquals(ConnectionTimeoutActivity.class.getName(), timeout.getComponent().getClassName());
            AppHost.start(timeout).findViewById(R.id.button_retry).performClick();
            assertRestart(started());
        }
    }

    @Test
    public void deniedLocationOpensPermissionScreenWhichClosesOnceGranted() throws Exception {
        AppHost.backend();
        AppHost.signIn("+919876500061", "Ila Roy", "ila@example.com");
        Activity start = AppHost.follow(AppHost.launch());
        start.onRequestPermissionsResult(1234, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent permission = started();
        assertEquals(PermissionActivity.class.getName(), permission.getComponent().getClassName());

        ActivityController<PermissionActivity> screen = Robolectric.buildActivity(PermissionActivity.class, permission).setup();
        screen.get().onBackPressed();
        assertFalse(screen.get().isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.pause().resume();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void faqHeaderLogoutSignsOutEverywhere() throws Exception {
        AppHost.backend();
        RegistrationResponse account = AppHost.signIn("+919876500062", "Dev Mehta", "dev@example.com");
        Activity faqs = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), FaqsActivity.class));
        AppHost.settle();
        faqs.findViewById(R.id.logout).performClick();
        AppHost.settle();

        assertSignedOutTo(SplashActivity.class);
        assertTrue(faqs.isFinishing());
        assertTrue(AppHost.waitFor(() -> profileStatus(account.getToken()) == 401, 3000));
    }

    private static void assertSignedOutTo(Class<?> screen) {
        Intent next = started();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertFalse(new LoginPreferences().isLoggedIn());
        assertTrue(new LoginPreferences().getSsoToken() == null || new LoginPreferences().getSsoToken().isEmpty());
    }

    private static void assertRestart(Intent intent) {
        assertEquals(SplashWithoutLoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    private static Intent started() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return next;
    }

    private static int profileStatus(String token) {
        Request request = new Request.Builder().url(AppHost.backend().url() + "customers/profile")
                .header("Authorization", token).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.code();
        } catch (IOException e) {
            return -1;
        }
    }
}
