/*
 * Gson model of a payment status response: an overall status, the wallet order with its own status
 * and amount, and a list of error messages.
 */
package com.calnovo.customer.payments;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PaymentStatus {

    @SerializedName("status")
    private String status;
    @SerializedName("wallet_order")
    private WalletOrder walletOrder;
    /**
     * Null when the "errors" key is absent, rather than an empty list.
     */
    @SerializedName("errors")
    private List<Errors> errorsList;

    public String getStatus() {
        return status;
    }

    public WalletOrder getWalletOrder() {
        return walletOrder;
    }

    public List<Errors> getErrorsList() {
        return errorsList;
    }

    public static class WalletOrder implements Serializable{
        @SerializedName("status")
        private String status;
        /**
         * A long field; a missing "amount" key leaves it 0.
         */
        @SerializedName("amount")
        private long amount;

        public String getStatus() {
            return status;
        }

        public long getAmount() {
            return amount;
        }
    }
    public static class Errors implements Serializable{
        @SerializedName("message")
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
