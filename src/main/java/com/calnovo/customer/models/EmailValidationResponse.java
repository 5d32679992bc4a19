/*
 * Adds a nullable exists flag to the generic status and message, left null when the response omits
 * it.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class EmailValidationResponse extends GenericResponse{

    @SerializedName("exists")
    private Boolean exists;

    public Boolean getExists() {
        return exists;
    }
}
