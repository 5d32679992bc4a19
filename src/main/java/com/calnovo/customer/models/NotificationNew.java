/*
 * Read-only model of one notification parsed by Gson: id, title, message, creation time and
 * several links (plain URL, web link, deep link, HTML page, image) plus a call-to-action label. It
 * has no setters or constructor logic, so values are exactly what the JSON held; Response carries
 * a separate status string.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class NotificationNew {

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("url")
    private String url;

    @SerializedName("message")
    private String message;

    /**
     * A long that stays 0 when created_at is missing; its unit is whatever the server sends, since
     * nothing here converts it.
     */
    @SerializedName("created_at")
    private long createdAt;

    @SerializedName("web_link_url")
    private String webLinkUrl;

    @SerializedName("deep_link_url")
    private String deepLinkUrl;

    @SerializedName("image_url")
    private String image;

    @SerializedName("cta_label")
    private String ctaLabel;

    @SerializedName("html_url")
    private String htmlUrl;


    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    public String getWebLinkUrl() {
        return webLinkUrl;
    }

    public String getImage() {
        return image;
    }

    public String getCtaLabel() {
        return ctaLabel;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public  static class Response{

        @SerializedName("status")
        String status;

        public String getStatus() {
            return status;
        }
    }
}
