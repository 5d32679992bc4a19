/*
 * Holds a Gson-read transit update: the latest version number and its list of cities, left at 0 or
 * null when their keys are absent.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;
import com.calnovo.entity.City;

import java.util.List;

public class DeltaTransitData {

    @SerializedName("latest_version_id")
    private int mVersion;

    public int getVersion() {
        return mVersion;
    }

    @SerializedName("cities")
    private List<City> mCities;

    public List<City> getCities() {
        return mCities;
    }
}
