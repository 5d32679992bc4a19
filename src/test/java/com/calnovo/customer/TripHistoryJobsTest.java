package com.calnovo.customer;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.calnovo.customer.activities.BusBookingActivity;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.api.RegistrationResponse;
import com.calnovo.entity.Stop;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trip history, invoice, rebook, change time. */
@RunWith(RobolectricTestRunner.class)
public class TripHistoryJobsTest {

    @Test
    public void historyShowsUpcomingAndPastTripsSendsInvoiceAndRebooks() throws Exception {
        RegistrationResponse me = AppHost.signIn("9876517001", "Kabir Sen", "kabir@example.com");
        JsonObject upcoming = AppHost.book(me.getToken(), "109", "106");
        JsonObject cancelled = AppHost.book(me.getToken(), "110", "105");
        AppHost.get(me.getToken(), "customers/orders/" + cancelled.get("id").getAsString() + "/cancel");

        Activity history = AppHost.openMenuItem(AppHost.follow(AppHost.launch()), "My bookings");
        AppHost.settle();
        ViewPager pager = history.findViewById(R.id.view_pager_trip_histroy);
        assertEquals(0, pager.getCurrentItem());
        View upcomingRow = row(history, upcoming.get("id").getAsString());
        upcomingRow.findViewById(R.id.invoice).performClick();
        AppHost.settle();
        assertEquals(history.getString(R.string.display_invoice_success_string), AppHost.toast());

        upcomingRow.findViewById(R.id.change_time).performClick();
        Intent changeTime = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BusBookingActivity.class.getName(), changeTime.getComponent().getClassName());
        assertEquals(upcoming.get("id").getAsString(), String.valueOf(changeTime.getExtras().get(Intents.ORDER_ID_EXTRA)));

        pager.setCurrentItem(1);
        AppHost.settle();
        row(history, cancelled.get("id").getAsString()).findViewById(R.id.rebook).performClick();
        Intent rebook = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BusBookingActivity.class.getName(), rebook.getComponent().getClassName());
        assertEquals("110", ((Stop) rebook.getParcelableExtra(Intents.PICKUP_EXTRA)).getId());
        assertNull(rebook.getExtras().get(Intents.ORDER_ID_EXTRA));
    }

    @Test
    public void aCustomerWithoutTripsSeesTheEmptyPanels() throws Exception {
        AppHost.signIn("9876517002", "Tara Das", "tara@example.com");
        Activity history = AppHost.openMenuItem(AppHost.follow(AppHost.launch()), "My bookings");
        AppHost.settle();
        assertTrue(AppHost.texts(history).toString(),
                AppHost.texts(history).contains(history.getString(R.string.no_upcoming_order_to_display)));
        ((ViewPager) history.findViewById(R.id.view_pager_trip_histroy)).setCurrentItem(1);
        AppHost.settle();
        assertTrue(AppHost.texts(history).contains(history.getString(R.string.no_previous_order_to_display)));
    }

    /** The shown order row with this booking id. */
    private static View row(Activity history, String orderId) {
        View id = AppHost.find(history.getWindow().getDecorView(), orderId);
        assertTrue("no row for order " + orderId + " in " + AppHost.texts(history), id != null);
        View row = id;
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return row;
    }
}
