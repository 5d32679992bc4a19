package com.calnovo.customer;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.ToggleButton;

import com.calnovo.customer.activities.BusBookingActivity;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.storage.DebugPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Developer / debug settings. */
@RunWith(RobolectricTestRunner.class)
public class DebugSettingsJobsTest {

    @Test
    public void aTrafficModelAndADateAndTimeOverrideAreKeptAndApplyOpensTheBusList() throws Exception {
        AppHost.signIn("9876539001", "Sam Thomas", "sam@example.com");
        Intents.openDebugPreferencesActivity(AppHost.follow(AppHost.launch()));
        Activity debug = AppHost.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AppHost.settle();

        Spinner models = debug.findViewById(R.id.traffic_models);
        models.setSelection(1);
        shadowOf(debug.getMainLooper()).idle();
        assertEquals(2, new DebugPreferences(debug).getTrafficModel());

        ((Switch) debug.findViewById(R.id.switch_transport)).setChecked(true);
        debug.findViewById(R.id.tv_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2031, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(debug.getMainLooper()).idle();
        ((ToggleButton) debug.findViewById(R.id.tb_time)).setChecked(true);
        debug.findViewById(R.id.tv_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(debug.getMainLooper()).idle();

        debug.findViewById(R.id.btn_apply).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BusBookingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(DebugPreferences.isCustomDate());
        assertEquals("2031-01-15", DebugPreferences.getDateForTrips(false));
        assertEquals("2031-01-16", DebugPreferences.getDateForTrips(true));
        assertTrue(DebugPreferences.isCustomTime());
        assertEquals(7 * 3600 + 30 * 60, DebugPreferences.getTimeForTrips());
    }

    /** The overrides live in static fields; later tests in this process must not see them. */
    @After
    public void clearOverrides() {
        DebugPreferences.setCustomDate(false);
        DebugPreferences.setCustomTime(false);
        DebugPreferences.setDateForTrips(null);
        DebugPreferences.setTimeForTrips(-1);
        DebugPreferences.setCustomAllDisplay(true);
    }
}
