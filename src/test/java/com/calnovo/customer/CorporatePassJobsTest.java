package com.calnovo.customer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calnovo.customer.activities.MonthlyEZPassesActivity;
import com.calnovo.customer.components.corporate_pass.PassViewerActivity;
import com.calnovo.customer.components.corporate_pass.PassWalkthroughActivity;
import com.calnovo.customer.components.corporate_pass.SelectCompanyActivity;
import com.calnovo.customer.components.corporate_pass.VerifyMailActivity;
import com.calnovo.customer.components.corporate_pass.select_stops.MainActivity;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26 enrol in the corporate pass, J27 its stops, route and add-ons, J28 manage it. */
@RunWith(RobolectricTestRunner.class)
public class CorporatePassJobsTest {

    private static final String EMAIL = "@acme.example";

    private String token;

    private void signIn(String phone) throws IOException {
        AppHost.backend();
        token = AppHost.signIn(phone, "Kabir Shah", "kabir" + phone + "@example.com").getToken();
        new PreferencesStorage().setProfile(new LoginPreferences().getProfile());
    }

    @After
    public void endProcess() throws ReflectiveOperationException {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** J26: walkthrough, the company found by search, the work e-mail and the code it received; on to the stops (J27). */
    @Test
    public void enrolWithCompanyAndWorkEmail() throws Exception {
        signIn("9876512401");
        VerifyMailActivity verify = chooseCompany();

        type(verify, R.id.email, "kabir.shah");
        click(verify, R.id.submit);
        AppHost.settle();
        assertEquals(View.VISIBLE, verify.findViewById(R.id.verify).getVisibility());
        type(verify, R.id.verification_code, AppHost.backend().emailCodeFor("kabir.shah" + EMAIL));
        click(verify, R.id.verify);
        Activity stops = AppHost.follow(verify);
        assertTrue(stops.getClass().getName(), stops instanceof MainActivity);
        assertTrue(verify.isFinishing());
    }

    /** J26: a malformed e-mail and an empty code are refused on the phone; a wrong code by the server. */
    @Test
    public void enrolmentInputMistakes() throws Exception {
        signIn("9876512402");
        VerifyMailActivity verify = chooseCompany();

        type(verify, R.id.email, "kabir shah");
        click(verify, R.id.submit);
        assertEquals(verify.getString(R.string.corporate_pass_empty_email), PassJobsTest.toast());

        type(verify, R.id.email, "kabir.s");
        click(verify, R.id.submit);
        AppHost.settle();
        click(verify, R.id.verify);
        assertEquals(verify.getString(R.string.corporate_pass_empty_verification_code), PassJobsTest.toast());

        type(verify, R.id.verification_code, "000000".equals(AppHost.backend().emailCodeFor("kabir.s" + EMAIL)) ? "111111" : "000000");
        click(verify, R.id.verify);
        AppHost.settle();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(AppHost.texts(verify).toString() + dialogTexts(error),
                dialogTexts(error).contains(verify.getString(R.string.corporate_pass_verification_code_invalid)));
    }

    /** J28: the viewer draws the approved pass of this month from company_details; discontinue reaches the stand-in and redraws. */
    @Test
    public void manageCorporatePass() throws Exception {
        signIn("9876512403");
        post("corporate_customers/register", "{\"company_id\":1,\"corporate_email_id\":\"kabir.m" + EMAIL + "\"}", "POST");
        post("corporate_customers/verify_code", "{\"code\":\"" + AppHost.backend().emailCodeFor("kabir.m" + EMAIL) + "\"}", "PUT");
        java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Kolkata"));
        post("corporate_customers/create_pass", "{\"route_group_id\":\"1\",\"pickup_stop_id\":\"105\",\"drop_stop_id\":\"106\","
                + "\"offering_price_rule_id\":\"31\",\"pickup_time\":\"08:15 AM - 08:15 AM\",\"pass_start_date\":\"" + today
                + "\",\"pass_end_date\":\"" + today.plusMonths(1).minusDays(1) + "\"}", "POST");

        Activity viewer = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PassViewerActivity.class));
        AppHost.settle();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.current_pass_container).getVisibility());
        assertTrue(AppHost.texts(viewer).toString(), AppHost.texts(viewer).contains(viewer.getString(R.string.corporate_pass_status_approved)));

        click(viewer, R.id.discontinue);
        ShadowDialog.getLatestDialog().findViewById(R.id.proceed).performClick();
        AppHost.settle();
        assertTrue(AppHost.texts(viewer).toString(),
                AppHost.texts(viewer).contains(viewer.getString(R.string.corporate_pass_status_discontinued_title)));
    }

    private void post(String path, String json, String method) throws IOException {
        okhttp3.Request request = new okhttp3.Request.Builder().url(AppHost.backend().url() + path).header("Authorization", token)
                .method(method, okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), json)).build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            assertTrue(path + ": " + response.body().string(), response.isSuccessful());
        }
    }

    /** From the passes screen: the corporate card, the walkthrough's start, "acme" typed in the search and the company tapped. */
    private VerifyMailActivity chooseCompany() {
        Activity passes = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MonthlyEZPassesActivity.class));
        click(passes, R.id.cv_corporate_pass);
        Activity walkthrough = AppHost.follow(passes);
        assertTrue(walkthrough instanceof PassWalkthroughActivity);
        click(walkthrough, R.id.start);
        SelectCompanyActivity select = (SelectCompanyActivity) AppHost.follow(walkthrough);
        RecyclerView list = select.findViewById(R.id.company_list);
        type(select, R.id.search, "globex");
        AppHost.settle();
        assertEquals(0, list.getAdapter().getItemCount());
        type(select, R.id.search, "acme");
        AppHost.settle();
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return (VerifyMailActivity) AppHost.follow(select);
    }

    static String dialogTexts(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
