package com.calnovo.customer;

import android.app.Activity;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnovo.customer.activities.AllPlansActivity;
import com.calnovo.customer.activities.ActiveSubscriptionActivity;
import com.calnovo.customer.activities.AllPlansActivity;
import com.calnovo.customer.activities.GenericPopup;
import com.calnovo.customer.components.corporate_pass.PassWalkthroughActivity;
import com.calnovo.customer.activities.MonthlyEZPassesActivity;
import com.calnovo.customer.payments.AddMoneyActivity;
import com.calnovo.customer.activities.PurchaseSubscriptionActivity;
import com.calnovo.customer.activities.PassFlowActivity;
import com.calnovo.customer.fragments.PlansFragment;
import com.calnovo.customer.fragments.SelectHomeOfficeFragment;
import com.calnovo.customer.fragments.SelectMonthCommentFragment;
import com.calnovo.customer.fragments.SelectOfferingsTimeFragment;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Value packs, monthly (EZ) pass, my passes. */
@RunWith(RobolectricTestRunner.class)
public class PassJobsTest {

    private String token;

    private void signIn(String phone) throws IOException {
        AppHost.backend();
        token = AppHost.signIn(phone, "Meera Iyer", "meera" + phone + "@example.com").getToken();
    }

    /**
     * Picasso.with, used by the pass cards, makes a singleton that the next test's CalnovoApp.onCreate
     * would refuse; a phone would start the next run in a new process.
     */
    @After
    public void endProcess() {
        AppHost.newProcess();
    }

    /** The value packs are listed, the first is bought with the terms ticked. */
    @Test
    public void buyValuePack() throws Exception {
        signIn("9876512301");
        PurchaseSubscriptionActivity purchase = openPack(0);

        click(purchase, R.id.sub_plan_btn);
        assertEquals(purchase.getString(R.string.check_tnc), AppHost.toast());

        click(purchase, R.id.tv_tnc);
        click(purchase, R.id.sub_plan_btn);
        AppHost.settle();
        Dialog success = ShadowDialog.getLatestDialog();
        assertTrue(success.isShowing());
        assertNotNull(success.findViewById(R.id.ok_button));
        assertEquals(2000 - 499, balance(), 0.001);
        assertEquals("SILVER10", get("membership_plans/history_displayable").getAsJsonObject("active_plan")
                .getAsJsonObject("membership_plan").get("code").getAsString());
    }

    /** A pack starting after the one already bought costs more than is left: the recharge popup, then AddMoneyActivity. */
    @Test
    public void valuePackOnShortBalanceAsksForRecharge() throws Exception {
        signIn("9876512302");
        String[] end = post("membership_plans/12/buy", "{}").get("expired_at").getAsString().split("-");
        PurchaseSubscriptionActivity purchase = openPack(0);

        click(purchase, R.id.sub_starting_from_tv);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(Integer.parseInt(end[0]), Integer.parseInt(end[1]) - 1, Integer.parseInt(end[2]) + 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(purchase, R.id.tv_tnc);
        click(purchase, R.id.sub_plan_btn);
        AppHost.settle();

        Intent popup = shadowOf(purchase).getNextStartedActivityForResult().intent;
        assertEquals(GenericPopup.class.getName(), popup.getComponent().getClassName());
        assertEquals("recharge_wallet", popup.getStringExtra("open_class"));
        assertEquals(purchase.getString(R.string.insufficient_balance), popup.getStringExtra("mess"));
        shadowOf(purchase).receiveResult(popup, Activity.RESULT_OK, null);
        Intent recharge = shadowOf(purchase).getNextStartedActivity();
        assertEquals(AddMoneyActivity.class.getName(), recharge.getComponent().getClassName());
        assertEquals(499, recharge.getDoubleExtra("item_price", 0), 0.001);
    }

    /** The first month (from today), its comment, home and office from the profile, a route, the offering and a pickup time; the pass is bought. */
    @Test
    public void buildAndBuyMonthlyPass() throws Exception {
        signIn("9876512303");
        FragmentActivity flow = (FragmentActivity) openPlan(R.id.cv_ez_pass, 0);
        assertTrue(flow instanceof PassFlowActivity);
        AppHost.settle();
        SelectMonthCommentFragment month = fragment(flow, SelectMonthCommentFragment.class);
        tapRow(month.getView().findViewById(R.id.list_month), 0);
        ((EditText) month.getView().findViewById(R.id.additional_comments)).setText("Near the front door");
        next(flow);

        chooseRouteAndTime(flow);
        next(flow);
        PurchaseSubscriptionActivity purchase = (PurchaseSubscriptionActivity) AppHost.start(
                shadowOf(flow).getNextStartedActivityForResult().intent);
        AppHost.settle();
        click(purchase, R.id.sub_plan_btn);
        AppHost.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
        JsonObject pass = get("customers/purchased_passes").getAsJsonObject("ez_pass").getAsJsonArray("active").get(0).getAsJsonObject();
        assertEquals("Near the front door", pass.get("customer_comments").getAsString());
        assertEquals(2000 - pass.get("employee_deductible_amount").getAsDouble(), balance(), 0.001);
    }

    /** The time dialog refuses "done" without a time; a flow swiped past the month page refuses "create". */
    @Test
    public void monthlyPassNeedsTimeAndMonth() throws Exception {
        signIn("9876512304");
        FragmentActivity flow = (FragmentActivity) openPlan(R.id.cv_ez_pass, 0);
        AppHost.settle();
        ((ViewPager) flow.findViewById(R.id.view_pager)).setCurrentItem(1);
        fragment(flow, SelectHomeOfficeFragment.class).checkIfBothSelected();
        chooseRouteAndTime(flow);
        next(flow);
        assertEquals("Please select a monthly offering.", AppHost.toast());
    }

    /** On the home/office page: the first route, Next, then the first pickup time of the offering page. */
    private void chooseRouteAndTime(FragmentActivity flow) {
        AppHost.settle();
        tapRow(fragment(flow, SelectHomeOfficeFragment.class).getView().findViewById(R.id.list_routes), 0);
        next(flow);
        AppHost.settle();
        SelectOfferingsTimeFragment offering = fragment(flow, SelectOfferingsTimeFragment.class);
        ListView offerings = offering.getView().findViewById(R.id.list_offerrings);
        if (offerings.getAdapter().getCount() > 1) {
            tapRow(offerings, 0);
        }
        offering.getView().findViewById(R.id.sub_starting_from_lv).performClick();
        Intent request = shadowOf(flow).getNextStartedActivityForResult().intent;
        Activity time = AppHost.start(request);
        click(time, R.id.submit_new_bus_request);
        assertEquals(time.getString(R.string.please_select_time), AppHost.toast());
        tapRow(time.findViewById(R.id.list_time), 0);
        click(time, R.id.submit_new_bus_request);
        shadowOf(flow).receiveResult(request, Activity.RESULT_OK, shadowOf(time).getResultIntent());
    }

    /** The pass flow's own Next / Create button (the month page has a button with the same id). */
    private static void next(FragmentActivity flow) {
        ViewGroup parent = (ViewGroup) flow.findViewById(R.id.view_pager).getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i).getId() == R.id.next_btn) {
                assertEquals(View.VISIBLE, parent.getChildAt(i).getVisibility());
                parent.getChildAt(i).performClick();
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on " + AppHost.texts(activity));
    }

    /** Taps a list row as shown, or as its adapter draws it when the list has not laid it out. */
    private static void tapRow(ListView list, int row) {
        assertTrue("list has no row " + row, list.getAdapter().getCount() > row);
        View item = list.getChildCount() > row ? list.getChildAt(row) : list.getAdapter().getView(row, null, list);
        item.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The passes bought are stacked as cards; a card opens its details; the entry cards lead to the value packs, the
     * monthly pass and the corporate pass enrolment.
     */
    @Test
    public void seeMyPasses() throws Exception {
        signIn("9876512305");
        post("membership_plans/11/buy", "{}");
        post("corporate_customers/create_pass", "{\"route_group_id\":\"1\",\"pickup_stop_id\":\"105\",\"drop_stop_id\":\"106\","
                + "\"customer_pass\":true,\"pickup_time\":\"08:15 AM - 08:15 AM\"}");
        Activity passes = open(MonthlyEZPassesActivity.class);

        ViewPager stack = passes.findViewById(R.id.stacked_card_view);
        assertEquals(View.VISIBLE, stack.getVisibility());
        assertEquals(2, stack.getAdapter().getCount());
        List<String> shown = AppHost.texts(passes);
        assertTrue(shown.toString(), shown.contains("Sohna Road to Cyber City") && shown.contains("Silver 10 rides"));

        View packCard = null;
        for (int i = 0; i < stack.getChildCount(); i++) {
            TextView name = stack.getChildAt(i).findViewById(R.id.purchased_pass_name);
            if ("Silver 10 rides".equals(name.getText().toString())) {
                packCard = stack.getChildAt(i);
            }
        }
        packCard.performClick();
        Activity details = AppHost.follow(passes);
        assertTrue(details instanceof ActiveSubscriptionActivity);
        assertTrue(AppHost.texts(details).contains("Silver 10 rides"));

        assertEquals(AllPlansActivity.class, nextOnClick(passes, R.id.cv_value_pack).getClass());
        assertEquals(AllPlansActivity.class, nextOnClick(passes, R.id.cv_ez_pass).getClass());
        assertEquals(PassWalkthroughActivity.class, nextOnClick(passes, R.id.cv_corporate_pass).getClass());
    }

    /** The passes tab (ActiveSubscriptionActivity) shows the pass from membership_plans/history_displayable. */
    @Test
    public void passesTabShowsTheActivePass() throws Exception {
        signIn("9876512306");
        post("corporate_customers/create_pass", "{\"route_group_id\":\"1\",\"pickup_stop_id\":\"105\",\"drop_stop_id\":\"106\","
                + "\"customer_pass\":true,\"pickup_time\":\"08:15 AM - 08:15 AM\"}");
        Activity tab = open(ActiveSubscriptionActivity.class);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.active_pass_ll).getVisibility());
        assertTrue(AppHost.texts(tab).toString(), AppHost.texts(tab).contains("Sohna Road to Cyber City"));
    }

    private static Activity nextOnClick(Activity activity, int id) {
        click(activity, id);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return AppHost.start(next);
    }

    /** Opens the passes screen, taps an entry card and "buy" on the plan at this row. */
    private Activity openPlan(int card, int row) {
        Activity passes = open(MonthlyEZPassesActivity.class);
        click(passes, card);
        FragmentActivity plans = (FragmentActivity) AppHost.follow(passes);
        ListView list = fragment(plans, PlansFragment.class).getView().findViewById(R.id.list_plan);
        list.getAdapter().getView(row, null, list).findViewById(R.id.pay_button).performClick();
        return AppHost.start(shadowOf(plans).getNextStartedActivity());
    }

    private PurchaseSubscriptionActivity openPack(int row) {
        return (PurchaseSubscriptionActivity) openPlan(R.id.cv_value_pack, row);
    }

    private static Activity open(Class<? extends Activity> type) {
        Activity activity = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), type));
        AppHost.settle();
        return activity;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private double balance() throws IOException {
        return get("customers/wallets").getAsJsonArray("multi_currency_balances").get(0).getAsJsonObject()
                .get("balance").getAsDouble();
    }

    private JsonObject post(String path, String json) throws IOException {
        Request request = new Request.Builder().url(AppHost.backend().url() + path).header("Authorization", token)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JsonParser().parse(response.body().string()).getAsJsonObject();
        }
    }

    /** Reads the stand-in's state as this customer. */
    private JsonObject get(String path) throws IOException {
        Request request = new Request.Builder().url(AppHost.backend().url() + path).header("Authorization", token).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JsonParser().parse(response.body().string()).getAsJsonObject();
        }
    }
}
