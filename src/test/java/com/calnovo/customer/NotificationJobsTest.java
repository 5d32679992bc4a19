package com.calnovo.customer;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calnovo.customer.api.RegistrationResponse;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J31: notifications, banners and in-app messages. */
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
        list.scrollBy(0, 100000);
        AppHost.settle();
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals(0, unread(me));
        assertTrue(AppHost.texts(notifications).toString(), AppHost.texts(notifications).contains("Booking confirmed"));

        notifications.findViewById(R.id.ll_delete_all).performClick();
        AppHost.settle();
        assertEquals(View.VISIBLE, notifications.findViewById(R.id.layout_noMessages).getVisibility());
        assertEquals("[]", AppHost.get(me.getToken(), "notifications/get_all_messages?page=1"));
    }

    private static int unread(RegistrationResponse me) throws Exception {
        return new JsonParser().parse(AppHost.get(me.getToken(), "notifications/unread_messages_count"))
                .getAsJsonObject().get("count").getAsInt();
    }
}
