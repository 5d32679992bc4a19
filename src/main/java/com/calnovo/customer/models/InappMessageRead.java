/*
 * Carries the read status of an in-app message, keyed by its notification trail id, as a Gson
 * request body, and Response reads back the status string the server returns.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class InappMessageRead {

    @SerializedName("notification_trail_id")
    private String notificationTrailId;

    @SerializedName("status")
    private String status;

    public InappMessageRead(String notificationTrailId, String status){
        this.status = status;
        this.notificationTrailId = notificationTrailId;
    }

    public static class Response {
        @SerializedName("status")
        private String status;

        public String getStatus() {
            return status;
        }
    }
}
