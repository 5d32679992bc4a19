/*
 * Gson model for a net-banking payment that holds the recharge amount, payment method type and
 * payment method as strings under snake_case JSON keys. The amount is kept as text, so no number
 * parsing or rounding happens here, and each value stays null until its setter is called.
 */
package com.calnovo.customer.payments;

import com.google.gson.annotations.SerializedName;

public class NetBankingPayment {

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

    public String getRechargeAmount() {
        return rechargeAmount;
    }

    public String getPaymentMethodType() {
        return paymentMethodType;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }
}
