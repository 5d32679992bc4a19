package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A city with its customer-care numbers, from load_properties' country_cities_list[].city_details.
 */
public class CityDetail {

    @SerializedName("name")
    private String name;

    @SerializedName("phone_numbers")
    private List<String> phoneNumbers;

    public String getName() {
        return name;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }
}
