package com.calnovo.customer.api2.internal.models;

import com.google.gson.annotations.SerializedName;

/**
 * A reply that only carries text for the user: {"message": ..}.
 */
public class Message {

    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}
