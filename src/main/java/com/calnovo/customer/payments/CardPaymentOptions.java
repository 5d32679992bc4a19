/*
 * Gson-mapped card section of a payment options response: whether cards are enabled, a payment
 * path string and the list of stored cards.
 */
package com.calnovo.customer.payments;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CardPaymentOptions {
    @SerializedName("payment_path")
    private String paymentPath;

    @SerializedName("enabled")
    private boolean enabled;

    /**
     * Left null when the JSON has no stored_cards key.
     */
    @SerializedName("stored_cards")
    private List<CardDetail> cardList;

    public boolean isEnabled() {
        return enabled;
    }

    public String getPaymentPath() {
        return paymentPath;
    }

    public List<CardDetail> getCardList() {
        return cardList;
    }
}
