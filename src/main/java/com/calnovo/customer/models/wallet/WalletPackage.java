/*
 * Describes a purchasable wallet credit package read from JSON by Gson: price, virtual credit
 * value, purchase link, expiry details and bonus percentage. It has no setters, so its values come
 * only from deserialization.
 */
package com.calnovo.customer.models.wallet;

import com.google.gson.annotations.SerializedName;

public class WalletPackage {

    @SerializedName("id") private String id;
    @SerializedName("name") private String name;
    @SerializedName("price") private int price;
    @SerializedName("currency") private String currency;
    @SerializedName("purchase_url") private String purchaseUrl;
    @SerializedName("credit_expire_time") private long creditExpireTime;
    @SerializedName("credit_expire_text") private String creditExpireText;
    @SerializedName("description") private String description;
    /**
     * A whole-number percentage as sent in the JSON; nothing here applies it to price.
     */
    @SerializedName("extra_credits_percentage") private int extraCreditsPercentage;

    /**
     * Filled from the credit_virtual key and returned by getVirtualPrice, independent of price.
     */
    @SerializedName("credit_virtual") private int virtualPrice;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    public int getVirtualPrice() {
        return virtualPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPurchaseUrl() {
        return purchaseUrl;
    }

    public long getCreditExpireTime() {
        return creditExpireTime;
    }

    public String getCreditExpireText() {
        return creditExpireText;
    }

    public String getDescription() {
        return description;
    }

    public int getExtraCreditsPercentage() {
        return extraCreditsPercentage;
    }
}
