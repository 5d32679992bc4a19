package com.calnovo.customer.models;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of GET /orders/validate: {"valid": bool, "error": "..", "properties": {..}}, where
 * properties holds details of the error, e.g. the "minimum" wallet balance.
 */
public class OrderValidate {

    @SerializedName("valid")
    private boolean valid;

    @SerializedName("error")
    private String error;

    @SerializedName("properties")
    private JsonObject properties;

    public boolean isValid() {
        return valid;
    }

    public String getError() {
        return error;
    }

    /**
     * A new org.json copy of the properties; empty when the reply had none.
     */
    public JSONObject getProperties() throws JSONException {
        return properties == null ? new JSONObject() : new JSONObject(properties.toString());
    }

    @Override
    public String toString() {
        return "OrderValidate{" +
                "valid=" + valid +
                ", error='" + error + '\'' +
                ", properties=" + properties +
                '}';
    }
}
