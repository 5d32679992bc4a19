package com.calnovo.customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnovo.customer.activities.GenericPopup;
import com.calnovo.customer.activities.PaymentActivity;
import com.calnovo.customer.activities.PaymentOptionActivity;
import com.calnovo.customer.activities.TransactionsActivity;
import com.calnovo.customer.activities.WalletPackagePurchaseActivity;
import com.calnovo.customer.payments.AddMoneyActivity;
import com.calnovo.customer.payments.LinkWalletCardActivity;
import com.calnovo.customer.payments.MakePaymentActivity;
import com.calnovo.customer.payments.NetbankingList;
import com.calnovo.customer.payments.PaymentActivityNew;
import com.calnovo.customer.payments.PaymentMethodActivity;
import com.simpl.android.sdk.SimplAuthorizeTransactionListener;
import com.simpl.android.sdk.SimplTransactionAuthorization;
import com.simpl.android.sdk.SimplUserApprovalListenerV2;

import in.dortarix.juspaysafe.BrowserCallback;
import in.dortarix.juspaysafe.BrowserParams;
import in.dortarix.juspaysafe.DortarixSafeBrowser;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Top up the wallet, pay a recharge by card / net banking, wallet balances and transactions. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void disconnectGateway() {
        AppHost.backend().connectGateway(null);
    }

    @Test
    public void j20TopUpByWebCheckoutEndsUnpaidWithTheGatewaysMessage() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876511001", "Meera Iyer", "meera@example.com");
        Activity payments = AppHost.start(new Intent(app, PaymentActivity.class));
        AppHost.settle();
        assertTrue(AppHost.texts(payments).toString(), AppHost.texts(payments).contains("Add 500"));

        payments.findViewById(R.id.recharge2).performClick();
        assertEquals(app.getString(R.string.invalid_amount), AppHost.toast());
        RecyclerView packages = payments.findViewById(R.id.rv_packages_bonus);
        packages.getChildAt(0).findViewById(R.id.offer_card_layout).performClick();
        assertEquals(500, next(payments, PaymentMethodActivity.class).getIntent().getIntExtra("recharge_amount", 0));

        ((TextView) payments.findViewById(R.id.user_amount2)).setText("300");
        payments.findViewById(R.id.recharge2).performClick();
        AppHost.settle();
        Activity checkout = next(payments, WalletPackagePurchaseActivity.class);
        showPage(checkout.findViewById(R.id.webview));
        assertTrue(checkout.isFinishing());
        Intent popup = shadowOf(checkout).getNextStartedActivity();
        assertEquals(GenericPopup.class.getName(), popup.getComponent().getClassName());
        assertTrue(popup.getStringExtra("mess"), popup.getStringExtra("mess").contains("stays unpaid"));
    }

    @Test
    @Config(shadows = {ApprovedSimpl.class, AuthorizingSimpl.class})
    public void j20PaidPayLaterRefreshesTheBalance() throws Exception {
        AppHost.backend().connectGateway((order, method, amount) -> true);
        AppHost.signIn("9876511002", "Ravi Menon", "ravi@example.com");
        Activity payments = AppHost.start(new Intent(app, PaymentActivity.class));
        AppHost.settle();
        assertEquals(app.getString(R.string.rupees_int_template, 2000), AppHost.text(payments, R.id.tv_amount));
        assertEquals("Real money ₹0 + Credits ₹2000", AppHost.text(payments, R.id.tv_split_amounts));

        ((TextView) payments.findViewById(R.id.user_amount2)).setText("300");
        payments.findViewById(R.id.recharge2).performClick();
        AppHost.settle();
        Activity options = next(payments, PaymentOptionActivity.class);
        options.findViewById(R.id.submit_new_bus_request).performClick();
        assertEquals(app.getString(R.string.please_select_payment_option), AppHost.toast());
        ((ListView) options.findViewById(R.id.list_time)).getChildAt(1).performClick();
        options.findViewById(R.id.submit_new_bus_request).performClick();
        giveResult(payments, options);
        AppHost.settle();

        assertEquals(app.getString(R.string.wallet_package_payment_success), AppHost.toast());
        assertEquals(app.getString(R.string.rupees_int_template, 2300), AppHost.text(payments, R.id.tv_amount));
    }

    @Test
    public void j21NetBankingPaymentEndsUnpaidWithTheFailureBanner() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876511003", "Kiran Das", "kiran@example.com");
        Activity method = addMoney(AppHost.start(new Intent(app, PaymentActivityNew.class)), "500");

        method.findViewById(R.id.more_banks_tv).performClick();
        Activity banks = next(method, NetbankingList.class);
        ListView list = banks.findViewById(R.id.netbanking_list);
        assertEquals("HDFC Bank", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        giveResult(method, banks);
        Activity pay = next(method, MakePaymentActivity.class);
        AppHost.settle();

        assertTrue(pay.isFinishing());
        giveResult(method, pay);
        assertEquals(View.VISIBLE, method.findViewById(R.id.payment_failed_layout).getVisibility());
        assertEquals(app.getString(R.string.payment_failed_msg, 500), AppHost.text(method, R.id.payment_failed_msg));
    }

    @Test
    public void j21NetBankingRequestFailingEndsThePaymentAsFailed() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876511007", "Nisha Kapoor", "nisha@example.com");
        AppHost.backend().setDown(true);
        try {
            Activity pay = AppHost.start(new Intent(app, MakePaymentActivity.class).putExtra("recharge_amount", 500)
                    .putExtra("is_net_banking_payment", true).putExtra("nb_code", "NB_HDFC"));
            AppHost.settle();

            assertEquals("Failed", AppHost.toast());
            assertTrue(pay.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
            assertTrue(shadowOf(pay).getResultIntent().getBooleanExtra("is_payment_failed", false));
        } finally {
            AppHost.backend().setDown(false);
        }
    }

    @Test
    @Config(shadows = PaidBrowser.class)
    public void j21PaidCardPaymentShowsTheSuccessOverlayAndSyncsTheWallet() throws Exception {
        AppHost.backend().connectGateway((order, method, amount) -> true);
        AppHost.signIn("9876511004", "Lata Shah", "lata@example.com");
        Activity home = AppHost.start(new Intent(app, PaymentActivityNew.class));
        Activity method = addMoney(home, "500");
        Activity add = lastAddMoney;

        method.findViewById(R.id.add_card_layout).performClick();
        Activity card = next(method, LinkWalletCardActivity.class);
        fillCard(card, "Lata Shah", "4111111111111111", "12/39", "123");
        AppHost.settle();
        // The card goes to the gateway's tokenize host, which this machine lacks: the screen stays.
        assertFalse(card.isFinishing());
        // From here on as the gateway's token would come back.
        shadowOf(method).receiveResult(card.getIntent(), Activity.RESULT_OK,
                new Intent().putExtra("token", "tok_4111").putExtra("save_card", 0).putExtra("cvv", "123"));
        Activity pay = next(method, MakePaymentActivity.class);
        AppHost.settle();
        AppHost.settle();

        assertTrue(pay.isFinishing());
        giveResult(method, pay);
        giveResult(add, method);
        giveResult(home, add);
        assertEquals(View.VISIBLE, home.findViewById(R.id.payment_success_layout).getVisibility());
        assertEquals(app.getString(R.string.payment_successful_msg, 500), AppHost.text(home, R.id.payment_successful_msg));
        AppHost.settle();
        assertEquals("2500", AppHost.text(home, R.id.balance_tv));
        assertEquals("500", AppHost.text(home, R.id.real_money_tv));
    }

    @Test
    public void j22PassbookShowsTheRechargeAndTheCredits() throws Exception {
        AppHost.backend().connectGateway((order, method, amount) -> true);
        AppHost.signIn("9876511005", "Anil Rao", "anil@example.com");
        Activity payments = AppHost.start(new Intent(app, PaymentActivity.class));
        AppHost.settle();
        ((TextView) payments.findViewById(R.id.user_amount2)).setText("400");
        payments.findViewById(R.id.recharge2).performClick();
        AppHost.settle();
        Activity checkout = next(payments, WalletPackagePurchaseActivity.class);
        showPage(checkout.findViewById(R.id.webview));
        assertEquals(app.getString(R.string.wallet_package_payment_success), AppHost.toast());

        payments.findViewById(R.id.ll_balance_container).performClick();
        Activity passbook = next(payments, TransactionsActivity.class);
        AppHost.settle();
        List<String> shown = AppHost.texts(passbook);
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.matches("Recharge W\\d+ by web")));
        assertTrue(shown.toString(), shown.contains("₹400"));
        assertTrue(shown.toString(), shown.contains("Welcome credits"));
    }

    @Test
    public void j22PassbookShowsItsPagesWhenAWalletRequestFails() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876511008", "Ritu Bose", "ritu@example.com");
        AppHost.backend().setDown(true);
        try {
            Activity passbook = AppHost.start(new Intent(app, TransactionsActivity.class));
            AppHost.settle();
            assertEquals(View.VISIBLE, passbook.findViewById(R.id.vp_transactions).getVisibility());
            assertEquals(View.GONE, passbook.findViewById(R.id.pb_loading).getVisibility());
        } finally {
            AppHost.backend().setDown(false);
        }
    }

    @Test
    public void j21AmountBelowTheMinimumOrAboveTheLimitIsRefused() throws Exception {
        AppHost.backend();
        AppHost.signIn("9876511006", "Usha Pillai", "usha@example.com");
        AppHost.follow(AppHost.launch());
        Activity add = AppHost.start(new Intent(app, AddMoneyActivity.class));
        AppHost.settle();
        typeAmount(add, "100");
        assertEquals(app.getString(R.string.error_amount), AppHost.text(add, R.id.amount_error_tv));
        typeAmount(add, "100001");
        assertEquals(app.getString(R.string.error_amount_exceed), AppHost.text(add, R.id.amount_error_tv));

        Activity shortfall = AppHost.start(new Intent(app, AddMoneyActivity.class).putExtra("item_price", 600.0));
        assertEquals("600", AppHost.text(shortfall, R.id.amount_et));
        typeAmount(shortfall, "500");
        assertEquals(String.format(app.getString(R.string.error_amount_less1), 600), AppHost.text(shortfall, R.id.amount_error_tv));
    }

    @Test
    public void j21CardFormRefusesABadNumberOrExpiry() {
        AppHost.backend();
        Activity card = AppHost.start(new Intent(app, LinkWalletCardActivity.class).putExtra("recharge_amount", 500));
        fillCard(card, "Lata Shah", "4111111111111112", "12/39", "123");
        assertEquals(View.VISIBLE, card.findViewById(R.id.number_error_tv).getVisibility());
        fillCard(card, "Lata Shah", "4111111111111111", "13/39", "123");
        assertEquals(View.VISIBLE, card.findViewById(R.id.expiry_error_tv).getVisibility());
        fillCard(card, "Lata Shah", "4111111111111111", "01/20", "123");
        assertEquals(View.VISIBLE, card.findViewById(R.id.expiry_error_tv).getVisibility());
        assertFalse(card.isFinishing());
    }

    // ---- driving the screens ----

    private Activity lastAddMoney;

    /** Payments → Add money → an amount → the payment method screen, with its options loaded. */
    private Activity addMoney(Activity home, String amount) {
        AppHost.settle();
        home.findViewById(R.id.add_money_btn).performClick();
        lastAddMoney = next(home, AddMoneyActivity.class);
        typeAmount(lastAddMoney, amount);
        Activity method = next(lastAddMoney, PaymentMethodActivity.class);
        AppHost.settle();
        return method;
    }

    private static void typeAmount(Activity add, String amount) {
        ((TextView) add.findViewById(R.id.amount_et)).setText(amount);
        add.findViewById(R.id.add_money_btn).performClick();
    }

    private static void fillCard(Activity card, String name, String number, String expiry, String cvv) {
        ((TextView) card.findViewById(R.id.name_et)).setText(name);
        ((TextView) card.findViewById(R.id.number_et)).setText(number);
        ((TextView) card.findViewById(R.id.expiry_et)).setText(expiry);
        ((TextView) card.findViewById(R.id.cvv_et)).setText(cvv);
        card.findViewById(R.id.card_pay_btn).performClick();
    }

    /** Starts the activity the screen asked for, checking it is the expected one. */
    private static Activity next(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return AppHost.start(intent);
    }

    /** Hands a finished screen's result back to the screen that started it. */
    private static void giveResult(Activity to, Activity finished) {
        assertTrue(finished.getClass().getSimpleName() + " still open", finished.isFinishing());
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Plays the WebView, which can't load pages here: fetches the page the app asked it to load
     * from the backend stand-in, ends the load and hands the page's HTML to the app's HtmlViewer.
     */
    private static void showPage(WebView web) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        String html;
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            html = response.body().string();
        }
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        Object viewer = shadowOf(web).getJavascriptInterface("HtmlViewer");
        Method getHtml = viewer.getClass().getMethod("getHtml", String.class);
        getHtml.setAccessible(true);
        getHtml.invoke(viewer, html);
        shadowOf(getMainLooper()).idle();
    }

    // ---- billing set to paid, for the tests alone ----

    /** Simpl approves the user. */
    @Implements(className = "com.simpl.android.sdk.Simpl$UserApprovalRequest")
    public static class ApprovedSimpl {
        @Implementation
        public void execute(SimplUserApprovalListenerV2 listener) {
            new android.os.Handler(getMainLooper()).post(() -> listener.onSuccess(true, null, false));
        }
    }

    /** Simpl authorizes the transaction and gives a token. */
    @Implements(className = "com.simpl.android.sdk.Simpl$TransactionRequest")
    public static class AuthorizingSimpl {
        @Implementation
        public void execute(SimplAuthorizeTransactionListener listener) throws Exception {
            Constructor<SimplTransactionAuthorization> made = SimplTransactionAuthorization.class.getDeclaredConstructor(String.class);
            made.setAccessible(true);
            SimplTransactionAuthorization authorization = made.newInstance("simpl-token-1");
            new android.os.Handler(getMainLooper()).post(() -> listener.onSuccess(authorization));
        }
    }

    /** The customer pays on the gateway's page, which then reaches the end URL. */
    @Implements(DortarixSafeBrowser.class)
    public static class PaidBrowser {
        @Implementation
        public static void start(Activity activity, BrowserParams params, BrowserCallback callback) {
            new android.os.Handler(getMainLooper()).post(() -> callback.endUrlReached(null, new JSONObject()));
        }
    }
}
