/*
 * Wraps a JSON status string; isValid is true only for "valid" or "true", ignoring case, and false
 * for null.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class Status {
    @SerializedName("status")
    String status;

    public boolean isValid()
    {
        return status != null && (status.equalsIgnoreCase("valid") || status.equalsIgnoreCase("true"));
    }
}
