package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

/**
 * Base for responses that carry a status and a message. EmailValidationResponse extends it.
 */
public class GenericResponse {

    /**
     * Denotes success status of response
     */
    public static final String STATUS_SUCCESS = "success";

    /**
     * Denotes error status of response
     */
    public static final String STATUS_ERROR = "error";

    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    /**
     * Returns whether response is success or error
     */
    public boolean getStatus() {
        // A missing status is treated as a success response
        if (status == null) {
            return true;
        }

        // The match ignores case, so "SUCCESS" also passes. "error" and any other value give
        // false.
        return this.status.toLowerCase().equals(STATUS_SUCCESS);
    }

    /**
     * Returns Message component of {@link GenericResponse}
     */
    public String getMessage() {
        return message;
    }
}
