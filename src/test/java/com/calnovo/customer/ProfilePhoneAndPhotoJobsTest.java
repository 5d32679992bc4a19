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
import android.widget.EditText;
import android.widget.PopupMenu;

import com.calnovo.customer.activities.PopupSms;

import com.calnovo.customer.api.RegistrationResponse;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new phone number and a profile photo (a class of its own: a new process, as on a phone). */
@RunWith(RobolectricTestRunner.class)
public class ProfilePhoneAndPhotoJobsTest {

    @Test
    public void aNewPhoneIsVerifiedByOtpAndAGalleryPhotoUploaded() throws Exception {
        RegistrationResponse me = AppHost.signIn("9876529002", "Vikram Shah", "vikram@example.com");
        Activity profile = AppHost.openMenuItem(AppHost.follow(AppHost.launch()), "More");
        AppHost.settle();
        profile.findViewById(R.id.btn_edit_save).performClick();
        ((EditText) profile.findViewById(R.id.et_phone)).setText("9876529099");
        profile.findViewById(R.id.btn_edit_save).performClick();
        Intent verify = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(PopupSms.class.getName(), verify.getComponent().getClassName());
        Activity sms = AppHost.start(verify);
        AppHost.settle();
        EditText code = sms.findViewById(R.id.manualAuthCodeEditText);
        code.setText("12");
        sms.findViewById(R.id.manualConfirmButton).performClick();
        assertEquals(sms.getString(R.string.invalid_authorization_code), AppHost.toast());
        code.setText(AppHost.backend().otpFor("+919876529099"));
        sms.findViewById(R.id.manualConfirmButton).performClick();
        AppHost.settle();
        assertTrue(sms.isFinishing());
        shadowOf(profile).receiveResult(verify, shadowOf(sms).getResultCode(), shadowOf(sms).getResultIntent());
        AppHost.settle();
        JsonObject saved = new JsonParser().parse(AppHost.get(me.getToken(), "customers/profile")).getAsJsonObject();
        assertEquals("9876529099", saved.get("phone").getAsString().replaceAll("^\\+91", ""));

        // The photo, picked in the phone's gallery app.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        File photo = new File(app.getCacheDir(), "me.jpg");
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri picked = Uri.parse("content://com.example.gallery/images/7");
        Gallery.path = photo.getAbsolutePath();
        Robolectric.buildContentProvider(Gallery.class).create("com.example.gallery");

        profile.findViewById(R.id.btn_edit_save).performClick();
        profile.findViewById(R.id.profile_photo).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.choose_from_gallery));
        Intent asked = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        shadowOf(profile).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
        AppHost.settle();
        saved = new JsonParser().parse(AppHost.get(me.getToken(), "customers/profile")).getAsJsonObject();
        assertEquals(saved.getAsJsonObject("image").get("large").getAsString(), new LoginPreferences().getPhoto());
    }

    /** The phone's gallery app, which answers the file path of the picked picture. */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
