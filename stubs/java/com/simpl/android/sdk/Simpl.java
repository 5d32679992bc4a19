// Stand-in for the Simpl pay-later SDK com.simpl.android.sdk.Simpl (not served by any registry here).
// Billing stays unpaid: no user is approved and no transaction is authorized. Listeners are called on
// the main thread, on their negative / error path.
package com.simpl.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Simpl {

    private static final String TAG = "Simpl";

    private static Simpl instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean sandbox;

    private Simpl() {
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new Simpl();
        }
    }

    /** Throws until init() has run, as the SDK does. */
    public static synchronized Simpl getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Simpl.init(context) has not been called");
        }
        return instance;
    }

    public void runInSandboxMode() {
        sandbox = true;
        Log.i(TAG, "sandbox mode");
    }

    public UserApprovalRequest isUserApproved(SimplUser user) {
        return new UserApprovalRequest(user);
    }

    public TransactionRequest authorizeTransaction(Activity activity, int amountInPaise) {
        return new TransactionRequest(amountInPaise);
    }

    public class UserApprovalRequest {
        private final SimplUser user;

        UserApprovalRequest(SimplUser user) {
            this.user = user;
        }

        /** The user is never approved: onSuccess(false, ...) on the main thread. */
        public void execute(final SimplUserApprovalListenerV2 listener) {
            Log.i(TAG, "user " + user + " not approved (sandbox=" + sandbox + ")");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(false, null, false);
                }
            });
        }
    }

    public class TransactionRequest {
        private final int amountInPaise;

        TransactionRequest(int amountInPaise) {
            this.amountInPaise = amountInPaise;
        }

        /** No transaction is authorized: onError on the main thread. */
        public void execute(final SimplAuthorizeTransactionListener listener) {
            final Throwable error = new IllegalStateException(
                    "Transaction of " + amountInPaise + " paise not authorized: pay-later is not available");
            Log.i(TAG, error.getMessage());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(error);
                }
            });
        }
    }
}
