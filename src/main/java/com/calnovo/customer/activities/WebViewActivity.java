/*
 * Opens the url extra in a WebView built in code and used as the whole content view, and logs a
 * screen-open event when analytics is available.
 */
package com.calnovo.customer.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.google.inject.Inject;
import com.calnovo.customer.analytics.AnalyticsProvider;

public class WebViewActivity extends BaseCustomerRoboActivity {

    private WebView mWebview ;
    @Inject
    private AnalyticsProvider analyticsProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if(analyticsProvider != null)
            analyticsProvider.logOpenScreenEvent("Webview");

        mWebview  = new WebView(this);

        Bundle bundle = getIntent().getExtras();
        // An intent with no extras has no url to load, so the activity closes.
        if(bundle == null) {
            finish();
            return;
        }

        String url = bundle.getString("url");
        mWebview.loadUrl(url);
        setContentView(mWebview );

    }
}
