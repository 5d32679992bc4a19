package com.calnovo.customer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.calnovo.customer.activities.FaqsActivity;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.PhoneListPopupActivity;
import com.calnovo.customer.activities.WebActivity;
import com.calnovo.customer.api.RegistrationResponse;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J34: FAQs, about, support and legal pages; J35: deep links. */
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
}
