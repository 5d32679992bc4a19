/*
 * Gson model of the payment options response: a status string and a "data" object that groups the
 * card, wallet and net-banking options which PaymentMethodActivity turns into visible sections.
 */
package com.calnovo.customer.payments;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentOptions {

    @SerializedName("status")
    private String status;
    @SerializedName("data")
    private PaymentOptionData PaymentOptionData;

    public String getStatus() {
        return status;
    }

    public PaymentOptionData getPaymentOptionData() {
        return PaymentOptionData;
    }

    /**
     * Any of the three option groups is null when its key is missing from the JSON; setViews
     * tolerates only a null wallet group.
     */
    public static class PaymentOptionData implements Serializable{

        @SerializedName("card")
        private CardPaymentOptions cardPaymentOptions;
        @SerializedName("wallet")
        private WalletOptions walletOptions;
        @SerializedName("net_banking")
        private NetBankingOptions netBankingOptions;

        public CardPaymentOptions getCardPaymentOptions() {
            return cardPaymentOptions;
        }

        public NetBankingOptions getNetBankingOptions() {
            return netBankingOptions;
        }

        public WalletOptions getWalletOptions() {
            return walletOptions;
        }
    }
}
