// Stand-in for the payment gateway SDK tracker in.dortarix.godel.analytics.GodelTracker (not served
// here): logs payment statuses.
package in.dortarix.godel.analytics;

import android.util.Log;

public class GodelTracker {

    public static final String FAILURE = "FAILURE";

    private static final GodelTracker INSTANCE = new GodelTracker();

    public static GodelTracker getInstance() {
        return INSTANCE;
    }

    public void trackPaymentStatus(String transactionId, String status) {
        Log.i("GodelTracker", "payment " + transactionId + " " + status);
    }
}
