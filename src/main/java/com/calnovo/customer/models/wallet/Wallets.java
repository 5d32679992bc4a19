/*
 * Holds a wallet response that Gson reads into three lists of currency and balance pairs.
 * getBalance, getRealBalance and getVirtualBalance each return the first entry of their list, or
 * null when that list is empty.
 */
package com.calnovo.customer.models.wallet;

import com.google.gson.annotations.SerializedName;
import com.calnovo.utils.DecimalFormating;

import java.util.List;

public class Wallets {
    @SerializedName("multi_currency_wallets")
    private List<Data> multiCurrencyWallets;
    @SerializedName("multi_currency_customer_moneys")
    private List<Data> multiCurrencyCustomerMoneys;
    @SerializedName("multi_currency_balances")
    private List<Data> multiCurrencyBalances;

    // Getters
    public List<Data> getMultiCurrencyWallets() { return multiCurrencyWallets; }
    public List<Data> getMultiCurrencyCustomerMoneys() { return multiCurrencyCustomerMoneys; }
    public List<Data> getMultiCurrencyBalances() { return multiCurrencyBalances; }

    /**
     * Either key can fill each field: Gson reads currency or currency_code, and balance or
     * current_value.
     */
    public static class Data {
        @SerializedName(value = "currency",alternate="currency_code")
        private String currency;
        @SerializedName(value = "balance",alternate = "current_value")
        private String balance;

        public Data() {}

        public Data(String currency, String balance){
            this.currency=currency;
            this.balance=balance;
        }

        /**
         * Stores the number as text produced by DecimalFormating rather than as a double.
         */
        public Data(String currency,double balance){
            this.currency=currency;
            this.balance= DecimalFormating.getStringFormatted(balance);
        }

        public String getCurrency () { return currency; }
        public String getBalance () { return balance; }
    }

    /**
     * Returns only the first entry, or null for an empty list; the list must be non-null, because
     * isEmpty is called on it directly.
     */
    public Data getBalance(){
        return multiCurrencyBalances.isEmpty()?null:multiCurrencyBalances.get(0);
    }

    public Data getRealBalance(){
        return multiCurrencyCustomerMoneys.isEmpty()?null:multiCurrencyCustomerMoneys.get(0);
    }

    public Data getVirtualBalance(){
        return multiCurrencyWallets.isEmpty()?null:multiCurrencyWallets.get(0);
    }
}
