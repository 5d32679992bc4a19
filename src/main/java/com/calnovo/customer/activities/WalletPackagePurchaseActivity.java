/*
 * Loads a wallet package payment page in a WebView and works out the result by reading back the
 * HTML of each page it loads. onCreate adds the SSO token to the url as an authorization
 * parameter. After each page load, transferHtmlFromWebview makes the page pass its markup to
 * HtmlTransferInterface.getHtml through the "HtmlViewer" JavaScript bridge. getHtml parses that
 * markup with Jsoup and calls onError or onSuccess, and both of those log analytics and finish the
 * activity. The firstHtml and count fields carry state from one getHtml call to the next.
 */
package com.calnovo.customer.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.widget.ToastFactory;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_wallet_package_purchase)
public class WalletPackagePurchaseActivity extends BaseCustomerActivity {
    private static final String TAG = WalletPackagePurchaseActivity.class.getSimpleName();

    /**
     * Intent extra keys. The combinator string is placed between the purchase url and the
     * authorization parameter.
     */
    public static final String EXTRA_AMOUNT_ADDEd = "amount_added";
    public static final String EXTRA_PURCHASE_URL = "purchase_url";
    public static final String EXTRA_URL_COMBINATOR = "purchase_url_combinator";


    @InjectView(R.id.progress_bar)
    private ProgressBar progressBar;

    @InjectView(R.id.webview)
    private WebView webView;

    @InjectView(R.id.header)
    private HeaderWidget headerWidget;

    @Inject
    private LoginPreferences loginPreferences;

    @Inject
    private AnalyticsProvider analyticsProvider;

    @Inject
    private Analytics analytics;

    @Inject
    private WalletProvider walletProvider;

    /**
     * -1 means no amount was passed, and onSuccess then leaves amount_added out of the Firebase
     * bundle.
     */
    @InjectExtra(value = EXTRA_AMOUNT_ADDEd, optional = true)
    private int amount = -1;

    @InjectExtra(value = EXTRA_PURCHASE_URL, optional = true)
    private String purchaseUrl = null;

    @InjectExtra(value = EXTRA_URL_COMBINATOR, optional = true)
    private String purchaseUrlCombinator = null;

    /**
     * Markup from the first getHtml call, kept so the second call can be compared with it.
     */
    private String firstHtml = "";

    /**
     * Number of getHtml calls handled so far; only the values 0 and 1 change what getHtml does.
     */
    int count = 0;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a url there is nothing to load, so the activity closes before analytics, the
        // header or the WebView are set up.
        if (purchaseUrl == null) {
            finish();
            return;
        }

        if(analyticsProvider != null) {
            analyticsProvider.startLogOpenScreen("Purchase wallet package");
            analyticsProvider.logOpenScreenEvent("Purchase Wallet Package");
        }
        headerWidget.initialize(WalletPackagePurchaseActivity.this,
                "single_mode", false, getString(R.string.purchase));
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.MULTIPLY);

        // For example, purchaseUrl "/pay" with combinator "?" becomes "/pay?authorization="
        // followed by the token. The result is stored back in the field because onError reuses it.
        purchaseUrl = purchaseUrl + purchaseUrlCombinator + "authorization=" +
                loginPreferences.getSsoToken();

        int sdk = android.os.Build.VERSION.SDK_INT;

        // JavaScript must be enabled for the javascript: url in transferHtmlFromWebview to run.
        // The bridge is registered under the same name, HtmlViewer, that the script calls.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new HtmlTransferInterface(this), "HtmlViewer");
        webView.setWebViewClient(new WebViewClient()  {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "Load url: " + url);
                transferHtmlFromWebview();
                hideProgressBar();
            }
        });

        // The url carries the SSO token, so it is not written to the log
        Log.i(TAG, "Purchase url: loading with authorization");
        webView.loadUrl(purchaseUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the header widget, ends the screen timing started in onCreate, and destroys the
        // WebView.
        headerWidget.onDestroy();
        analyticsProvider.endLogOpenScreen();
        if(webView != null)
            webView.destroy();
    }

    @Override
    public void onBackPressed() {
        // Closes the payment screen with the left_in/right_out transition instead of the default
        // animation.
        finish();
        overridePendingTransition(R.anim.left_in,R.anim.right_out);
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.VISIBLE);
    }

    private class HtmlTransferInterface {

        private Context context;

        public HtmlTransferInterface( Context context )
        {
            this.context = context;
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void getHtml( String html ) {
            Log.d("HtmlViewer", html);

            // Same page delivered twice means the payment page did not redirect
            if(count == 1 && html.equals(firstHtml)) {
                String redirectionError = getString(R.string.redirection_error);
                String redirectingMessage = getString(R.string.wallet_package_payment_error_redirecting);
                onError(redirectionError, redirectingMessage);
                return;
            } else if(count == 0) {
                firstHtml = html;
            }
            count++;

            Document document = Jsoup.parse(html);
            if(document != null) {

                // A failed payment is recognised by an img with alt "failed". The default title
                // and message are used unless the page supplies its own text.
                Element failureImage = document.select("img[alt=failed]").first();
                String title = getString(R.string.transaction_error);
                String message = getString(R.string.wallet_package_payment_error);
                if(failureImage != null && document.body() != null) {
                    Element responseDiv = document.select("div[id=response]").first();
                    if(responseDiv != null) {
                        Elements children = responseDiv.getElementsByTag("p");
                        // The second p inside div#response holds the error, so "MSG: Card
                        // declined" becomes "Card declined". With fewer than two paragraphs the
                        // default message stays. A failure image with no response div falls
                        // through to the success check.
                        if(children != null && children.size() > 1) {
                            Element errorChild = children.get(1);
                            String msg = errorChild.text();
                            message = msg.replace("MSG: ", "");
                        }
                        onError(title, message);
                        return;
                    }
                }

                // Pages with neither marker are ignored, and the WebView stays open for the next
                // load.
                Element successImage = document.select("img[alt=success]").first();
                if(successImage != null) {
                    onSuccess();
                    return;
                }
            }
        }
    }

    /**
     * Logs a failed payment, then picks the follow-up by comparing the title with the
     * redirection_error string, which getHtml passes only for a repeated page.
     */
    private void onError(String title, String message) {
        MyWebengage.logErrorWebenaggeevent(-1,title+"- payment error");
        analytics.logEvent(Analytics.Event.WALLET,
                Analytics.Parameter.CUSTOMER_ID, loginPreferences.getId(),
                Analytics.Parameter.PAYMENT_SUCCESS, "false");

        // In the redirection case the purchaseUrl that carries the token goes to
        // Intents.openWebViewActivity. Other errors open GenericPopup with a single OK button
        // showing the title and message.
        if(title.equals(getString(R.string.redirection_error)))
            Intents.openWebViewActivity(WalletPackagePurchaseActivity.this, purchaseUrl);
        else {
            Intent intent = new Intent(this, GenericPopup.class);

            intent.putExtra("popup_resource", R.layout.new_popup_dialog);
            intent.putExtra("btn_yes", true);
            intent.putExtra("yes_btn_txt", getString(R.string.ok));
            intent.putExtra("title", title);
            intent.putExtra("mess", message);
            intent.putExtra("image", false);
            startActivity(intent);

        }
        // This screen finishes in both branches.
        finish();
    }

    private void onSuccess() {
        analytics.logEvent(Analytics.Event.WALLET,
                Analytics.Parameter.CUSTOMER_ID, loginPreferences.getId(),
                Analytics.Parameter.PAYMENT_SUCCESS, "true");

        Bundle bundle = new Bundle();
        // The amount is added only when the caller supplied one.
        if(amount != -1)
            bundle.putInt("amount_added", amount);

        MyFirebaseAnalaytics.logEvent(
                WalletPackagePurchaseActivity.this, "recharge_success", bundle);

        // Requests a wallet sync and sets the static PaymentActivity.SUCCESS_RECHARGED flag before
        // the success toast and finish.
        walletProvider.sync();
        PaymentActivity.SUCCESS_RECHARGED = true;
        ToastFactory.showSuccessToast(WalletPackagePurchaseActivity.this,
                getString(R.string.wallet_package_payment_success), Toast.LENGTH_LONG);
        finish();
    }

    private void transferHtmlFromWebview() {
        // Both branches inject the same script, which wraps the innerHTML of the html element in
        // html tags and passes it to the bridge. Below API 16 the bridge is reached through
        // window.
        if(Build.VERSION.SDK_INT >= 16) {
            webView.loadUrl("javascript:HtmlViewer.getHtml('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        } else {
            webView
                    .loadUrl("javascript:window.HtmlViewer.getHtml('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        }
    }
}
