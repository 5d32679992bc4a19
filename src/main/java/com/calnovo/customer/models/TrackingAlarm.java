package com.calnovo.customer.models;

/**
 * A pickup reminder set on the tracking screen, kept as Gson JSON in PreferencesStorage.
 */
public class TrackingAlarm {

    private long orderId;
    private String message;

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
