/*
 * Gson model for the net-banking part of a payment-options response: whether net banking is
 * enabled, a payment path, and the available banks, each with a code and a display name.
 */
package com.calnovo.customer.payments;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class NetBankingOptions {
    @SerializedName("types")
    private ArrayList<NetBankingTypes> netBankingTypesList;

    @SerializedName("enabled")
    private boolean enabled ;

    @SerializedName("payment_path")
    private String paymentPath;

    public boolean isEnabled() {
        return enabled;
    }

    public String getPaymentPath() {
        return paymentPath;
    }

    /**
     * Sorts the stored list in place by bank name on every call, so the caller and any later calls
     * see the same order.
     */
    public ArrayList<NetBankingTypes> getNetBankingTypesList() {
        Collections.sort(netBankingTypesList);
        return netBankingTypesList;
    }

    public class NetBankingTypes implements Serializable,Comparable<NetBankingTypes> {

        @SerializedName("code")
        private String code;
        @SerializedName("name")
        private String name;

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        @Override
        public int compareTo(@NonNull NetBankingTypes netBankingTypes) {
            // Uses String.compareTo, which is case-sensitive, so names starting with an uppercase
            // letter sort before those starting with a lowercase one.
            return name.compareTo(netBankingTypes.name);
        }
    }
}
