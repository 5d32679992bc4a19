package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

/**
 * The order being replaced by a shuffle, as discounted_fare_breakup sends it: {"total": ..}.
 */
public class PreviousOrder {

    @SerializedName("total")
    double total;

    public double getTotal() {
        return total;
    }
}
