/*
 * Holds booking options that Gson fills from JSON through the @SerializedName keys. Any key the
 * server leaves out keeps the default set here. Each flag and both lists are read through getters,
 * and only country can also be set. A public static instance and a public list give callers a
 * place to keep parsed settings.
 */
package com.calnovo.customer.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookingSettings implements Serializable {

    public static BookingSettings bookingSettings;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Package names and their ids come as two separate lists from "packages" and "packages_id".
     * Both start empty, so a response without these keys yields empty lists rather than null.
     */
    public List<String> getmPackages() {
        return mPackages;
    }

    public List<String> getmPackagesId() {
        return mPackagesId;
    }

    @SerializedName("country")
    private String country = "";

    @SerializedName("p2p_dest_mandatory")
    private boolean p2p_dest_mandatory = false;

    @SerializedName("hourly_dest_mandatory")
    private boolean hourly_dest_mandatory = false;

    @SerializedName("p2p_one_screen_app")
    private boolean p2p_one_screen_app = false;

    @SerializedName("hourly_one_screen_app")
    private boolean hourly_one_screen_app = false;

    @SerializedName("p2p_job_assignment")
    private boolean p2p_job_assignment = false;

    @SerializedName("p2p_use_pubnub")
    private boolean p2p_use_pubnub = false;

    /**
     * Stays 360 when the response has no per_km_speed key.
     */
    @SerializedName("per_km_speed")
    private int per_km_speed = 360;

    @SerializedName("packages")
    private List<String> mPackages = new ArrayList<>();

    @SerializedName("packages_id")
    private List<String> mPackagesId = new ArrayList<>();

    public List<BookingSettings> mBookingSettingsList = new ArrayList<>();

    public boolean isP2p_dest_mandatory() {
        return p2p_dest_mandatory;
    }

    public boolean isP2p_job_assignment() {
        return p2p_job_assignment;
    }

    public boolean isHourly_dest_mandatory() {
        return hourly_dest_mandatory;
    }

    public boolean isP2p_one_screen_app() {
        return p2p_one_screen_app;
    }

    public boolean isHourly_one_screen_app() {
        return hourly_one_screen_app;
    }

    public boolean isP2p_use_pubnub() {
        return p2p_use_pubnub;
    }

    public int getPer_km_speed() {
        return per_km_speed;
    }
}
