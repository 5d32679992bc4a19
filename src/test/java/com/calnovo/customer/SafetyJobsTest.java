package com.calnovo.customer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calnovo.customer.activities.EmergencyContactPopup;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.api.RegistrationResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Emergency contacts, share my ride, SOS. */
@RunWith(RobolectricTestRunner.class)
public class SafetyJobsTest {

    @Test
    public void emergencyContactsAreAddedAndKeptOnTheServer() throws Exception {
        RegistrationResponse me = AppHost.signIn("9876513001", "Meera Iyer", "meera@example.com");
        Intents.openProfileActivity(AppHost.follow(AppHost.launch()));
        Activity profile = AppHost.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AppHost.settle();
        profile.findViewById(R.id.manage_contacts).performClick();
        Activity contacts = AppHost.start(shadowOf(profile).getNextStartedActivity());
        AppHost.settle();

        Intent manual = addContact(contacts);
        Activity popup = AppHost.start(manual);
        ((EditText) popup.findViewById(R.id.et_name)).setText("Ravi Iyer");
        ((EditText) popup.findViewById(R.id.et_phone)).setText("98111");
        popup.findViewById(R.id.save_button).performClick();
        assertEquals(popup.getString(R.string.minimum_phone_length), AppHost.toast());
        ((EditText) popup.findViewById(R.id.et_phone)).setText("9811122233");
        popup.findViewById(R.id.save_button).performClick();
        assertTrue(popup.isFinishing());
        shadowOf(contacts).receiveResult(manual, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());

        shadowOf(contacts).receiveResult(addContact(contacts), Activity.RESULT_OK,
                new Intent().putExtra("emergency_contact_name", "Ravi").putExtra("emergency_contact_number", "+91 98111 22233"));
        assertEquals("Contact already exists", AppHost.toast());

        contacts.findViewById(R.id.update_emergency).performClick();
        AppHost.settle();
        assertEquals("Contacts successfully updated", AppHost.toast());
        assertTrue(contacts.isFinishing());
        assertEquals("[{\"name\":\"Ravi Iyer\",\"phone\":\"9811122233\"}]",
                AppHost.get(me.getToken(), "customers/emergency_contacts"));
    }

    @Test
    public void aRideIsSharedWithChosenContactsAndSosDialsThePolice() throws Exception {
        RegistrationResponse me = AppHost.signIn("9876513002", "Nisha Pal", "nisha@example.com");
        AppHost.post(me.getToken(), "customers/emergency_contacts",
                "{\"contacts\":[{\"name\":\"Arun Pal\",\"phone\":\"9811100011\"},{\"name\":\"Mina Pal\",\"phone\":\"9811100022\"}]}");
        String orderId = AppHost.book(me.getToken(), "109", "106").get("id").getAsString();
        Activity history = AppHost.openMenuItem(AppHost.follow(AppHost.launch()), "My bookings");
        AppHost.settle();
        View row = AppHost.find(history.getWindow().getDecorView(), orderId);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.share).performClick();
        Activity share = AppHost.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AppHost.settle();

        share.findViewById(R.id.share_emergency).performClick();
        assertEquals("Please select at least one contact", AppHost.toast());
        ((View) AppHost.find(share.getWindow().getDecorView(), "Mina Pal").getParent().getParent()).performClick();
        share.findViewById(R.id.share_emergency).performClick();
        AppHost.settle();
        assertEquals("Messages sent by Shuttlr", AppHost.toast());

        share.findViewById(R.id.share_email).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("Subhash Chowk"));

        share.findViewById(R.id.sos_button).performClick();
        Activity sos = AppHost.start(shadowOf(share).getNextStartedActivity());
        sos.findViewById(R.id.btn_yes).performClick();
        Intent dial = shadowOf(sos).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:100", dial.getDataString());
    }

    /** Taps the add row and answers the contact picker; with no contacts access here the app asks by hand. */
    private static Intent addContact(Activity contacts) {
        contacts.findViewById(R.id.add_contact).performClick();
        Intent pick = shadowOf(contacts).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(contacts).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        Intent manual = shadowOf(contacts).getNextStartedActivityForResult().intent;
        assertEquals(EmergencyContactPopup.class.getName(), manual.getComponent().getClassName());
        return manual;
    }
}
