/*
 * Request body that acknowledges an in-app notification by its log id with a status string; the
 * nested Response carries the status returned for that acknowledgement.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class InAppNotificationAcknowledgement {

    public InAppNotificationAcknowledgement(String logId, String status) {
        this.logId = logId;
        this.status = status;
    }

    @SerializedName("log_id")
    private String logId;

    @SerializedName("status")
    private String status;

    public static class Response {
        // Response for the notification acknowledgement

        @SerializedName("status")
        String status;

        public String getStatus() {
            return status;
        }
    }
}
