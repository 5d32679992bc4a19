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

    private void signIn(String phone) throws IOException {
        AppHost.backend();
        AppHost.signIn(phone, "Kabir Shah", "kabir" + phone + "@example.com");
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
