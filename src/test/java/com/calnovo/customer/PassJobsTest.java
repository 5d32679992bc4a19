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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnovo.customer.activities.AllPlansActivity;
import com.calnovo.customer.activities.GenericPopup;
import com.calnovo.customer.activities.MonthlyEZPassesActivity;
import com.calnovo.customer.payments.AddMoneyActivity;
import com.calnovo.customer.activities.PurchaseSubscriptionActivity;
import com.calnovo.customer.fragments.PlansFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23 value packs, J24 monthly (EZ) pass, J25 my passes. */
@RunWith(RobolectricTestRunner.class)
public class PassJobsTest {

    private String token;

    private void signIn(String phone) throws IOException {
        AppHost.backend();
        token = AppHost.signIn(phone, "Meera Iyer", "meera" + phone + "@example.com").getToken();
    }

    /** J23: the value packs are listed, the first is bought with the terms ticked. */
    @Test
    public void buyValuePack() throws Exception {
        signIn("9876512301");
        PurchaseSubscriptionActivity purchase = openPack(0);

        click(purchase, R.id.sub_plan_btn);
        assertEquals(purchase.getString(R.string.check_tnc), toast());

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

    /** J23: a pack starting after the one already bought costs more than is left: the recharge popup, then AddMoneyActivity. */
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

    /** Opens the value packs from the all-plans screen and taps "buy" on the plan at this row. */
    private PurchaseSubscriptionActivity openPack(int row) {
        Activity passes = open(MonthlyEZPassesActivity.class);
        click(passes, R.id.cv_value_pack);
        FragmentActivity plans = (FragmentActivity) AppHost.follow(passes);
        ListView list = null;
        for (Fragment f : plans.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlansFragment) {
                list = f.getView().findViewById(R.id.list_plan);
            }
        }
        assertNotNull("no plans shown on " + AppHost.texts(plans), list);
        View item = list.getAdapter().getView(row, null, list);
        item.findViewById(R.id.pay_button).performClick();
        Intent next = shadowOf(plans).getNextStartedActivity();
        return (PurchaseSubscriptionActivity) AppHost.start(next);
    }

    private static Activity open(Class<? extends Activity> type) {
        Activity activity = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), type));
        AppHost.settle();
        return activity;
    }

    /** The text of the latest toast, whether plain or drawn in the app's own toast view. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        List<String> texts = new ArrayList<>();
        collectTexts(toast.getView(), texts);
        return String.join(" ", texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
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
