// Stand-in for the payment gateway SDK browser in.dortarix.juspaysafe.DortarixSafeBrowser (not served
// by any registry here). The gateway's payment pages can't be reached, so billing stays unpaid: every
// payment started here ends as not completed, through onTransactionAborted on the main thread.
package in.dortarix.juspaysafe;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class DortarixSafeBrowser {

    static final String TAG = "DortarixSafeBrowser";

    private static String[] endUrls = new String[0];
    private static BrowserCallback current;

    /** URL patterns (regular expressions) that end a payment. */
    public static void setEndUrls(String[] urls) {
        endUrls = urls.clone();
    }

    public static void start(Activity activity, BrowserParams params, final BrowserCallback callback) {
        current = callback;
        Log.i(TAG, "payment " + params.orderId + " / " + params.transactionId + " of " + params.amount
                + " at " + params.url + ", end urls " + Arrays.toString(endUrls));
        final JSONObject eventList = new JSONObject();
        try {
            eventList.put("order_id", params.orderId);
            eventList.put("transaction_id", params.transactionId);
            eventList.put("status", "not_completed");
        } catch (JSONException e) {
            Log.e(TAG, "event list", e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (current == callback) {
                    callback.onTransactionAborted(eventList);
                }
            }
        });
    }

    /** Closes the current payment; a pending answer to it is dropped. */
    public static void exit() {
        Log.i(TAG, "exit");
        current = null;
    }
}
