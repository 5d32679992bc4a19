/*
 * Shows the page at the url extra in an embedded WebView with JavaScript and DOM storage enabled,
 * under a header titled from the header extra. A WebChromeClient switches between the progress bar
 * and the page as loading progresses. Leaving the screen destroys the WebView, and a missing url
 * closes the activity at once.
 */
package com.calnovo.customer.activities;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.customer.widgets.HeaderWidget;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_web)
public class WebActivity extends BaseCustomerActivity {
    private static final String TAG = WebActivity.class.getSimpleName();

    public static final String EXTRA_URL = "url";
    public static final String PAGE_HEADER = "header";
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
     * Optional extra; if it is null, onCreate finishes before anything is set up.
     */
    @InjectExtra(value = EXTRA_URL, optional = true)
    private String url = null;

    @InjectExtra(value = PAGE_HEADER, optional = true)
    private String header = null;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Purchase url: opened webActivity");
        if (url == null) {
            finish();
            return;
        }

        if(analyticsProvider != null) {
            analyticsProvider.startLogOpenScreen("Purchase wallet package");
            analyticsProvider.logOpenScreenEvent("Web Activity");
        }
        // TextUtils.isEmpty covers both null and "", and either one falls back to the
        // R.string.calnovo title.
        headerWidget.initialize(WebActivity.this,
                "single_mode", true, !TextUtils.isEmpty(header)?header:getString(R.string.calnovo));
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.MULTIPLY);

        int sdk = android.os.Build.VERSION.SDK_INT;

        // Pages get script support and DOM storage (localStorage and sessionStorage).
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient()  {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "Load url: " + url);
                transferHtmlFromWebview();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress runs from 0 to 100. The page stays invisible behind the progress bar
                // until it reports 100, and a later navigation below 100 hides it again.
                if (progress == 100) {
                    hideProgressBar();
                } else {
                    showProgressBar();
                }
            }
        });

        Log.i(TAG, "Purchase url: " + url);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the header widget, ends the screen timing and destroys the WebView.
        headerWidget.onDestroy();
        analyticsProvider.endLogOpenScreen();
        if(webView != null)
            webView.destroy();
    }

    @Override
    public void onBackPressed() {
        // Finishes with the left_in/right_out transition instead of the default animation.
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

    private void transferHtmlFromWebview() {
        // Runs a script through loadUrl that sends the page's markup to an object named
        // HtmlViewer. Below API 16 that object is reached through window.
        if(Build.VERSION.SDK_INT >= 16) {
            webView.loadUrl("javascript:HtmlViewer.getHtml('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        } else {
            webView
                    .loadUrl("javascript:window.HtmlViewer.getHtml('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        }
    }
}
