package com.calnovo.customer.payments;

import com.google.gson.annotations.SerializedName;

/**
 * Gson body for a wallet recharge through the gateway, like NetBankingPayment:
 * payment_method_type "WALLET" and the wallet's code as payment_method.
 */
public class WalletPayment {

    @SerializedName("recharge_amount")
    private String rechargeAmount;

    @SerializedName("payment_method_type")
    private String paymentMethodType;

    @SerializedName("payment_method")
    private String paymentMethod;

    public void setRechargeAmount(String rechargeAmount) {
        this.rechargeAmount = rechargeAmount;
    }

    public void setPaymentMethodType(String paymentMethodType) {
        this.paymentMethodType = paymentMethodType;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}
