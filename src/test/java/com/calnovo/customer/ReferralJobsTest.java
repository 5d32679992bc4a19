package com.calnovo.customer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.calnovo.customer.api.RegistrationResponse;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Invite friends and referral credits. */
@RunWith(RobolectricTestRunner.class)
public class ReferralJobsTest {

    @Test
    public void theInviteCodeIsSharedAndAFriendsFirstRideEarnsCredits() throws Exception {
        RegistrationResponse me = AppHost.signIn("9876530001", "Zoya Khan", "zoya@example.com");
        String code = new JsonParser().parse(AppHost.get(me.getToken(), "customers/profile")).getAsJsonObject()
                .get("invite_code").getAsString();
        String friend = signUpInvited("9876530002", "Omar Ali", code);
        AppHost.book(friend, "109", "106");
        AppHost.signIn("9876530001", "Zoya Khan", "zoya@example.com");

        Activity share = AppHost.openMenuItem(AppHost.follow(AppHost.launch()), "Share and earn");
        AppHost.settle();
        assertTrue(AppHost.texts(share).toString(), AppHost.texts(share).toString().contains(code));

        share.findViewById(R.id.invite_friends_btn).performClick();
        share.findViewById(R.id.share_widget).findViewById(R.id.share_whatsapp).performClick();
        assertEquals(share.getString(R.string.app_not_found), AppHost.toast());
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo whatsapp = new ResolveInfo();
        whatsapp.activityInfo = new ActivityInfo();
        whatsapp.activityInfo.packageName = "com.whatsapp";
        whatsapp.activityInfo.name = "com.whatsapp.ContactPicker";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), whatsapp);
        share.findViewById(R.id.share_widget).findViewById(R.id.share_whatsapp).performClick();
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains(code));

        ((ViewPager) share.findViewById(R.id.pager)).setCurrentItem(1);
        AppHost.settle();
        JsonObject history = new JsonParser().parse(AppHost.get(me.getToken(), "customers/referral_history"))
                .getAsJsonArray().get(0).getAsJsonObject();
        int bonus = history.get("referral_amount").getAsInt();
        assertTrue(AppHost.texts(share).toString(), AppHost.texts(share).contains("Omar Ali"));
        assertTrue(AppHost.texts(share).toString(), AppHost.texts(share).contains(String.valueOf(bonus)));
    }

    @Test
    public void aFacebookShareThatIsCancelledReportsBackToTheInviteScreen() throws Exception {
        AppHost.signIn("9876530003", "Zoya Khan", "zoya3@example.com");
        Activity share = AppHost.openMenuItem(AppHost.follow(AppHost.launch()), "Share and earn");
        AppHost.settle();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET); // granted at install
        share.findViewById(R.id.invite_friends_btn).performClick();
        View progress = share.findViewById(R.id.progress_bar_layout);
        progress.setVisibility(View.VISIBLE); // as while the invite code loads
        share.findViewById(R.id.share_widget).findViewById(R.id.share_facebook).performClick();
        ShadowActivity.IntentForResult dialog = shadowOf(share).getNextStartedActivityForResult();
        // What Facebook's screen answers when the user backs out of it.
        shadowOf(share).receiveResult(dialog.intent, Activity.RESULT_CANCELED, NativeProtocol.createProtocolResultIntent(dialog.intent, null, new FacebookOperationCanceledException()));
        assertEquals(View.GONE, progress.getVisibility());
    }

    /** A friend signs up with the invite code, as the sign-up screens send it; returns the friend's token. */
    private static String signUpInvited(String phone, String name, String code) throws Exception {
        post("send_otp_sms", "{\"phone\":\"" + phone + "\"}");
        String token = new JsonParser().parse(post("verify_otp", "{\"phone\":\"" + phone + "\",\"otp\":\""
                + AppHost.backend().otpFor(phone) + "\"}")).getAsJsonObject().get("otp_token").getAsString();
        return new Gson().fromJson(post("sessions/connect", "{\"phone\":\"" + phone + "\",\"otp_verification_token\":\""
                + token + "\",\"name\":\"" + name + "\",\"referral_code\":\"" + code + "\"}"), RegistrationResponse.class)
                .getToken();
    }

    private static String post(String path, String json) throws Exception {
        Request request = new Request.Builder().url(AppHost.backend().url() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }
}
