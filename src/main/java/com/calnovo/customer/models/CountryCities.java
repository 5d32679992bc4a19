/*
 * Gson model for one country entry, carrying its name, a plain list of city names and a list of
 * CityDetail objects from the matching JSON keys. Any field whose key is absent stays null.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CountryCities {

    @SerializedName("country")
    private String country;
    @SerializedName("cities")
    private List<String> cities;
    @SerializedName("city_details")
    private List<CityDetail> cityDetails;

    public String getCountry() {
        return country;
    }

    public List<String> getCities() { return cities; }

    public List<CityDetail> getCityDetails() { return cityDetails; }
}
