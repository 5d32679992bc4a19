package com.calnovo.customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.calnovo.customer.activities.PopupSms;
import com.calnovo.customer.activities.SplashActivity;
import com.calnovo.customer.activities.signuprevamp.CustomerVerificationActivity;
import com.calnovo.customer.activities.signuprevamp.GreetingActivity;
import com.calnovo.customer.activities.signuprevamp.ProfileVerificationActivity;
import com.calnovo.entity.NewPerson;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign up / sign in with phone and OTP; Facebook / Google sign-in from the SDK's result on. */
@RunWith(RobolectricTestRunner.class)
public class SignUpJobsTest {

    @Before
    public void setUp() {
        AppHost.backend();
        NewPerson.destroy(); // a new process starts without the last test's sign-up state
    }

    @Test
    public void newPhoneSignsUpStepByStepAndGoesOnToTheProfile() {
        Activity a = openPhoneSteps();
        enterPhoneAndOtp(a, "9876500011");
        assertTrue(AppHost.waitFor(() -> a.findViewById(R.id.name_et) != null, 5000));
        AppHost.waitFor(() -> false, 600);
        ((EditText) a.findViewById(R.id.name_et)).setText("Ann");
        a.findViewById(R.id.pv_next_fab).performClick();
        assertEquals(a.getString(R.string.invalid_name), AppHost.text(a, R.id.name_error_message));
        ((EditText) a.findViewById(R.id.name_et)).setText("Meera Nair");
        a.findViewById(R.id.pv_next_fab).performClick();
        assertTrue(AppHost.waitFor(() -> a.findViewById(R.id.email_et) != null, 5000));
        AppHost.waitFor(() -> false, 600);
        emailReferralAndGenderSteps(a, "meera@example.com");
        ((RecyclerView) a.findViewById(R.id.city_rv)).getChildAt(0).performClick();
        a.findViewById(R.id.pv_next_fab).performClick();

        Intent next = AppHost.nextStarted(8000);
        assertEquals(ProfileVerificationActivity.class.getName(), next.getComponent().getClassName());
        LoginPreferences account = new LoginPreferences();
        assertTrue(account.isLoggedIn());
        assertEquals("Meera Nair", account.getName());
        assertEquals("meera@example.com", account.getEmail());
    }

    @Test
    public void cityStepWithNoStoredCityListShowsTheServersCities() {
        Activity a = openPhoneSteps();
        // as on a fresh install: no country-city list in the app or in its stored preferences
        CalnovoApp.getInstance().setCountriesCityList(null);
        a.getSharedPreferences("calnovo_preferences", Context.MODE_PRIVATE).edit().remove("country_list").commit();
        enterPhoneAndOtp(a, "9876500016");
        nameStep(a, "Uma Pillai");
        emailReferralAndGenderSteps(a, "uma@example.com");
        assertEquals("[Gurgaon]", AppHost.textsOf(a.findViewById(R.id.city_rv)).toString());
    }

    @Test
    public void emailOfAnotherCustomerIsRefusedWhenNextIsPressedAtOnce() throws Exception {
        AppHost.signIn("+919876500017", "Priya Shah", "priya@example.com");
        new LoginPreferences().clear();
        Activity a = openPhoneSteps();
        enterPhoneAndOtp(a, "9876500018");
        nameStep(a, "Priya Joshi");
        ((EditText) a.findViewById(R.id.email_et)).setText("priya@example.com");
        a.findViewById(R.id.pv_next_fab).performClick();

        assertTrue(AppHost.waitFor(() -> a.getString(R.string.email_already_exists)
                .equals(AppHost.text(a, R.id.email_error_message)), 5000));
        AppHost.waitFor(() -> false, 600);
        assertNull(a.findViewById(R.id.rf_code));
    }

    @Test
    public void verifiedPhoneWhoseSignUpIsRefusedShowsTheReason() throws Exception {
        AppHost.signIn("+919876500019", "Kavya Nair", "kavya@example.com");
        new LoginPreferences().clear();
        post("send_otp_sms", "{\"phone\":\"+919876500020\"}");
        NewPerson person = NewPerson.getInstance();
        person.customer.setPhone("+919876500020");
        person.customer.setName("Kavya Menon");
        person.customer.setEmail("kavya@example.com");
        person.customer.setOtpToken(new com.google.gson.JsonParser().parse(post("verify_otp", "{\"phone\":\"+919876500020\",\"otp\":\""
                + AppHost.backend().otpFor("+919876500020") + "\"}")).getAsJsonObject().get("otp_token").getAsString());
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PopupSms.class).putExtra("mobile_number", "+919876500020")
                .putExtra("city", "Gurgaon").putExtra("customer_signup", person).putExtra("phone_number_verified", true));

        assertTrue(AppHost.waitFor(() -> String.valueOf(AppHost.toast()).startsWith("Email is already taken"), 5000));
    }

    @Test
    public void knownPhoneIsWelcomedBackToTheStartScreen() throws Exception {
        AppHost.signIn("+919876500012", "Ravi Kumar", "ravi@example.com");
        new LoginPreferences().clear();
        Activity a = openPhoneSteps();
        enterPhoneAndOtp(a, "9876500012");

        Intent greeting = AppHost.nextStarted(5000);
        assertEquals(GreetingActivity.class.getName(), greeting.getComponent().getClassName());
        Activity g = AppHost.start(greeting);
        assertTrue(AppHost.texts(g).toString(), AppHost.texts(g).toString().contains("Ravi Kumar"));
        assertTrue(new LoginPreferences().isLoggedIn());
        Intent start = AppHost.nextStarted(6000);
        assertTrue(start.getComponent().getClassName(), isStartScreen(start));
    }

    @Test
    public void shortPhoneAndWrongOtpShowTheirMessages() {
        Activity a = openPhoneSteps();
        ((EditText) a.findViewById(R.id.ph_no)).setText("98765");
        a.findViewById(R.id.pv_next_fab).performClick();
        assertEquals("Please enter a 10 digit mobile number.", AppHost.text(a, R.id.ph_error_message));

        enterPhoneAndOtp(a, "9876500013", true);
        assertTrue(AppHost.waitFor(() -> "Please enter the correct OTP".equals(AppHost.text(a, R.id.otp_progress_message)), 5000));
        assertFalse(new LoginPreferences().isLoggedIn());
    }

    @Test
    public void googleResultForAKnownAccountSignsIn() throws Exception {
        createSocialAccount("9876500014", "Anita Das", "anita@example.com", "g-14");
        Activity splash = AppHost.follow(AppHost.launch());
        shadowOf(splash).callOnActivityResult(724, Activity.RESULT_OK, googleResult("g-14", "Anita Das", "anita@example.com"));

        assertTrue(AppHost.waitFor(() -> new LoginPreferences().isLoggedIn(), 8000));
        assertEquals("Anita Das", new LoginPreferences().getName());
        Intent greeting = AppHost.nextStarted(8000);
        assertEquals(GreetingActivity.class.getName(), greeting.getComponent().getClassName());
        AppHost.start(greeting);
        assertTrue(isStartScreen(AppHost.nextStarted(6000)));
    }

    @Test
    public void googleResultForANewAccountContinuesWithThePhoneSteps() throws Exception {
        Activity splash = AppHost.follow(AppHost.launch());
        shadowOf(splash).callOnActivityResult(724, Activity.RESULT_OK, googleResult("g-15", "Kiran Rao", "kiran@example.com"));

        Intent greeting = AppHost.nextStarted(8000);
        assertEquals(GreetingActivity.class.getName(), greeting.getComponent().getClassName());
        assertEquals("social", NewPerson.getInstance().type);
        assertFalse(new LoginPreferences().isLoggedIn());
        Activity g = AppHost.start(greeting);
        assertTrue(AppHost.texts(g).toString().contains("Kiran Rao"));
        Intent steps = AppHost.nextStarted(6000);
        assertEquals(CustomerVerificationActivity.class.getName(), steps.getComponent().getClassName());
        Activity a = AppHost.start(steps);
        AppHost.waitFor(() -> false, 300);
        assertNotNull(a.findViewById(R.id.ph_no));
        assertEquals("kiran@example.com", NewPerson.getInstance().customer.getEmail());
    }

    @Test
    public void facebookButtonOpensFacebooksLoginScreen() {
        Activity splash = AppHost.follow(AppHost.launch());
        splash.findViewById(R.id.btn_facebook).performClick();
        assertEquals(FacebookActivity.class.getName(), AppHost.nextStarted(3000).getComponent().getClassName());
    }

    /** The onboarding screen's phone button, as a logged-out user taps it. */
    private static Activity openPhoneSteps() {
        Activity splash = AppHost.follow(AppHost.launch());
        assertEquals(SplashActivity.class, splash.getClass());
        splash.findViewById(R.id.btnPhoneNo).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CustomerVerificationActivity.class.getName(), next.getComponent().getClassName());
        Activity a = AppHost.start(next);
        AppHost.waitFor(() -> false, 600);
        return a;
    }

    /** Waits for the name step, types the name and goes on to the e-mail step. */
    private static void nameStep(Activity a, String name) {
        assertTrue(AppHost.waitFor(() -> a.findViewById(R.id.name_et) != null, 5000));
        AppHost.waitFor(() -> false, 600);
        ((EditText) a.findViewById(R.id.name_et)).setText(name);
        a.findViewById(R.id.pv_next_fab).performClick();
        assertTrue(AppHost.waitFor(() -> a.findViewById(R.id.email_et) != null, 5000));
        AppHost.waitFor(() -> false, 600);
    }

    /** Types the e-mail, skips the referral code, picks female and waits for the city step. */
    private static void emailReferralAndGenderSteps(Activity a, String email) {
        ((EditText) a.findViewById(R.id.email_et)).setText(email);
        a.findViewById(R.id.pv_next_fab).performClick();
        assertTrue(AppHost.waitFor(() -> a.findViewById(R.id.rf_code) != null, 5000));
        AppHost.waitFor(() -> false, 600);
        a.findViewById(R.id.pv_next_fab).performClick(); // no referral code
        assertTrue(AppHost.waitFor(() -> a.findViewById(R.id.female_icon) != null, 5000));
        AppHost.waitFor(() -> false, 600);
        a.findViewById(R.id.female_icon).performClick();
        a.findViewById(R.id.pv_next_fab).performClick();
        assertTrue(AppHost.waitFor(() -> a.findViewById(R.id.city_rv) != null, 5000));
        AppHost.waitFor(() -> false, 800);
    }

    private static void enterPhoneAndOtp(Activity a, String phone) {
        enterPhoneAndOtp(a, phone, false);
    }

    /** Types the phone, then the OTP the stand-in logged (or, when wrong, that code with its first digit changed). */
    private static void enterPhoneAndOtp(Activity a, String phone, boolean wrong) {
        ((EditText) a.findViewById(R.id.ph_no)).setText(phone);
        a.findViewById(R.id.pv_next_fab).performClick();
        assertTrue(AppHost.waitFor(() -> a.findViewById(R.id.otp_text_view) != null
                && AppHost.backend().otpFor("+91" + phone) != null, 5000));
        String otp = AppHost.backend().otpFor("+91" + phone);
        if (wrong) {
            otp = (char) ('0' + (otp.charAt(0) - '0' + 1) % 10) + otp.substring(1);
        }
        ((EditText) a.findViewById(R.id.otp_text_view)).setText(otp);
    }

    private static boolean isStartScreen(Intent intent) {
        String name = intent.getComponent().getClassName();
        return name.endsWith(".TripScreenActivity") || name.endsWith(".PickupDestinationSelectActivity");
    }

    /** What Google's sign-in screen hands back: the signed-in account. */
    private static Intent googleResult(String id, String name, String email) throws Exception {
        JSONObject json = new JSONObject().put("id", id).put("displayName", name).put("email", email)
                .put("expirationTime", Long.MAX_VALUE / 2000).put("obfuscatedIdentifier", id)
                .put("grantedScopes", new org.json.JSONArray().put("profile").put("email"));
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(json.toString()));
    }

    /** A customer who signed up with Google (the phone steps of the Facebook / Google sign-in) on the stand-in. */
    private static void createSocialAccount(String phone, String name, String email, String googleId) throws IOException {
        post("send_otp_sms", "{\"phone\":\"+91" + phone + "\"}");
        String token = new com.google.gson.JsonParser().parse(post("verify_otp", "{\"phone\":\"+91" + phone + "\",\"otp\":\""
                + AppHost.backend().otpFor("+91" + phone) + "\"}")).getAsJsonObject().get("otp_token").getAsString();
        post("sessions/connect", "{\"phone\":\"+91" + phone + "\",\"otp_verification_token\":\"" + token + "\",\"name\":\""
                + name + "\",\"email\":\"" + email + "\",\"gender\":\"female\",\"oauth_id\":\"" + googleId
                + "\",\"oauth_type\":\"google\",\"app_version\":145,\"home_location\":\"DLF Phase 1, Gurgaon\","
                + "\"home_latitude\":\"28.4722\",\"home_longitude\":\"77.0924\",\"work_location\":\"Cyber City, Gurgaon\","
                + "\"work_latitude\":\"28.4950\",\"work_longitude\":\"77.0890\",\"reach_work_by\":\"32400\",\"leave_work_by\":\"64800\"}");
    }

    private static String post(String path, String json) throws IOException {
        Request request = new Request.Builder().url(AppHost.backend().url() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }
}
