/*
 * Maps an in-app message from JSON: a content URL, a creation time, a deep link, a banner URL and
 * a notification trail id, all read-only, plus an app delivery status that the client can also
 * overwrite.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class InAppMessage {

    @SerializedName("url")
    private String mUrl;

    @SerializedName("created_at")
    private long mCreatedAt;

    @SerializedName("deep_link_url")
    private String mDeeplink;

    @SerializedName("banner_message_url")
    private String bannerUrl;

    @SerializedName("notification_trail_id")
    private String notificationTrailId;

    @SerializedName("app_delivery_status")
    private String appDeliveryStatus;

    public String getUrl() {
        return mUrl;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public String getDeeplink() {
        return mDeeplink;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getNotificationTrailId() {
        return notificationTrailId;
    }

    public String getAppDeliveryStatus() {
        return appDeliveryStatus;
    }

    /**
     * The only setter in the class, so the delivery status is the one value that can change after
     * the message is loaded.
     */
    public void setAppDeliveryStatus(String appDeliveryStatus) {
        this.appDeliveryStatus = appDeliveryStatus;
    }
}
