package com.calnovo.customer;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.calnovo.customer.activities.MonthlyEZPassesActivity;
import com.calnovo.customer.api.RegistrationResponse;
import com.calnovo.customer.services.InAppNotificationServiceNew;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications, banners and in-app messages. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    @Test
    public void notificationsArePagedReadAndDeleted() throws Exception {
        RegistrationResponse me = AppHost.signIn("9876531001", "Lata Joshi", "lata@example.com");
        for (int i = 0; i < 10; i++) {
            AppHost.book(me.getToken(), "109", "106");
        }
        assertEquals(11, unread(me));

        Activity notifications = AppHost.openMenuItem(AppHost.follow(AppHost.launch()), "Notifications");
        AppHost.settle();
        RecyclerView list = notifications.findViewById(R.id.notifications_rv);
        assertEquals(10, list.getAdapter().getItemCount());
        AppHost.book(me.getToken(), "109", "106"); // arrives while page 1 is open: page 2 starts with one already shown
        list.scrollBy(0, 100000);
        AppHost.settle();
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals(1, unread(me));
        assertTrue(AppHost.texts(notifications).toString(), AppHost.texts(notifications).contains("Booking confirmed"));
        list.scrollToPosition(10);
        AppHost.settle();
        list.findViewHolderForAdapterPosition(10).itemView.findViewById(R.id.ButtonLayout).performClick(); // the welcome's "Book a ride"
        String start = AppHost.nextStarted(3000).getComponent().getClassName();
        assertTrue(start, start.endsWith(".PickupDestinationSelectActivity") || start.endsWith(".TripScreenActivity"));

        notifications.findViewById(R.id.ll_delete_all).performClick();
        AppHost.settle();
        assertEquals(View.VISIBLE, notifications.findViewById(R.id.layout_noMessages).getVisibility());
        assertEquals("[]", AppHost.get(me.getToken(), "notifications/get_all_messages?page=1"));
    }

    @Test
    @Config(shadows = LoadingWebView.class)
    public void inAppMessageIsStoredByItsJobAndShownOnTheStartScreenBesideTheBanner() throws Exception {
        RegistrationResponse me = AppHost.signIn("9876531002", "Ravi Kumar", "ravi@example.com");
        Activity home = AppHost.follow(AppHost.launch()); // The start screen of a customer without orders
        JsonObject served = first(AppHost.get(me.getToken(), "customers/inapp_messages"));

        JobInfo job = ((JobScheduler) home.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertEquals(InAppNotificationServiceNew.class.getName(), job.getService().getClassName());
        InAppNotificationServiceNew service = Robolectric.buildService(InAppNotificationServiceNew.class).create().get();
        service.onStartJob(new JobParameters(null, null, 1, job.getExtras(), null, null, 0, false, false, false, null, null, null));
        assertTrue(AppHost.waitFor(() -> shadowOf(service).getIsJobFinished(), 5000));
        assertEquals(served.get("notification_trail_id").getAsString(),
                new PreferencesStorage().getLatestInAppNotification().getNotificationTrailId());

        ShadowDialog.getShownDialogs().stream().map(d -> AppHost.find(d.getWindow().getDecorView(), "Close"))
                .filter(Objects::nonNull).findFirst().orElseThrow(AssertionError::new).performClick();
        AppHost.settle();
        assertEquals("[]", AppHost.get(me.getToken(), "customers/inapp_messages"));

        WebView banner = home.findViewById(R.id.wv_banner);
        JsonObject shown = first(AppHost.get(me.getToken(), "customers/banner_messages"));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(shown.get("url").getAsString() + "&authorization=" + me.getToken(), shadowOf(banner).getLastLoadedUrl());
        assertEquals("read", shown.get("app_delivery_status").getAsString());
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(MonthlyEZPassesActivity.class.getName(), AppHost.nextStarted(3000).getComponent().getClassName());
    }

    /** Plays the WebView: each page the app asks for loads, and its end is told on the main looper. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    private static JsonObject first(String list) {
        return new JsonParser().parse(list).getAsJsonArray().get(0).getAsJsonObject();
    }

    private static int unread(RegistrationResponse me) throws Exception {
        return new JsonParser().parse(AppHost.get(me.getToken(), "notifications/unread_messages_count"))
                .getAsJsonObject().get("count").getAsInt();
    }
}
