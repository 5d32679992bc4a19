/*
 * Gson model holding a launching date as the string received under launching_date, settable only
 * through the constructor.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class AutobusLaunching {
    @SerializedName("launching_date")
    private String launchingDate;

    public AutobusLaunching() {
    }
    public AutobusLaunching(String launchingDate) {
        this.launchingDate = launchingDate;
    }

    public String getLaunchingDate() {
        return launchingDate;
    }


}
