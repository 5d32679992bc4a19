package com.calnovo.customer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.calnovo.customer.activities.GenericPopup;
import com.calnovo.customer.activities.PopupSms;
import com.calnovo.customer.activities.ProfileActivity;

import com.calnovo.customer.api.RegistrationResponse;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit profile, photo, phone. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditJobsTest {

    /** The screens make Picasso again after backend(); a phone would start the next test in a new process. */
    @After
    public void endProcess() {
        AppHost.newProcess();
    }

    @Test
    public void nameAndEmailAreCheckedAndUpdated() throws Exception {
        String friendCode = AppHost.signIn("9876529002", "Ravi Kumar", "ravi@example.com").getInvite_code();
        RegistrationResponse me = AppHost.signIn("9876529001", "Asha Rao", "asha@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity profile = AppHost.openMenuItem(AppHost.follow(AppHost.launch()), "More");
        AppHost.settle();
        assertTrue(AppHost.texts(profile).toString(), AppHost.texts(profile).containsAll(Arrays.asList("09:00 AM", "06:00 PM")));
        profile.findViewById(R.id.btn_edit_save).performClick();
        EditText name = profile.findViewById(R.id.et_name);

        name.setText("");
        profile.findViewById(R.id.btn_edit_save).performClick();
        assertEquals(profile.getString(R.string.missing_name), AppHost.toast());
        name.setText("Asha #1");
        profile.findViewById(R.id.btn_edit_save).performClick();
        assertEquals(profile.getString(R.string.invalid_name), AppHost.toast());

        name.setText("Asha Rao Menon");
        EditText inviteCode = profile.findViewById(R.id.et_promo_code);
        String code = inviteCode.getText().toString();
        inviteCode.setText("ASH");
        profile.findViewById(R.id.btn_edit_save).performClick();
        assertEquals(profile.getString(R.string.missing_invite_code), AppHost.toast());
        inviteCode.setText(code);
        ((EditText) profile.findViewById(R.id.et_email)).setText("asha.menon@example.com");
        profile.findViewById(R.id.btn_edit_save).performClick();
        AppHost.settle();
        assertEquals(profile.getString(R.string.profile_update), AppHost.toast());
        assertTrue(AppHost.texts(profile).contains("Asha Rao Menon"));
        JsonObject saved = new JsonParser().parse(AppHost.get(me.getToken(), "customers/profile")).getAsJsonObject();
        assertEquals("asha.menon@example.com", saved.get("email").getAsString());

        // The profile can be edited again, and a friend's valid invite code is accepted.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_edit_save).getVisibility());
        profile.findViewById(R.id.btn_edit_save).performClick();
        inviteCode.setText(friendCode);
        ShadowToast.reset();
        profile.findViewById(R.id.btn_edit_save).performClick();
        AppHost.settle();
        assertEquals(profile.getString(R.string.profile_update), AppHost.toast());
    }

    @Test
    public void aClosedProfileScreenLeavesLaterPopupsTheirYes() throws Exception {
        AppHost.signIn("9876529003", "Mira Das", "mira@example.com");
        AppHost.follow(AppHost.launch());
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        shadowOf(profile.get()).callOnActivityResult(PopupSms.CLOSE_POPUP_SMS, Activity.RESULT_OK, null);
        profile.pause().stop().destroy();
        Activity popup = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), GenericPopup.class)
                .putExtra("btn_yes", true).putExtra("btn_no", true).putExtra("title", "Go on?"));
        popup.findViewById(R.id.btn_yes).performClick();
        assertEquals(1, shadowOf(popup).getResultCode());
    }
}
