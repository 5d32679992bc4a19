package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body naming one order: {"order_id": N}.
 */
public class OrderId {

    @SerializedName("order_id")
    private long orderId;

    public OrderId(long orderId) {
        this.orderId = orderId;
    }
}
