/*
 * Request body that sends a notification trail id and a status, mapped by Gson through the
 * annotated keys. Its fields have no getters, so they are read only through serialisation; the
 * nested Response reads back a status string.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class BannerMessageAcknowledgement {
    @SerializedName("notification_trail_id")
    private String notificationTrailId;

    @SerializedName("status")
    private String status;

    public BannerMessageAcknowledgement(String notificationTrailId, String status) {
        this.notificationTrailId = notificationTrailId;
        this.status = status;
    }

    public static class Response {
        @SerializedName("status")
        String status;

        public String getStatus() {
            return status;
        }
    }

}
