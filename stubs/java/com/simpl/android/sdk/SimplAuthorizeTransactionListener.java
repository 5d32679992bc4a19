// Stand-in for the Simpl pay-later SDK listener com.simpl.android.sdk.SimplAuthorizeTransactionListener
// (not served here).
package com.simpl.android.sdk;

public interface SimplAuthorizeTransactionListener {
    void onSuccess(SimplTransactionAuthorization transactionAuthorization);

    void onError(Throwable throwable);
}
