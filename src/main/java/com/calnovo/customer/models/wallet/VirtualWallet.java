/*
 * Carries one virtual wallet mapped from JSON by Gson: balances, currency, creation and expiry
 * times and an expiry flag. The transaction list has no serialized name and is attached separately
 * through setTransactions.
 */
package com.calnovo.customer.models.wallet;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VirtualWallet {

    @SerializedName("id") private String walletId;
    @SerializedName("opening_reason") private String details;
    @SerializedName("expiry_time") private long expiryTime;
    @SerializedName("opening_balance") private int openingBalance;
    @SerializedName("balance") private int balance;
    @SerializedName("created_at") private long createdTime;
    @SerializedName("currency") private String currency;
    @SerializedName("is_expired") private boolean isExpired;

    /**
     * Stays null until setTransactions is called, so readers must handle null as well as an empty
     * list.
     */
    private List<TransactionData> transactions = null;

    public List<TransactionData> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<TransactionData> transactions) {
        this.transactions = transactions;
    }

    public String getWalletId() {
        return walletId;
    }

    public String getDetails() {
        return details;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getOpeningBalance() {
        return openingBalance;
    }

    public void setOpeningBalance(int openingBalance) {
        this.openingBalance = openingBalance;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * The label comes from the stored flag alone, not from comparing expiryTime with the clock, so
     * it changes only when the flag does.
     */
    public String getExpiryTextStatus() {
        return isExpired ?
                "(Expired)" : "(Active)" ;
    }

    public boolean isExpired() {
        return isExpired;
    }

    public void setIsExpired(boolean isExpired) {
        this.isExpired = isExpired;
    }

}
