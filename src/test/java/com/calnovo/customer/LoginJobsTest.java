package com.calnovo.customer;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.calnovo.customer.activities.ForgotPasswordActivity;
import com.calnovo.customer.activities.LoginActivity;
import com.calnovo.customer.activities.PickupDestinationSelectActivity;
import com.calnovo.customer.activities.SplashActivity;
import com.calnovo.customer.activities.TripScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** E-mail login and password reset (LoginActivity, ForgotPasswordActivity). */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Test
    public void resetPasswordThenLogInWithIt() throws Exception {
        AppHost.backend();
        AppHost.signIn("+919876500051", "Tara Sen", "tara@example.com");
        new LoginPreferences().clear();
        Activity login = openLogin();
        login.findViewById(R.id.rl_forgot_password).performClick();
        Activity forgot = AppHost.start(shadowOf(login).getNextStartedActivity());
        assertEquals(ForgotPasswordActivity.class, forgot.getClass());
        type(forgot, R.id.et_email, "tara@example.com");
        forgot.findViewById(R.id.token_send_btn).performClick();
        assertTrue(AppHost.waitFor(() -> forgot.findViewById(R.id.password_set_layout).isShown(), 5000));
        type(forgot, R.id.reset_code_et, AppHost.backend().emailCodeFor("tara@example.com"));
        type(forgot, R.id.new_password_et, "bus-pass-1");
        type(forgot, R.id.confirm_password_et, "bus-pass-1");
        forgot.findViewById(R.id.password_reset_btn).performClick();
        assertTrue(AppHost.waitFor(forgot::isFinishing, 5000));
        assertEquals(forgot.getString(R.string.password_reset_done), AppHost.toast());

        type(login, R.id.et_email, "tara@example.com");
        type(login, R.id.et_password, "bus-pass-1");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(AppHost.waitFor(login::isFinishing, 5000));
        assertTrue(new LoginPreferences().isLoggedIn());
        assertEquals("Tara Sen", new LoginPreferences().getName());
        java.util.List<String> started = new java.util.ArrayList<>();
        for (Intent i; (i = shadowOf(login).getNextStartedActivity()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(SplashActivity.class.getName()));
        Activity start = AppHost.follow(AppHost.start(new Intent(login, SplashActivity.class)));
        assertTrue(start.getClass().getName(), start instanceof TripScreenActivity || start instanceof PickupDestinationSelectActivity);
    }

    @Test
    public void invalidEmailAndShortPasswordShowTheirErrors() {
        AppHost.backend();
        Activity login = openLogin();
        type(login, R.id.et_email, "tara@example");
        type(login, R.id.et_password, "secret12");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.missing_email), error(login, R.id.til_email));
        assertFalse(login.isFinishing());

        Activity forgot = AppHost.start(new Intent(login, ForgotPasswordActivity.class));
        forgot.findViewById(R.id.tokenTv).performClick(); // "I have a code"
        type(forgot, R.id.reset_code_et, "123456");
        type(forgot, R.id.new_password_et, "1234567");
        type(forgot, R.id.confirm_password_et, "1234567");
        forgot.findViewById(R.id.password_reset_btn).performClick();
        assertEquals(forgot.getString(R.string.invalid_password), error(forgot, R.id.new_password_til));
        assertFalse(forgot.isFinishing());
    }

    private static Activity openLogin() {
        // Intents.openLoginActivity(context) has no caller; this is the intent it starts.
        Activity login = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String error(Activity a, int id) {
        CharSequence error = ((TextInputLayout) a.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

}
