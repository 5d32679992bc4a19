package com.calnovo.customer.api2.internal.models;

import com.google.gson.annotations.SerializedName;

/**
 * An error body of the corporate-pass API: {"error": ..}.
 */
public class Error {

    @SerializedName("error")
    private String error;

    public String getError() {
        return error;
    }
}
