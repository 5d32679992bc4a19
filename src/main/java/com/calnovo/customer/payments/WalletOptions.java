/*
 * Gson model of the wallet options. It holds a payment path and a list of wallet types, each with
 * a code, a label, its own payment path and a list of offers.
 */
package com.calnovo.customer.payments;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class WalletOptions {

    @SerializedName("payment_path")
    private String paymentPath;
    /**
     * PaymentMethodActivity removes the "simpl" entry from this list in place and then filters
     * what remains by code.
     */
    @SerializedName("types")
    private List<WalletTypes> walletTypesList;

    public String getPaymentPath() {
        return paymentPath;
    }

    public List<WalletTypes> getWalletTypesList() {
        return walletTypesList;
    }

    /**
     * Serializable, so an entry can travel as the "wallet_detail" intent extra.
     */
    public static class WalletTypes implements Serializable {
        @SerializedName("code")
        private String code;
        @SerializedName("label")
        private String label;
        @SerializedName("payment_path")
        private String paymentPath;
        /**
         * Only the message of the first offer is read, by PaymentMethodActivity.isSimplEnabled.
         */
        @SerializedName("offers")
        private List<WalletOffers> walletOffersList;

        public String getLabel() {
            return label;
        }

        public String getCode() {
            return code;
        }

        public List<WalletOffers> getWalletOffersList() {
            return walletOffersList;
        }

        public String getPaymentPath() {
            return paymentPath;
        }
    }
    public static class WalletOffers implements Serializable {
        @SerializedName("message")
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
