package com.calnovo.customer.payments;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A card to pay with: one of the stored cards of the payment options, or a newly tokenised card.
 * The security code and the save choice are set in the app before it goes to MakePaymentActivity.
 */
public class CardDetail implements Serializable {

    @SerializedName("card_number")
    private String cardNumber;

    @SerializedName("card_brand")
    private String cardBrand;

    @SerializedName("card_token")
    private String cardToken;

    private String cardSecurityCode;

    /**
     * 1 to save the card with the gateway, 0 not to.
     */
    private int saveCard;

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public String getCardToken() {
        return cardToken;
    }

    public void setCardToken(String cardToken) {
        this.cardToken = cardToken;
    }

    public String getCardSecurityCode() {
        return cardSecurityCode;
    }

    public void setCardSecurityCode(String cardSecurityCode) {
        this.cardSecurityCode = cardSecurityCode;
    }

    public int isSaveCard() {
        return saveCard;
    }

    public void setSaveCard(int saveCard) {
        this.saveCard = saveCard;
    }
}
