/*
 * Runs one recharge payment of rechargeAmount and reports the outcome to the calling activity
 * through setResult. onCreate picks a flow from the intent flags: Simpl approval then
 * authorization, a wallet page loaded in the WebView whose HTML comes back through a JavaScript
 * bridge, or a server order for card, net banking or other wallets that is then finished in
 * DortarixSafeBrowser. Every flow that reaches paymentSuccess or paymentFailure starts
 * handleTimeAndStatus, which polls the order status by orderId for up to 70 seconds. The shared
 * fields orderId, paymentResponse, isBackPressed and isBrowserOpen tie the back button, the
 * browser and the polling together.
 */
package com.calnovo.customer.payments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.simpl.android.sdk.Simpl;
import com.simpl.android.sdk.SimplAuthorizeTransactionListener;
import com.simpl.android.sdk.SimplTransactionAuthorization;
import com.simpl.android.sdk.SimplUser;
import com.simpl.android.sdk.SimplUserApprovalListenerV2;
import com.calnovo.api.ApiConstants;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.BaseCustomerActivity;
import com.calnovo.customer.activities.GenericPopup;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.widget.ToastFactory;

import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.juspaysafe.BrowserCallback;
import in.dortarix.juspaysafe.BrowserParams;
import in.dortarix.juspaysafe.DortarixSafeBrowser;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import retrofit2.Response;

import roboguice.inject.InjectView;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MakePaymentActivity extends BaseCustomerActivity {

    /**
     * Gateway codes; whichever one onCreate stores in paymentGateway goes back to the caller as
     * the "payment_gateway" extra on success.
     */
    private static final String PAYMENT_GATEWAY_CARD = "card";
    private static final String PAYMENT_GATEWAY_PAYTM = "paytm";
    private static final String PAYMENT_GATEWAY_NB = "netbanking";
    private static final String PAYMENT_GATEWAY_JIO = "jiowallet";
    private static final String PAYMENT_GATEWAY_SIMPL = "simpl";

    @InjectView(R.id.webview)
    private WebView webView;

    @InjectView(R.id.successTv)
    private TextView successTv;

    @InjectView(R.id.failTv)
    private TextView failTv;

    @InjectView(R.id.progress_layout)
    private RelativeLayout progressLayout;

    @InjectView(R.id.progress_bar)
    private ProgressBar progressBar;

    @InjectView(R.id.imgBack)
    private RelativeLayout imgBack;

    @InjectView(R.id.no_internet_layout)
    private RelativeLayout no_internet_layout;

    @InjectView(R.id.button_ok)
    private Button button_ok;

    @InjectView(R.id.payment_processing_msg)
    private TextView paymentProcessingMsg;

    @Inject
    Api mApi;

    @Inject
    LoginPreferences loginPreferences;
    @Inject
    private WalletProvider walletProvider;

    Activity mActivity;

    /**
     * First HTML snapshot received from the wallet page, kept so the second snapshot can be
     * compared against it.
     */
    private String firstHtml = "";
    /**
     * Number of HTML snapshots getHtml has handled; the redirect check only looks at the second
     * one.
     */
    int count = 0;
    String TAG = MakePaymentActivity.class.getSimpleName();
    /**
     * Set once the safe browser reaches an end URL; from then on, back only shows an info toast
     * instead of offering to cancel.
     */
    boolean isOtpEntered = false;
    /**
     * Ticks of the status timer, one per second; this class never resets it.
     */
    int seconds = 0;
    /**
     * Last status returned by getPaymentStatus; it starts as "unpaid" so the timer keeps polling
     * until the server reports something else.
     */
    String walletOrderStatus = "unpaid";
    /**
     * Set on back press so startJusPaysafeBrowser and the Simpl flow stop; choosing "No" in the
     * cancel dialog clears it only while the browser is closed.
     */
    private boolean isBackPressed = false;
    /**
     * Set when the safe browser starts and never cleared here; it keeps the no-internet overlay
     * hidden and stops the cancel dialog from reopening the browser.
     */
    private boolean isBrowserOpen = false;
    NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
    /**
     * Server order for card, net banking and non-"paytm" wallets; startJusPaysafeBrowser and
     * onTransactionAborted read it, so it must be set before either runs.
     */
    PaymentResponse paymentResponse = null;
    private String paymentGateway;
    WalletOptions.WalletTypes walletDetail;
    boolean isCardPayment;
    boolean isWalletPayment;
    boolean isNetBankingPayment;
    boolean isSimplPayment;
    int rechargeAmount;
    String paymentPath;
    CardDetail cardDetail;
    /**
     * Order being paid, taken from the server order, the wallet page URL or the Simpl response
     * header; the status timer and the cancel dialog rely on it.
     */
    String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_payment);
        mActivity = this;

        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.MULTIPLY);
        Intent intent = getIntent();

        isCardPayment = intent.getBooleanExtra("is_card_payment", false);
        isWalletPayment = intent.getBooleanExtra("is_wallet_payment", false);
        isNetBankingPayment = intent.getBooleanExtra("is_net_banking_payment", false);
        isSimplPayment = intent.getBooleanExtra("is_simpl_payment", false);
        // Falls back to 500 when the caller sends no amount.
        rechargeAmount = intent.getIntExtra("recharge_amount", 500);
        paymentPath = intent.getStringExtra("payment_path");
        walletDetail = (WalletOptions.WalletTypes) intent.getSerializableExtra("wallet_detail");
        cardDetail = (CardDetail) intent.getSerializableExtra("card_detail");

        // Each flag is checked on its own, so if several are true, several flows start and
        // paymentGateway holds the last match.
        if (isSimplPayment) {
            paymentGateway = "simpl";
            checkSimpleValidityAndPay();
        }
        if (isWalletPayment) {
            // A wallet code equal to "paytm", in any case, uses the page-based flow; any other
            // code creates a server order. walletDetail must be present whenever is_wallet_payment
            // is true.
            if (walletDetail.getCode().equalsIgnoreCase("paytm")) {
                paymentGateway = PAYMENT_GATEWAY_PAYTM;
                makeWalletPayment();
            } else {
                paymentGateway = PAYMENT_GATEWAY_JIO;
                makeWalletPayment(walletDetail.getCode());
            }
        }
        if (isCardPayment) {
            paymentGateway = PAYMENT_GATEWAY_CARD;
            makeCardPayment();
        }
        if (isNetBankingPayment) {
            paymentGateway = PAYMENT_GATEWAY_NB;
            // The "nb_code" extra becomes the payment method of the net banking order.
            makeNetbankingPayment(intent.getStringExtra("nb_code"));
        }
        imgBack.setOnClickListener(view -> handleBackPress());
        // The OK button belongs to the no-internet overlay and ends the screen with a failure
        // result.
        button_ok.setOnClickListener(view -> walletOrderFailed());
    }

    /**
     * INVISIBLE rather than GONE keeps the WebView's layout space while the spinner shows.
     */
    final void showProgressBar() {
        progressLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
    }

    /**
     * Only the wallet page load passes true; every other caller keeps the WebView hidden.
     */
    final void hideProgressBar(boolean makeVisible) {
        progressLayout.setVisibility(View.GONE);
        if (makeVisible) {
            webView.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Runs on the UI thread because getHtml calls it from the JavaScript bridge. A redirection
     * error shows only the toast; any other error also opens GenericPopup with error as title and
     * msg as message. Both cases then start status polling through paymentFailure.
     */
    private void onError(String error, String msg) {
        runOnUiThread(() -> {
            ToastFactory.showErrorToast(mActivity, "Failed");
            if (!error.equals(getString(R.string.redirection_error))) {
                Intent intent = new Intent(this, GenericPopup.class);
                intent.putExtra("popup_resource", R.layout.new_popup_dialog);
                intent.putExtra("btn_yes", true);
                intent.putExtra("yes_btn_txt", getString(R.string.ok));
                intent.putExtra("title", error);
                intent.putExtra("mess", msg);
                intent.putExtra("image", false);
                startActivity(intent);
            }
            paymentFailure();
        });
    }

    /**
     * Registered as "HtmlViewer" on the page; getHtml receives the whole document markup each time
     * transferHtmlFromWebview runs.
     */
    private class HtmlTransferInterface {
        private Context context;

        public HtmlTransferInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void getHtml(String html) {
            Log.d("HtmlViewer", html);

            // With count 0 the markup is stored and count becomes 1. If the next snapshot is
            // identical, the page never moved on and the redirection error ends the flow. A
            // different second snapshot sets count to 2, and later snapshots skip this check.
            if (count == 1 && html.equals(firstHtml)) {
                String error = getString(R.string.redirection_error);
                String msg = getString(R.string.wallet_package_payment_error_redirecting);
                onError(error, msg);
                return;
            } else if (count == 0) {
                firstHtml = html;
            }
            count++;
            Document document = Jsoup.parse(html);
            if (document != null) {
                // An img with alt "failed" marks a failed payment. The message is the second p
                // inside div#response with "MSG: " removed, so "MSG: Declined" becomes "Declined".
                // Without div#response the code falls through to the success check.
                Element failed = document.select("img[alt=failed]").first();
                String error = getString(R.string.transaction_error);
                String msg = getString(R.string.wallet_package_payment_error);
                if (failed != null && document.body() != null) {
                    Element element = document.select("div[id=response]").first();
                    if (element != null) {
                        Elements select = element.getElementsByTag("p");
                        if (select != null && select.size() > 1) {
                            msg = select.get(1).text().replace("MSG: ", "");
                        }
                        onError(error, msg);
                        return;
                    }
                }
                // An img with alt "success" starts paymentSuccess on the UI thread; a page with
                // neither marker is ignored until the next page load.
                Element success = document.select("img[alt=success]").first();
                if (success != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            paymentSuccess();

                        }
                    });
                }
            }
        }
    }

    private void transferHtmlFromWebview() {
        // Both branches send the inner HTML of the html element, wrapped again in html tags, to
        // getHtml. They differ only in whether the bridge is reached by name or through window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.loadUrl("javascript:HtmlViewer.getHtml('<html>'+" +
                    "document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        } else {
            webView.loadUrl("javascript:window.HtmlViewer.getHtml('<html>'+" +
                    "document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        }
    }

    private void checkSimpleValidityAndPay() {
        // Simpl gets the last ten characters of the stored phone number, so a 13-character number
        // with a 3-character prefix gives its 10 digits. The stored number must have at least ten
        // characters or substring throws.
        SimplUser simplUser = new SimplUser(loginPreferences.getEmail(), loginPreferences.getPhoneNumber().substring(loginPreferences.getPhoneNumber().length() - 10));
        showProgressBar();
        // If the user is approved and has not pressed back, authorization follows. Otherwise, or
        // on error, paymentFailure starts status polling.
        Simpl.getInstance().isUserApproved(simplUser).execute(new SimplUserApprovalListenerV2() {

            @Override
            public void onSuccess(boolean isApproved, String message, boolean isEnabled) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar(false);
                    }
                });
                if (isApproved && !isBackPressed) {
                    makeSimplPayment();
                } else {
                    paymentFailure();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar(false);
                        paymentFailure();
                    }
                });

            }
        });
    }

    private void makeSimplPayment() {
        // The amount is sent multiplied by 100, so a recharge of 500 is authorized as 50000.
        Simpl.getInstance().authorizeTransaction(mActivity, (rechargeAmount * 100)).execute(new SimplAuthorizeTransactionListener() {
            @Override
            public void onSuccess(SimplTransactionAuthorization transactionToken) {
                // The transaction token is posted with the amount and SSO token. The X-Order-Id
                // response header becomes orderId, which paymentSuccess then polls.
                mApi.getWalletApi().updateSimpleWallet(rechargeAmount, "simpl", transactionToken.getTransactionToken(), loginPreferences.getSsoToken()).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(() -> mActivity.runOnUiThread(() -> showProgressBar())).subscribe(new NetworkSubscriber<Response<Object>>(mActivity, true) {
                    @Override
                    public void onCompleted() {
                        mActivity.runOnUiThread(() -> hideProgressBar(false));
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        mActivity.runOnUiThread(() -> hideProgressBar(false));
                    }

                    @Override
                    public void onNext(Response<Object> t) {
                        Log.d(TAG, "a " + t);
                        Headers headers = t.headers();
                        Log.d(TAG, "X-Order-Id: " + headers.get("X-Order-Id"));
                        orderId = headers.get("X-Order-Id");
                        paymentSuccess();
                    }
                });
            }

            // If authorization fails, the screen finishes with a failure result without polling.
            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, "fail", throwable);
                mActivity.runOnUiThread(() -> walletOrderFailed());
            }
        });
    }

    /**
     * This does not finish the screen. It hides the failure text, starts polling and syncs the
     * wallet, and the final result comes from the polled status.
     */
    final void paymentSuccess() {
        webView.setVisibility(View.GONE);
        failTv.setVisibility(View.GONE);
        handleTimeAndStatus();
        walletProvider.sync();
    }

    /**
     * This starts the same polling as paymentSuccess, so a failure seen on the page can still end
     * as success if the server reports "paid".
     */
    private void paymentFailure() {
        successTv.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        handleTimeAndStatus();
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * The flag is set first so a pending browser start or Simpl authorization is skipped. After an
     * end URL or while offline, the user can't cancel; otherwise a confirmation dialog appears.
     */
    private void handleBackPress() {
        isBackPressed = true;
        if (isOtpEntered || !NetworkUtils.isConnected(mActivity)) {
            ToastFactory.showInfoToast(mActivity, getString(R.string.payment_processing_msg_backpress));
        } else {
            new AlertDialog.Builder(this).setTitle(getString(R.string.payment_cancel_alert_dialog_title))
                    .setMessage(getString(R.string.payment_cancel_alert_dialog_msg))
                    .setNegativeButton("No", (dialog, which) -> {
                        // "No" clears the flag and reopens the safe browser only while it is
                        // closed, an order exists, and the flow is neither Simpl nor the "paytm"
                        // page flow.
                        if (!isBrowserOpen) {
                            isBackPressed = false;
                            if (!isSimplPayment && paymentResponse != null
                                    && (!isWalletPayment || !walletDetail.getCode().equalsIgnoreCase("paytm"))) {
                                startJusPaysafeBrowser();
                            }
                        }
                    }).setPositiveButton("Yes", (dialog, which) -> {
                // "Yes" with no order finishes at once. With an order, updatePaymentStatus runs,
                // and any reply from it ends with a failure result.
                if (TextUtils.isEmpty(orderId)) {
                    walletOrderFailed();
                } else {
                    updatePaymentStatus(orderId);
                }
            }).create().show();
        }
    }

    /**
     * A wallet's own payment path overrides the intent's "payment_path". The URL carries the
     * amount and SSO token as query parameters.
     */
    private void makeWalletPayment() {
        WalletOptions.WalletTypes wallet = walletDetail;
        if (wallet != null) {
            String walletPaymentPath = paymentPath;
            if (!TextUtils.isEmpty(wallet.getPaymentPath())) {
                walletPaymentPath = walletDetail.getPaymentPath();
            }
            String walletRechargeUrl = ApiConstants.API_URL + walletPaymentPath + "?recharge_amount=" + rechargeAmount + "&authorization=" + loginPreferences.getSsoToken();
            final int sdkInt = Build.VERSION.SDK_INT;

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true); // enable javascript

            // The bridge must be attached before loadUrl so the page's scripts can reach
            // HtmlViewer.
            webView.addJavascriptInterface(new HtmlTransferInterface(this), "HtmlViewer");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    Uri uri = Uri.parse(url);
                    // Only the path is logged, the query may carry the auth token
                    Log.d(TAG, "Load url: " + uri.getPath());
                    // The first loaded URL with an "orderid" query parameter sets orderId; later
                    // pages don't replace it.
                    if (TextUtils.isEmpty(orderId)) {
                        orderId = uri.getQueryParameter("orderid");
                    }
                    if (!TextUtils.isEmpty(orderId)) {
                        Log.d(TAG, "Load url: orderId: " + orderId);
                    }
                    // After every page load the markup is pulled and checked by getHtml, and the
                    // WebView is shown.
                    transferHtmlFromWebview();
                    hideProgressBar(true);
                }
            });
            webView.loadUrl(walletRechargeUrl);
        }
    }

    /**
     * Creates a net banking order for the given bank code. On success the order is stored and the
     * safe browser opens; on error the screen finishes with a failure result.
     */
    private void makeNetbankingPayment(String bankId) {
        Log.d(TAG, " response cardpayment");
        NetBankingPayment route = new NetBankingPayment();
        route.setRechargeAmount(Integer.toString(rechargeAmount));
        route.setPaymentMethodType("NB");
        route.setPaymentMethod(bankId);
        mApi.getCustomerApi().payByNB(route).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(() -> showProgressBar()).subscribe(new Subscriber<PaymentResponse>() {
            @Override
            public void onCompleted() {
                hideProgressBar(false);
                Log.d(TAG, " response 2 card");
            }

            @Override
            public void onError(Throwable e) {
                hideProgressBar(false);
                Log.d(TAG, " response 3 card");
                Log.e(TAG, e.getMessage(), e);
                ToastFactory.showErrorToast(mActivity, "Failed");
                walletOrderFailed();
            }

            @Override
            public void onNext(PaymentResponse paymentResponse) {
                Log.d(TAG, " response 4 card");
                Log.d(TAG, " response 4" + paymentResponse);
                orderId = paymentResponse.getOrderId();
                MakePaymentActivity.this.paymentResponse = paymentResponse;
                startJusPaysafeBrowser();
            }
        });
    }

    /**
     * Same as the net banking order, with type "WALLET" and the wallet code as payment method.
     */
    private void makeWalletPayment(String bankId) {
        Log.d(TAG, " response wallet Payment");
        WalletPayment route = new WalletPayment();
        route.setRechargeAmount(Integer.toString(rechargeAmount));
        route.setPaymentMethodType("WALLET");
        route.setPaymentMethod(bankId);
        mApi.getCustomerApi().payByWallet(route).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(() -> showProgressBar()).subscribe(new Subscriber<PaymentResponse>() {
            @Override
            public void onCompleted() {
                hideProgressBar(false);
                Log.d(TAG, " response 2 card");
            }

            @Override
            public void onError(Throwable e) {
                hideProgressBar(false);
                Log.d(TAG, " response 3 card");
                Log.e(TAG, e.getMessage(), e);
                ToastFactory.showErrorToast(mActivity, "Failed");
                walletOrderFailed();
            }

            @Override
            public void onNext(PaymentResponse paymentResponse) {
                Log.d(TAG, " response 4 card");
                Log.d(TAG, " response 4" + paymentResponse);
                orderId = paymentResponse.getOrderId();
                MakePaymentActivity.this.paymentResponse = paymentResponse;
                startJusPaysafeBrowser();
            }
        });
    }

    /**
     * Same order flow as net banking, but it sends the saved card token, security code and save
     * flag; cardDetail must be present.
     */
    private void makeCardPayment() {

        Log.d(TAG, " response cardpayment");
        CardPayment route = new CardPayment();
        route.setRechargeAmount(Integer.toString(rechargeAmount));
        route.setPaymentMethodType("CARD");
        route.setCardToken(cardDetail.getCardToken());
        route.setCardSecurityCode(cardDetail.getCardSecurityCode());
        route.setSaveToLocker(cardDetail.isSaveCard());
        mApi.getCustomerApi().payByCard(route).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(() -> showProgressBar())
                .subscribe(new Subscriber<PaymentResponse>() {
                    @Override
                    public void onCompleted() {
                        hideProgressBar(false);
                        Log.d(TAG, " response 2 card");
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgressBar(false);
                        Log.d(TAG, " response 3 card");
                        Log.e(TAG, e.getMessage(), e);
                        ToastFactory.showErrorToast(mActivity, "Failed");
                        walletOrderFailed();
                    }

                    @Override
                    public void onNext(PaymentResponse paymentResponse) {
                        Log.d(TAG, " response 4 card");
                        Log.d(TAG, " response 4" + paymentResponse);
                        orderId = paymentResponse.getOrderId();
                        MakePaymentActivity.this.paymentResponse = paymentResponse;
                        startJusPaysafeBrowser();
                    }
                });
    }

    /**
     * endUrlReached fires when the browser hits a URL matching the end URL patterns. It blocks
     * cancel, closes the browser and lets polling settle the result.
     */
    public BrowserCallback callBack = new BrowserCallback() {

        @Override
        public void endUrlReached(WebView webview, JSONObject eventList) {
            isOtpEntered = true;
            DortarixSafeBrowser.exit();
            MakePaymentActivity.this.runOnUiThread(() -> paymentSuccess());
        }

        @Override
        public void onTransactionAborted(JSONObject eventList) {
            // The server status update always ends with a failure result. The abort is also
            // tracked as a failure against the order's transaction id.
            runOnUiThread(() -> updatePaymentStatus(orderId));

            GodelTracker.getInstance().trackPaymentStatus(paymentResponse.getTxnId(), GodelTracker.FAILURE);
            DortarixSafeBrowser.exit();
            Toast.makeText(mActivity, "Transaction cancelled.", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWebViewReady(WebView webView) {
            Log.d(TAG, "onWebViewReady: url " + webView.getUrl());
        }

        @Override
        public void onPageStarted(WebView webView, String url) {
            super.onPageStarted(webView, url);
        }

    };

    /**
     * Both onNext and onError call walletOrderFailed, so this always finishes with RESULT_CANCELED
     * whatever status the server returns.
     */
    final void updatePaymentStatus(final String orderId) {
        mApi.getCustomerApi().updatePaymentStatus(orderId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(() -> showProgressBar())
                .subscribe(new Subscriber<PaymentStatus>() {
            @Override
            public void onCompleted() {
                hideProgressBar(false);
                Log.d(TAG, " response 2");
            }

            @Override
            public void onError(Throwable e) {
                hideProgressBar(false);
                Log.d(TAG, " response 3");
                Log.e(TAG, e.getMessage(), e);
                walletOrderFailed();
            }

            @Override
            public void onNext(PaymentStatus paymentStatus) {
                Log.d(TAG, " response 4");
                walletOrderFailed();
            }
        });
    }

    /**
     * Does nothing after a back press. Release builds and the DELTA flavour use the other base
     * URL.
     */
    private void startJusPaysafeBrowser() {
        if (isBackPressed) {
            return;
        }
        isBrowserOpen = true;
        String calnovoUrl = "https://beta\\.payments\\.example/";
        if (ApiConstants.BUILD_TYPE == ApiConstants.BUILD.RELEASE || ApiConstants.BUILD_FLAVOUR == ApiConstants.FLAVOUR.DELTA) {
            calnovoUrl = "https://payments\\.example/";
        }
        BrowserParams p = new BrowserParams();
        p.setMerchantId("YOUR_MERCHANT_ID");
        p.setClientId("YOUR_CLIENT_ID");
        p.setOrderId(paymentResponse.getOrderId());
        p.setTransactionId(paymentResponse.getTxnId());
        p.setAmount(Integer.toString(rechargeAmount));
        p.setCustomerId(loginPreferences.getId());
        p.setCustomerEmail(loginPreferences.getEmail());
        p.setCustomerPhoneNumber(loginPreferences.getPhoneNumber());
        // The authentication URL from the server order is the first page the browser opens.
        String url = paymentResponse.getPaymentDetail().getPaymentAuthentication().getUrl();
        Log.d(TAG, " dortarix url : " + url);
        p.setUrl(url);

        // These entries end in ".*" and escape their dots, so they are matched as patterns.
        // Reaching any of them triggers endUrlReached.
        String[] urlList = {calnovoUrl + "payments/dortarix/callback.*", calnovoUrl + "payments/paytm/callback.*"};

        // Custom headers sent along with the browser's requests
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept-Encoding", "gzip, deflate, sdch");
        headers.put("Accept-Language", "en-US,en;q=0.8");
        p.setCustomHeaders(headers);
        DortarixSafeBrowser.setEndUrls(urlList);
        DortarixSafeBrowser.start(this, p, callBack);
    }

    /**
     * The timer runs 70 one-second ticks while the status is "unpaid". At seconds 2, 4, 6, 8 and
     * 10 it polls (five calls); from 15 to 60 it polls every fifth second (ten calls) and shows
     * the longer-wait message. At second 61 it calls updatePaymentStatus and stops.
     */
    private void handleTimeAndStatus() {
        showProgressBar();

        new CountDownTimer(70000, 1000) {

            public void onTick(long millisUntilFinished) {
                seconds++;
                if (walletOrderStatus.equalsIgnoreCase("unpaid")) {
                    if (seconds <= 10 && seconds % 2 == 0) {
                        getPaymentStatus(orderId);
                    } else if (seconds > 10 && seconds <= 60 && seconds % 5 == 0) {
                        paymentProcessingMsg.setText(getString(R.string.payment_processing_msg_too_long));
                        getPaymentStatus(orderId);
                    } else if (seconds > 60) {
                        updatePaymentStatus(orderId);
                        this.cancel();
                    }
                }
                // Polling is asynchronous, so a reply is acted on at a later tick. "failed" or
                // "refunded" finishes as failure and "paid" as success; either cancels the timer.
                if (walletOrderStatus.equalsIgnoreCase("failed") || walletOrderStatus.equalsIgnoreCase("refunded")) {
                    walletOrderFailed();
                    this.cancel();
                } else if (walletOrderStatus.equalsIgnoreCase("paid")) {
                    walletOrderSuccessful();
                    this.cancel();
                }
            }

            // Reached only if no tick cancelled the timer.
            public void onFinish() {
                walletOrderFailed();
            }
        }.start();
    }

    /**
     * Errors are only logged; the next scheduled tick polls again.
     */
    private void getPaymentStatus(final String orderId) {
        mApi.getCustomerApi().getPaymentStatus(orderId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<PaymentStatus>() {
            @Override
            public void onCompleted() {
                Log.d(TAG, " response 2");
            }

            @Override
            public void onError(Throwable e) {
                Log.d(TAG, " response 3");
                Log.e(TAG, e.getMessage(), e);
            }

            @Override
            public void onNext(PaymentStatus paymentStatus) {
                walletOrderStatus = paymentStatus.getWalletOrder().getStatus();
                Log.d(TAG, " response paymentstatus " + walletOrderStatus);
            }
        });
    }

    /**
     * Returns the amount with "is_payment_failed" under RESULT_CANCELED and closes the screen.
     */
    final void walletOrderFailed() {
        hideProgressBar(false);
        Intent i = new Intent();
        i.putExtra("recharge_amount", rechargeAmount);
        i.putExtra("is_payment_failed", true);
        setResult(RESULT_CANCELED, i);
        finish();
    }

    /**
     * The wallet is synced before the success result, which carries the amount and the gateway
     * code.
     */
    private void walletOrderSuccessful() {
        hideProgressBar(false);
        walletProvider.sync();
        Intent i = new Intent();
        i.putExtra("recharge_amount", rechargeAmount);
        i.putExtra("is_payment_success", true);
        i.putExtra("payment_gateway", paymentGateway);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so the receiver only runs while the screen
        // is visible.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(networkChangeReceiver);
    }

    public class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The overlay shows only while the safe browser is closed, there is no connected
            // network and the broadcast reports no connectivity. Nothing here hides it again; its
            // OK button ends with a failure result.
            if (!isBrowserOpen) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (!(activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED)) {
                    if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                        no_internet_layout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

}
