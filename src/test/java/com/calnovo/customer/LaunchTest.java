package com.calnovo.customer;

import android.app.Activity;
import android.content.Intent;

import com.calnovo.customer.activities.GenericPopup;
import com.calnovo.customer.activities.PickupDestinationSelectActivity;
import com.calnovo.customer.activities.SplashActivity;
import com.calnovo.customer.activities.TripScreenActivity;
import com.calnovo.customer.activities.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher loads the server's properties and routes the user. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void newUserReachesOnboardingAndLoggedInUserTheStartScreen() throws Exception {
        AppHost.backend();
        assertEquals(SplashActivity.class, AppHost.follow(AppHost.launch()).getClass());

        AppHost.signIn("9876500001", "Asha Rao", "asha@example.com");
        Activity start = AppHost.follow(AppHost.launch());
        assertTrue(start.getClass().getName(), start instanceof TripScreenActivity || start instanceof PickupDestinationSelectActivity);
    }

    @Test
    public void requiredNewerVersionOpensUpdateScreen() {
        AppHost.backend().releaseAppVersion(146, 146);
        try {
            assertEquals(UpdateActivity.class, AppHost.follow(AppHost.launch()).getClass());
        } finally {
            AppHost.backend().releaseAppVersion(145, 140);
        }
    }

    @Test
    public void newUserWhoDeclinesAnOptionalUpdateGoesOnToSignIn() {
        AppHost.backend().releaseAppVersion(146, 140);
        try {
            Activity splash = AppHost.launch();
            AppHost.settle();
            Intent asked = shadowOf(splash).getNextStartedActivity();
            assertEquals(GenericPopup.class.getName(), asked.getComponent().getClassName());
            Activity popup = AppHost.start(asked);
            popup.findViewById(R.id.btn_no).performClick();
            shadowOf(splash).receiveResult(asked, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
            assertEquals(SplashActivity.class, AppHost.follow(splash).getClass());
        } finally {
            AppHost.backend().releaseAppVersion(145, 140);
        }
    }
}
