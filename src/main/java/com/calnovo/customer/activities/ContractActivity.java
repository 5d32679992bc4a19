/*
 * Shows the carriage contract in a WebView: a static asset page is loaded, an HTML block is built
 * from the parcelled ContractDetails, and once the page finishes loading the block is injected by
 * calling the page's appendText JavaScript function. Every value taken from the details passes
 * through encode before insertion. The whole block is then escaped again for a JavaScript string
 * literal, so text goes through two escaping layers in that order.
 */
package com.calnovo.customer.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.Inject;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.models.contract.ContractDetails;
import com.calnovo.customer.widgets.HeaderWidget;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_contract)
public class ContractActivity extends BaseCustomerActivity {

    @InjectView(R.id.header) private HeaderWidget mHeaderWidget;
    @InjectView(R.id.wv_contract) private WebView mContract;
    @Inject private AnalyticsProvider analyticsProvider;

    @Nullable private ContractDetails mContractDetail = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (analyticsProvider != null) {
            analyticsProvider.startLogOpenScreen("Contract");
            analyticsProvider.logOpenScreenEvent("Contract");
        }
        mHeaderWidget.initialize(this, "single_mode", true, getString(R.string.title_contract), null, null, false);
        // JavaScript must be enabled for the javascript: URL in onPageFinished to run appendText.
        mContract.getSettings().setJavaScriptEnabled(true);
        mContract.loadUrl("file:///android_asset/common_contract.html");
        // Without this extra only the centred title is injected.
        if (getIntent() != null && getIntent().hasExtra("contract_details")) {
            mContractDetail = getIntent().getParcelableExtra("contract_details");
        }
        StringBuilder customerList = new StringBuilder();
        customerList.append("<br/><p class=body align=center><b><span>Common Contract for Carriage</span></b></p>");
        if (mContractDetail != null) {
            customerList.append("<p><span><br/>");
            customerList.append("This `Common Contract for Carriage` Agreement (hereinafter referred to as the \"Agreement\") is executed at ");
            customerList.append(encode(mContractDetail.getDriver().getCity()));
            customerList.append(", India on ");
            customerList.append(encode(mContractDetail.getOperating_date()));
            customerList.append(" at ");
            customerList.append(encode(mContractDetail.getBookingEndWindowTime()));
            customerList.append(".<br/><br/>");
            customerList.append("BY AND BETWEEN<br/><br/>");
            customerList.append(encode(mContractDetail.getDriver().getPermit_holder_name()));
            customerList.append(" (hereinafter referred to as the \"Permit Holder\"), having vehicle vide registration number ");
            customerList.append(encode(mContractDetail.getDriver().getVehichle_number()));
            customerList.append(" (hereinafter referred to as the \"Vehicle\"), holding a valid Contract Carriage Permit vide permit number ");
            customerList.append(encode(mContractDetail.getDriver().getPermit_no()));
            customerList.append(" (hereinafter referred to as the \"Permit(s)\")");
            customerList.append("<br/><br/>");
            customerList.append("AND<br/><br/>");
            // The customer list is joined with newlines, HTML-encoded (which leaves newlines
            // untouched) and only then turned into line breaks, so the inserted br tags are not
            // escaped themselves.
            customerList.append(encode(mContractDetail.getFormatedCustomerList("\n")).replace("\n", "<br/>"));
            customerList.append("<br/>");
            customerList.append("(hereinafter referred collectively to as the \"Passenger(s)\")<br/><br/>");
            customerList.append("to hire above mentioned vehicle<br/><br/>");
            customerList.append(encode(mContractDetail.getTripDetail()));
            customerList.append("<br/>");
            customerList.append("</span></p>");
        }
        // Injection waits for onPageFinished so that the asset page, and its appendText function,
        // are in place when called.
        mContract.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Escape the text so it stays inside the single-quoted JavaScript string
                String escaped = customerList.toString().replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\r", "\\r").replace("\n", "\\n");
                // Backslashes are doubled before the other replacements so the backslashes those
                // add are not doubled again; for example, a'b reaches the page as a\'b.
                mContract.loadUrl("javascript:appendText('" + escaped + "')");


            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        analyticsProvider.endLogOpenScreen();
    }

    /**
     * String.valueOf turns a null value into the text "null" instead of failing, and htmlEncode
     * escapes characters such as <, > and & so that values show as text, not markup.
     */
    private static String encode(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }
}
