package com.calnovo.customer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.calnovo.customer.activities.AllPlansActivity;
import com.calnovo.customer.activities.FaqsActivity;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.MonthlyEZPassesActivity;
import com.calnovo.customer.activities.PaymentActivity;
import com.calnovo.customer.activities.PhoneListPopupActivity;
import com.calnovo.customer.activities.PickupDestinationSelectActivity;
import com.calnovo.customer.activities.ProfileActivity;
import com.calnovo.customer.activities.RoutesActivity;
import com.calnovo.customer.activities.ShareAndEarnActivity;
import com.calnovo.customer.activities.TripHistoryActivity;
import com.calnovo.customer.activities.TripScreenActivity;
import com.calnovo.customer.activities.WebActivity;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.managers.DeepLinkManager;
import com.calnovo.customer.api.RegistrationResponse;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FAQs, about, support and legal pages; deep links. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndLinksJobsTest {

    @Test
    public void faqsAreSearchedAndSupportIsReachedByPhoneMailAndWeb() throws Exception {
        RegistrationResponse me = AppHost.signIn("9876534001", "Neha Gupta", "neha@example.com");
        Application app = RuntimeEnvironment.getApplication();
        Intents.openFaqsActivity(AppHost.follow(AppHost.launch()));
        Activity faqs = AppHost.start(shadowOf(app).getNextStartedActivity());
        AppHost.settle();
        ExpandableListView list = faqs.findViewById(R.id.elv_faqs);
        int all = list.getExpandableListAdapter().getGroupCount();
        assertEquals(new JsonParser().parse(AppHost.get(me.getToken(), "app_faq")).getAsJsonArray().size(), all);
        ((EditText) faqs.findViewById(R.id.search_bar)).setText("CANCEL ");
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());

        faqs.findViewById(R.id.call_us).performClick();
        assertEquals(PhoneListPopupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        faqs.findViewById(R.id.email_us).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("care@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        list.findViewById(R.id.tnc_layout).performClick();
        Intent terms = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), terms.getComponent().getClassName());
    }
    @Test
    public void aLinkOpenedFromOutsideOpensItsScreenAndAnUnknownOneTheStartScreen() throws Exception {
        AppHost.signIn("9876535001", "Kiran Bose", "kiran@example.com");
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(TripHistoryActivity.class, AppHost.follow(AppHost.start(resolved(app, "https://calnovo.in/app/history?upcoming"))).getClass());
        assertEquals(FaqsActivity.class, AppHost.follow(AppHost.start(resolved(app, "calnovo://app/faq"))).getClass());
        assertEquals(WebActivity.class, AppHost.follow(AppHost.start(resolved(app, "web://https://www.calnovo.in/offers"))).getClass());

        Activity start = AppHost.follow(AppHost.start(resolved(app, "calnovo://app/nowhere")));
        assertTrue(start.getClass().getName(), start instanceof TripScreenActivity || start instanceof PickupDestinationSelectActivity);
    }

    /** A link tapped outside the app, as the phone's package manager hands it to the activity it resolves to. */
    private static Intent resolved(Application app, String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull(link, info);
        return view.setClassName(app, info.activityInfo.name);
    }

    @Test
    public void eachLinkFormOpensItsScreen() throws Exception {
        AppHost.backend();
        Application app = RuntimeEnvironment.getApplication();
        Activity from = AppHost.start(new Intent(app, WebActivity.class).putExtra("url", AppHost.backend().url() + "app_faq"));
        DeepLinkManager links = ((CalnovoApp) app).getDeepLinkManager();
        PreferencesStorage storage = new PreferencesStorage();
        AnalyticsProvider analytics = RoboGuice.getInjector(app).getInstance(AnalyticsProvider.class);
        String[][] forms = {
                {"http://maps.google.com/maps?q=loc:28.4722,77.0924 (Home)", PickupDestinationSelectActivity.class.getName()},
                {"web://https://calnovo.in/offers", WebActivity.class.getName()},
                {"calnovo://app/location?origin=28.4722,77.0924", PickupDestinationSelectActivity.class.getName()},
                {"calnovo://app/route?request", RoutesActivity.class.getName()},
                {"calnovo://app/history", TripHistoryActivity.class.getName()},
                {"calnovo://app/payment", PaymentActivity.class.getName()},
                {"calnovo://app/subscription", MonthlyEZPassesActivity.class.getName()},
                {"calnovo://app/subscription/value_pack", AllPlansActivity.class.getName()},
                {"calnovo://app/subscription/ez_pass", AllPlansActivity.class.getName()},
                {"calnovo://app/faq", FaqsActivity.class.getName()},
                {"https://www.calnovo.in/profile", ProfileActivity.class.getName()},
                {"calnovo://app/referral", ShareAndEarnActivity.class.getName()}};
        for (String[] form : forms) {
            assertTrue(form[0], links.openDeepLink(from, Uri.parse(form[0]), storage, analytics));
            assertEquals(form[0], form[1], shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(links.openDeepLink(from, Uri.parse("calnovo://app/corporate"), storage, analytics));
        assertTrue(shadowOf(app).getNextStartedActivity().getComponent().getClassName().contains("corporate_pass"));
        assertFalse(links.openDeepLink(from, Uri.parse("calnovo://app"), storage, analytics));
        assertFalse(links.openDeepLink(from, Uri.parse("calnovo://app/unknown"), storage, analytics));
        assertFalse(links.openDeepLink(from, Uri.parse("calnovo://app/location"), storage, analytics));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
