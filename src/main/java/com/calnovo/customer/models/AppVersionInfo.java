/*
 * Gson model that carries app version, device model, manufacturer and OS version, with a nested
 * Response holding the reply status.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class AppVersionInfo {


    /**
     * The Java field is named lastVersion, but it serializes under app_version and is filled from
     * the constructor's appVersion argument.
     */
    @SerializedName("app_version")
    private float lastVersion;

    @SerializedName("model")
    private String model;

    @SerializedName("manufacture")
    private String manufacture;

    @SerializedName("os_version")
    private String osVersion;


    public AppVersionInfo(float appVersion, String model, String manufacture, String osVersion) {
        this.lastVersion = appVersion;
        this.model = model;
        this.manufacture = manufacture;
        this.osVersion = osVersion;
    }

    public static class Response {
        @SerializedName("status")
        String status;

        public String getStatus() {
            return status;
        }
    }
}
