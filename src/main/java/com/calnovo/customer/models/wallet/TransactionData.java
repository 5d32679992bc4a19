/*
 * Holds one wallet transaction read from JSON by Gson and turns raw fields into display values: a
 * whole amount from the balance change, a tidied reason text and a formatted creation time. The
 * real/virtual split fields, the combined amount and the overall balance keep their defaults until
 * their setters are called, so they must be set before they are read.
 */
package com.calnovo.customer.models.wallet;

import com.google.gson.annotations.SerializedName;
import com.calnovo.utils.DateUtils;

public class TransactionData {

    @SerializedName("category") private String mCategory;
    @SerializedName("flag") private String mFlag;
    @SerializedName("id") private String mId;
    @SerializedName("currency") private String mCurrency;
    @SerializedName("audit_reason") private String mAuditReason;
    @SerializedName("reason") private String mReason;
    @SerializedName("created_at") private long mCreatedAt;

    @SerializedName("balance") private float mBalanceActual;
    private float mAmountReal = 0;
    private float mAmountVirtual = 0;

    @SerializedName("balance_after") private float mBalanceAfter;
    @SerializedName("balance_before") private float mBalanceBefore;
    private float mBalanceReal = 0;
    private float mBalanceVirtual = 0;

    private long mBalanceOverall;
    /**
     * -1 marks the combined amount as unset, so getAmountCombined falls back to getAmount; a real
     * combined value of -1 cannot be told apart from unset.
     */
    private int mAmountCombined = -1;

    public int getAmountCombined() {
        return mAmountCombined !=-1 ? mAmountCombined : getAmount();
    }

    public void setAmountCombined(int amountCombined) {
        mAmountCombined = amountCombined;
    }

    public String getId() {
        return mId;
    }

    private String getAuditReason() {
        return mAuditReason;
    }

    private String getReason() {
        return mReason;
    }

    /**
     * Only the first "Debit - " and the first "Credit - " are removed, and the first " Rs "
     * becomes the rupee sign with the space after it dropped, e.g. "Debit - Paid Rs 50" becomes
     * "Paid ₹50".
     */
    private String removeExtras(String reason) {
        return reason != null ? reason.replaceFirst("Debit - ", "")
                .replaceFirst("Credit - ", "")
                .replaceFirst(" Rs ", " \u20B9") :
                null;
    }

    /**
     * The audit reason wins even when both reasons exist, and the fixed fallback text means
     * callers never get null.
     */
    public String getValidReason() {
        if (getAuditReason() != null)
            return removeExtras(getAuditReason());
        else if (getReason() != null)
            return removeExtras(getReason());
        else
            return "Unknown Reason";
    }

    /**
     * The cast truncates the float difference toward zero, e.g. before 120.0 and after 150.5 give
     * 30, and before 150.0 and after 120.5 give -29.
     */
    public int getAmount() {
        return (int)(mBalanceAfter - mBalanceBefore);
    }

    public int getBalanceAfter() {
        return (int)mBalanceAfter;
    }

    public String getCreatedAt() {
        // created_at holds seconds, so it is scaled to milliseconds as a long before formatting.
        return DateUtils.formatTimeDateForTxnHistory(mCreatedAt * 1000);
    }

    public String getFlag() {
        return mFlag;
    }

    public long getBalanceOverall() {
        return mBalanceOverall;
    }

    public void setBalanceOverall(long balanceOverall) {
        mBalanceOverall = balanceOverall;
    }

    public float getAmountActual() {
        return mBalanceActual;
    }

    public String getCategory() {
        return mCategory;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public float getAmountReal() {
        return mAmountReal;
    }

    public void setAmountReal(float amountReal) {
        mAmountReal = amountReal;
    }

    public float getAmountVirtual() {
        return mAmountVirtual;
    }

    public void setAmountVirtual(float amountVirtual) {
        mAmountVirtual = amountVirtual;
    }

    public float getBalanceVirtual() {
        return mBalanceVirtual;
    }

    public void setBalanceVirtual(float balanceVirtual) {
        mBalanceVirtual = balanceVirtual;
    }

    public float getBalanceReal() {
        return mBalanceReal;
    }

    public void setBalanceReal(float balanceReal) {
        mBalanceReal = balanceReal;
    }




}
