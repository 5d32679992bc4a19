package com.calnovo.entity;

import com.google.gson.annotations.SerializedName;

/**
 * One city of the changed transit data (DeltaTransitData.cities).
 */
public class City {

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
