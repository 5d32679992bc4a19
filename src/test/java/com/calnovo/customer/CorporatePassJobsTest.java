package com.calnovo.customer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calnovo.customer.activities.MonthlyEZPassesActivity;
import com.calnovo.customer.activities.PaymentActivity;
import com.calnovo.customer.components.corporate_pass.PassConfirmationActivity;
import com.calnovo.customer.components.corporate_pass.PassViewerActivity;
import com.calnovo.customer.components.corporate_pass.PassWalkthroughActivity;
import com.calnovo.customer.components.corporate_pass.SelectCompanyActivity;
import com.calnovo.customer.components.corporate_pass.VerifyMailActivity;
import com.calnovo.customer.activities.signuprevamp.MapLocationSelectActivity;
import com.calnovo.customer.components.corporate_pass.select_stops.AddonsFragment;
import com.calnovo.customer.components.corporate_pass.select_stops.MainActivity;
import com.calnovo.customer.components.corporate_pass.select_stops.SelectRouteFragment;
import com.calnovo.customer.components.corporate_pass.select_stops.SelectStopsFragment;
import com.calnovo.models.Place;
import com.google.android.gms.maps.model.LatLng;
import com.calnovo.customer.components.corporate_pass.select_stops.events.ConfirmButtonClick;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Enrol in the corporate pass, its stops, route and add-ons, manage it. */
@RunWith(RobolectricTestRunner.class)
public class CorporatePassJobsTest {

    private static final String EMAIL = "@acme.example";

    private String token;

    /** The company takes passes until the 32nd, a day after every day of a month: the tests run on any day. */
    private void signIn(String phone) throws IOException {
        AppHost.backend().setEnrollmentCutOffDay(1, 32);
        token = AppHost.signIn(phone, "Kabir Shah", "kabir" + phone + "@example.com").getToken();
    }

    @After
    public void endProcess() {
        AppHost.newProcess();
    }

    /** Walkthrough, the company found by search, the work e-mail and the code it received; on to the stops. */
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

    /** A malformed e-mail and an empty code are refused on the phone; a wrong code by the server. */
    @Test
    public void enrolmentInputMistakes() throws Exception {
        signIn("9876512402");
        VerifyMailActivity verify = chooseCompany();

        type(verify, R.id.email, "kabir shah");
        click(verify, R.id.submit);
        assertEquals(verify.getString(R.string.corporate_pass_empty_email), AppHost.toast());

        type(verify, R.id.email, "kabir.s");
        click(verify, R.id.submit);
        AppHost.settle();
        click(verify, R.id.verify);
        assertEquals(verify.getString(R.string.corporate_pass_empty_verification_code), AppHost.toast());

        type(verify, R.id.verification_code, "000000".equals(AppHost.backend().emailCodeFor("kabir.s" + EMAIL)) ? "111111" : "000000");
        click(verify, R.id.verify);
        AppHost.settle();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(AppHost.texts(verify).toString() + dialogTexts(error),
                dialogTexts(error).contains(verify.getString(R.string.corporate_pass_verification_code_invalid)));
    }

    /** The viewer draws the approved pass of this month from company_details; discontinue reaches the stand-in and redraws with the company's contacts. */
    @Test
    public void manageCorporatePass() throws Exception {
        signIn("9876512403");
        enrol("kabir.m");
        passOfThisMonth("\"pickup_stop_id\":\"105\",\"offering_price_rule_id\":\"31\"");

        Activity viewer = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PassViewerActivity.class));
        AppHost.settle();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.current_pass_container).getVisibility());
        assertTrue(AppHost.texts(viewer).toString(), AppHost.texts(viewer).contains(viewer.getString(R.string.corporate_pass_status_approved)));

        click(viewer, R.id.discontinue);
        ShadowDialog.getLatestDialog().findViewById(R.id.proceed).performClick();
        AppHost.settle();
        assertTrue(AppHost.texts(viewer).toString(),
                AppHost.texts(viewer).contains(viewer.getString(R.string.corporate_pass_status_discontinued_title)));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.contacts).getVisibility());
        assertEquals("transport@acme.example", AppHost.text(viewer, R.id.company_email));
        assertEquals("+919811100001", AppHost.text(viewer, R.id.company_phone));
    }

    /**
     * Home from the place search, an office, the itinerary, both legs' routes, an offering, an add-on and both
     * pickup times; the price is asked for, the pass created and the viewer opened. Confirming before home and office
     * are chosen (the event both confirm buttons post) is refused with the code's own messages.
     */
    @Test
    public void choosePassStopsRouteAndAddons() throws Exception {
        signIn("9876512404");
        enrol("kabir.p");
        MainActivity main = (MainActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        AppHost.settle();
        ViewPager pager = main.findViewById(R.id.view_pager);
        assertEquals(5, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        AppHost.settle();
        RecyclerView stops = fragment(main, SelectStopsFragment.class).getView().findViewById(R.id.list);

        EventBus.getDefault().post(new ConfirmButtonClick());
        assertEquals(main.getString(R.string.corporate_pass_error_home_not_selected), AppHost.toast());
        chooseHome(main, stops);
        EventBus.getDefault().post(new ConfirmButtonClick());
        assertEquals(main.getString(R.string.corporate_pass_error_office_not_selected), AppHost.toast());
        chooseOffice(stops);
        tapRow(stops, rowWith(stops, "SKP"));
        tapRow(stops, rowWith(stops, "Next"));
        AppHost.settle();
        click(routePage(main, true).findViewById(R.id.button));
        click(routePage(main, false).findViewById(R.id.button));
        assertEquals(4, pager.getCurrentItem());
        AppHost.settle();
        View addons = fragment(main, AddonsFragment.class).getView();
        click(((ViewGroup) addons.findViewById(R.id.offerings)).getChildAt(0));
        click(((ViewGroup) addons.findViewById(R.id.addons)).getChildAt(0));
        chooseTime(main, addons.findViewById(R.id.sub_starting_from_lv));
        chooseTime(main, addons.findViewById(R.id.sub_starting_to_lv));
        click(addons.findViewById(R.id.button));

        Activity confirmation = opened(PassConfirmationActivity.class);
        click(confirmation.findViewById(R.id.create));
        Activity viewer = opened(PassViewerActivity.class);
        AppHost.settle();
        JsonObject pass = new JsonParser().parse(AppHost.get(token, "corporate_customers/company_details")).getAsJsonObject()
                .getAsJsonArray("pass_details").get(0).getAsJsonObject();
        assertEquals("105-106 route 1, back 2, offering 31, add-on 41, DLF Phase 1, Gurgaon",
                pass.get("pickup_point_id").getAsString() + "-" + pass.get("drop_point_id").getAsString() + " route "
                        + pass.get("route_group_id").getAsString() + ", back " + pass.get("return_route_group_id").getAsString()
                        + ", offering " + pass.get("offering_price_rule_id").getAsString() + ", add-on "
                        + pass.getAsJsonArray("value_packs").get(0).getAsJsonObject().get("value_pack_id").getAsString()
                        + ", " + pass.get("home_location").getAsString());
        assertTrue(AppHost.texts(confirmation).toString(), AppHost.texts(confirmation).contains(
                confirmation.getString(R.string.Rs) + pass.get("employee_deductible_amount").getAsInt()));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.upcoming_pass_container).getVisibility());
    }

    /** The stops screen's header shows the user's name and work e-mail. */
    @Test
    public void stopsHeaderShowsUser() throws Exception {
        signIn("9876512407");
        enrol("kabir.h");
        Activity main = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        AppHost.settle();
        assertEquals("Kabir Shah", AppHost.text(main, R.id.user_name));
        assertEquals("kabir.h" + EMAIL, AppHost.text(main, R.id.email));
    }

    /**
     * Renew asks the price; its dialog's "edit" opens the stops in edit mode, whose confirmation edits the
     * pass; renewing then adds next month's pass and the viewer redraws with it; "change job" opens the companies.
     */
    @Test
    public void renewEditAndChangeJob() throws Exception {
        signIn("9876512405");
        enrol("kabir.r");
        passOfThisMonth("\"pickup_stop_id\":\"105\",\"offering_price_rule_id\":\"31\",\"return_route_group_id\":\"2\","
                + "\"home_location\":\"DLF Phase 1, Gurgaon\",\"home_lat_long\":\"28.4722,77.0924\"");
        Activity viewer = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PassViewerActivity.class));
        AppHost.settle();

        click(viewer.findViewById(R.id.renew));
        AppHost.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_details).performClick();
        MainActivity main = (MainActivity) opened(MainActivity.class);
        AppHost.settle();
        ViewPager pager = main.findViewById(R.id.view_pager);
        pager.setCurrentItem(4);
        AppHost.settle();
        View addons = fragment(main, AddonsFragment.class).getView();
        chooseTime(main, addons.findViewById(R.id.sub_starting_from_lv));
        String time = ((TextView) addons.findViewById(R.id.sub_starting_from_tv)).getText().toString();
        click(addons.findViewById(R.id.button));
        click(opened(PassConfirmationActivity.class).findViewById(R.id.create));
        viewer = opened(PassViewerActivity.class);
        AppHost.settle();
        assertTrue(passes().get(0).getAsJsonObject().get("pickup_time").getAsString().startsWith(time));

        click(viewer.findViewById(R.id.renew));
        AppHost.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.create).performClick();
        AppHost.settle();
        assertEquals(2, passes().size());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.upcoming_pass_container).getVisibility());

        click(viewer.findViewById(R.id.renew_pass));
        SelectCompanyActivity select = (SelectCompanyActivity) opened(SelectCompanyActivity.class);
        AppHost.settle();
        tapRow(select.findViewById(R.id.company_list), 0);
        Intent stops = shadowOf(select).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), stops.getComponent().getClassName());
        assertTrue(stops.getBooleanExtra("change_job", false));
    }

    /** A pass that costs more than the wallet holds is issued unpaid; the viewer's pay button opens PaymentActivity. */
    @Test
    public void payButtonOnShortBalance() throws Exception {
        signIn("9876512406");
        enrol("kabir.w");
        passOfThisMonth("\"pickup_stop_id\":\"109\",\"offering_price_rule_id\":\"32\",\"return_route_group_id\":\"2\","
                + "\"selected_value_packs\":[\"41\"]");
        JsonObject pass = passes().get(0).getAsJsonObject();
        assertTrue(pass.get("employee_deductible_amount").getAsDouble() > 2000 && !pass.get("paid_for_pass").getAsBoolean());
        Activity viewer = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PassViewerActivity.class));
        AppHost.settle();

        View pay = viewer.findViewById(R.id.payment_current_button);
        assertEquals(View.VISIBLE, pay.getVisibility());
        click(pay);
        assertEquals(PaymentActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    /** A pass of the route 1 to Cyber City from today to a month on, bought over the server API. */
    private void passOfThisMonth(String fields) throws IOException {
        java.time.LocalDate today = java.time.LocalDate.now(java.time.ZoneId.of("Asia/Kolkata"));
        post("corporate_customers/create_pass", "{\"route_group_id\":\"1\",\"drop_stop_id\":\"106\",\"pickup_time\":\"08:15 AM - 08:15 AM\","
                + "\"pass_start_date\":\"" + today + "\",\"pass_end_date\":\"" + today.plusMonths(1).minusDays(1) + "\"," + fields + "}", "POST");
    }

    private com.google.gson.JsonArray passes() throws IOException {
        return new JsonParser().parse(AppHost.get(token, "corporate_customers/company_details")).getAsJsonObject().getAsJsonArray("pass_details");
    }

    /** Settles, then starts the latest screen the app asked for, which must be of this type. */
    private static Activity opened(Class<? extends Activity> type) {
        AppHost.settle();
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens asked for earlier (opened for a result) were handled already
        }
        assertEquals(type.getName(), last == null ? null : last.getComponent().getClassName());
        return AppHost.start(last);
    }

    /** Opens a pickup time list of the add-ons page, taps its first time and hands the choice back. */
    private static void chooseTime(MainActivity main, View field) {
        click(field);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity time = AppHost.start(request);
        View first = ((android.widget.ListView) time.findViewById(R.id.list_time)).getAdapter().getView(0, null, time.findViewById(R.id.list_time));
        click(first);
        click(time.findViewById(R.id.submit_new_bus_request));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(time).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enrol(String local) throws IOException {
        post("corporate_customers/register", "{\"company_id\":1,\"corporate_email_id\":\"" + local + EMAIL + "\"}", "POST");
        post("corporate_customers/verify_code", "{\"code\":\"" + AppHost.backend().emailCodeFor(local + EMAIL) + "\"}", "PUT");
    }

    /** Taps the home row; the place search's answer (the map screen can't draw here) comes back through StopPickerActivity. */
    private static void chooseHome(MainActivity main, RecyclerView stops) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        tapRow(stops, rowWith(stops, main.getString(R.string.corporate_pass_select_home_location)));
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity picker = AppHost.start(pick);
        Intent map = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MapLocationSelectActivity.class.getName(), map.getComponent().getClassName());
        shadowOf(picker).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra(MapLocationSelectActivity.PLACE,
                new Place(null, new LatLng(28.4722, 77.0924), null, "DLF Phase 1, Gurgaon")));
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.settle();
    }

    private static void chooseOffice(RecyclerView stops) {
        tapRow(stops, rowWith(stops, stops.getContext().getString(R.string.corporate_pass_select_work_location)));
        Dialog offices = ShadowDialog.getLatestDialog();
        RecyclerView list = offices.findViewById(R.id.list);
        tapRow(list, 0);
        offices.findViewById(R.id.confirm).performClick();
        AppHost.settle();
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The route page of one leg: home to office, or office to home. */
    private static View routePage(FragmentActivity activity, boolean homeToOffice) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SelectRouteFragment && f.getArguments().getBoolean("is_pickup") == homeToOffice) {
                return f.getView();
            }
        }
        throw new AssertionError("no route page");
    }

    /** The position of the first row of a list that shows this text. */
    private static int rowWith(RecyclerView list, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.find(list.getChildAt(i), text) != null) {
                return list.getChildAdapterPosition(list.getChildAt(i));
            }
        }
        throw new AssertionError("no row " + text + " in " + AppHost.textsOf(list));
    }

    private static void tapRow(RecyclerView list, int position) {
        layout(list);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        View button = row.itemView.findViewById(R.id.button);
        (button != null ? button : row.itemView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 5000);
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
