/*
 * Gson-mapped body for a card recharge request. It carries the amount, payment method type, card
 * fields and a save-to-locker flag under snake_case JSON names. Fields are filled through the full
 * constructor or individual setters, and only the card token can be read back.
 */
package com.calnovo.customer.payments;

import com.google.gson.annotations.SerializedName;

public class CardPayment {
    @SerializedName("recharge_amount")
    private String rechargeAmount;
    @SerializedName("payment_method_type")
    private String paymentMethodType;
    @SerializedName("card_number")
    private String cardNumber;
    @SerializedName("card_token")
    private String cardToken;
    @SerializedName("card_exp_month")
    private String cardExpMonth;
    @SerializedName("card_exp_year")
    private String cardExpYear;
    @SerializedName("card_security_code")
    private String cardSecurityCode;
    @SerializedName("name_on_card")
    private String nameOnCard;
    /**
     * An int rather than a boolean, so the JSON carries whatever number the caller sets.
     */
    @SerializedName("save_to_locker")
    private int saveToLocker;

    /**
     * Leaves every string null and saveToLocker at 0, ready to be filled through the setters.
     */
    public CardPayment() {
    }

    /**
     * The card token comes first, before the amount, so the argument order differs from the field
     * order.
     */
    public CardPayment(String cardToken, String rechargeAmount, String paymentMethodType, String cardNumber, String cardExpMonth, String cardExpYear, String cardSecurityCode, String nameOnCard, int saveToLocker) {
        this.cardToken = cardToken;
        this.rechargeAmount = rechargeAmount;
        this.paymentMethodType = paymentMethodType;
        this.cardNumber = cardNumber;
        this.cardExpMonth = cardExpMonth;
        this.cardExpYear = cardExpYear;
        this.cardSecurityCode = cardSecurityCode;
        this.nameOnCard = nameOnCard;
        this.saveToLocker = saveToLocker;
    }

    public void setRechargeAmount(String rechargeAmount) {
        this.rechargeAmount = rechargeAmount;
    }

    public void setPaymentMethodType(String paymentMethodType) {
        this.paymentMethodType = paymentMethodType;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardExpMonth(String cardExpMonth) {
        this.cardExpMonth = cardExpMonth;
    }

    public void setCardExpYear(String cardExpYear) {
        this.cardExpYear = cardExpYear;
    }

    public void setCardSecurityCode(String cardSecurityCode) {
        this.cardSecurityCode = cardSecurityCode;
    }

    public void setNameOnCard(String nameOnCard) {
        this.nameOnCard = nameOnCard;
    }

    public void setSaveToLocker(int saveToLocker) {
        this.saveToLocker = saveToLocker;
    }

    public String getCardToken() {
        return cardToken;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }
}
