package com.calnovo.customer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.calnovo.customer.activities.FeedbackActivity;
import com.calnovo.customer.activities.GenericPopup;
import com.calnovo.customer.activities.MissedReasonsActivity;
import com.calnovo.customer.activities.PickupDestinationSelectActivity;
import com.calnovo.customer.activities.RateUsPopUs;
import com.calnovo.customer.activities.TripScreenActivity;
import com.calnovo.customer.api.RegistrationResponse;
import com.calnovo.customer.services.FCMIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback after a ride, app feedback, the missed-bus reason. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {

    @Test
    public void aFinishedRideIsRatedAndAGoodRatingAsksForAStoreRating() throws Exception {
        RegistrationResponse me = AppHost.signIn("9876516001", "Rohan Mehta", "rohan@example.com");
        long orderId = AppHost.book(me.getToken(), "109", "106").get("id").getAsLong();
        new PreferencesStorage().setLastPendingOrder(orderId);
        AppHost.backend().advanceClock(2 * 24 * 3600);

        Activity feedback = AppHost.follow(AppHost.launch());
        assertEquals(FeedbackActivity.class, feedback.getClass());
        assertTrue(AppHost.texts(feedback).contains(String.valueOf(orderId)));
        feedback.findViewById(R.id.send).performClick();
        assertEquals(feedback.getString(R.string.rate_dr), AppHost.toast());

        ((RatingBar) feedback.findViewById(R.id.rating_bar)).setRating(5);
        ((EditText) feedback.findViewById(R.id.comments)).setText("Smooth ride");
        feedback.findViewById(R.id.send).performClick();
        AppHost.settle();
        ShadowActivity.IntentForResult asked = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(RateUsPopUs.class.getName(), asked.intent.getComponent().getClassName());
        Activity rateUs = AppHost.start(asked.intent);
        rateUs.findViewById(R.id.ask_me_later_btn).performClick();
        AppHost.settle();
        shadowOf(feedback).receiveResult(asked.intent, shadowOf(rateUs).getResultCode(), shadowOf(rateUs).getResultIntent());
        assertNewBookingScreen(feedback);
    }

    @Test
    public void appFeedbackWithoutARideThanksTheCustomer() throws Exception {
        AppHost.signIn("9876516002", "Ila Roy", "ila@example.com");
        Activity feedback = AppHost.openMenuItem(AppHost.follow(AppHost.launch()), "Feedback");
        assertTrue(AppHost.texts(feedback).contains(feedback.getString(R.string.ratedriver_rate_us)));
        ((RatingBar) feedback.findViewById(R.id.rating_bar)).setRating(3);
        feedback.findViewById(R.id.send).performClick();
        AppHost.settle();
        Intent popup = shadowOf(feedback).getNextStartedActivityForResult().intent;
        assertEquals(GenericPopup.class.getName(), popup.getComponent().getClassName());
        assertEquals(feedback.getString(R.string.thanks), popup.getStringExtra("title"));
    }

    @Test
    public void aMissedBusAsksForTheReason() throws Exception {
        RegistrationResponse me = AppHost.signIn("9876516003", "Dev Anand", "dev@example.com");
        String orderId = AppHost.book(me.getToken(), "109", "106").get("id").getAsString();
        AppHost.openMenuItem(AppHost.follow(AppHost.launch()), "My bookings");
        AppHost.settle();

        // The not-boarded push, as Firebase hands it to the app's push service.
        FCMIntentService push = Robolectric.buildService(FCMIntentService.class).create().get();
        Method onHandleWork = FCMIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(push, new Intent().putExtra("action", "com.calnovo.customer.ELAPSE").putExtra("order_id", orderId));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MissedReasonsActivity.class.getName(), next.getComponent().getClassName());

        Activity missed = AppHost.start(next);
        missed.findViewById(R.id.btn_submit).performClick();
        assertEquals(missed.getString(R.string.cancel_missing_reason), AppHost.toast());
        ((View) AppHost.find(missed.getWindow().getDecorView(), "I reached late").getParent()).performClick();
        missed.findViewById(R.id.btn_submit).performClick();
        AppHost.settle();
        assertTrue(AppHost.texts(missed).toString(), AppHost.texts(missed).contains(
                missed.getResources().getStringArray(R.array.missed_reasons_reactions)[3]));
        missed.findViewById(R.id.btn_submit).performClick();
        assertNewBookingScreen(missed);
    }

    private static void assertNewBookingScreen(Activity from) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String screen = next.getComponent().getClassName();
        assertTrue(screen, screen.equals(TripScreenActivity.class.getName())
                || screen.equals(PickupDestinationSelectActivity.class.getName()));
        assertTrue(from.isFinishing());
    }
}
