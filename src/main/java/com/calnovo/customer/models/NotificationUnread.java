package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of GET /notifications/unread_messages_count: {"count": N}.
 */
public class NotificationUnread {

    @SerializedName("count")
    private int count;

    public int getCount() {
        return count;
    }
}
