/*
 * Builds the device report sent with a load-properties request: the constructor reads the
 * notification setting, build version code, Android ID, device model and manufacturer from the
 * context and platform, and Gson serializes them under snake_case keys. Response exposes the
 * status string the server sends back.
 */
package com.calnovo.customer.models;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

import com.calnovo.customer.BuildConfig;
import com.google.gson.annotations.SerializedName;

public class LoadPropertiesInput {
    @SerializedName("device_id")
        private String deviceId;
    @SerializedName("app_version")
        private float appVersion;
    @SerializedName("os")
        private String os;
    @SerializedName("model")
        private String model;
    @SerializedName("manufacture")
        private String manufacture;
    @SerializedName("are_notifications_enabled")
        private boolean areNotificationsEnabled;

    /**
     * The context must be non-null; everything is read once here, so a later change to
     * notification permission is not reflected until a new instance is made.
     */
    public LoadPropertiesInput(Context context){
        boolean notifications = NotificationManagerCompat.from(context).areNotificationsEnabled();
           // The version is the build's version code as a float, not read from package info.
           appVersion= BuildConfig.VERSION_CODE;
           deviceId  = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
           os        = "android";
           model     = Build.MODEL;
           manufacture = Build.MANUFACTURER;
           areNotificationsEnabled = notifications;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public static class Response{

        @SerializedName("status")
            String status;
        public String getStatus() {
            return status;
        }
    }
}
