// Stand-in for the Simpl pay-later SDK result com.simpl.android.sdk.SimplTransactionAuthorization
// (not served here). The stand-in Simpl never authorizes, so none is made.
package com.simpl.android.sdk;

public class SimplTransactionAuthorization {

    private final String transactionToken;

    SimplTransactionAuthorization(String transactionToken) {
        this.transactionToken = transactionToken;
    }

    public String getTransactionToken() {
        return transactionToken;
    }
}
