// Stand-in for the payment gateway SDK class in.dortarix.juspaysafe.BrowserCallback (not served
// here): what the payment browser reports.
package in.dortarix.juspaysafe;

import android.util.Log;
import android.webkit.WebView;

import org.json.JSONObject;

public abstract class BrowserCallback {

    /** The browser reached one of the end URLs: the payment page finished. */
    public abstract void endUrlReached(WebView webView, JSONObject eventList);

    /** The payment ended without completing. */
    public abstract void onTransactionAborted(JSONObject eventList);

    public void onWebViewReady(WebView webView) {
        Log.d(DortarixSafeBrowser.TAG, "web view ready");
    }

    public void onPageStarted(WebView webView, String url) {
        Log.d(DortarixSafeBrowser.TAG, "page started " + url);
    }
}
