/*
 * Request body reporting a notification's delivery status against its trail id; Response carries
 * back the server's status string unchanged.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class NotificationDelivery {

    @SerializedName("trail_id")
    private String trailId;

    @SerializedName("status")
    private String status;

    public NotificationDelivery(String trailId, String status){
        this.status = status;
        this.trailId = trailId;
    }

    public static class Response {

        @SerializedName("status")
        String status;

        public String getStatus() {
            return status;
        }
    }
}
