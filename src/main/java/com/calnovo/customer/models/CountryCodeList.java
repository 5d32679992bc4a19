/*
 * Holds the list of country dialing codes that Gson fills from the "country_codes" key of a
 * response. The list is stored as given, so it stays null when that key is absent.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CountryCodeList {
    @SerializedName("country_codes")
    private List<CountryPhoneCode> countryPhoneCodeList;

    public CountryCodeList() {

    }

    public CountryCodeList(List<CountryPhoneCode> countryPhoneCodeList) {
        this.countryPhoneCodeList = countryPhoneCodeList;
    }

    public List<CountryPhoneCode> getCountryPhoneCodeList() {
        return countryPhoneCodeList;
    }

    public void setCountryPhoneCodeList(List<CountryPhoneCode> countryPhoneCodeList) {
        this.countryPhoneCodeList = countryPhoneCodeList;
    }

    @Override
    public String toString() {
        return "CountryCodeList{" +
                "countryPhoneCodeList=" + countryPhoneCodeList +
                '}';
    }
}
