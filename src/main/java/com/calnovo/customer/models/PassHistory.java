/*
 * Groups passes of element type T into active, upcoming and expired lists plus a PassTypeConfig,
 * each filled by Gson from its @SerializedName key; getters return what was stored, null if
 * absent.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;
import com.calnovo.customer.models.passes.PassTypeConfig;

import java.util.List;

public class PassHistory<T> {
    @SerializedName("active")
    private List<T> active;

    @SerializedName("upcoming")
    private List<T> upcoming;

    @SerializedName("expired")
    private List<T> expired;

    @SerializedName("config")
    private PassTypeConfig config;

    public List<T> getActive() {
        return active;
    }

    public List<T> getUpcoming() {
        return upcoming;
    }

    public List<T> getExpired() {
        return expired;
    }

    public PassTypeConfig getPassTypeConfig() {
        return config;
    }
}
