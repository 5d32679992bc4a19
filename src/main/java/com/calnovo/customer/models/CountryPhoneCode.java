/*
 * Describes one country's phone dialing entry as read by Gson: its name, numeric code, allowed
 * digit lengths and whether it is the default choice. The digit limits and the default flag have
 * field initializers, so an object from either constructor, or from Gson when a key is missing,
 * starts at 10 to 15 digits and not default.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class CountryPhoneCode {

    @SerializedName("name")
    private String countryName;
    @SerializedName("code")
    private Integer countryCode;

    @SerializedName("max_digits")
    private Integer maxDigits = 15;
    @SerializedName("default")
    private Boolean defaultCountry = false;
    @SerializedName("min_digits")
    private Integer minDigits = 10;

    public CountryPhoneCode() {

    }

    /**
     * Sets only name and code; the digit limits and the default flag keep their initial values.
     */
    public CountryPhoneCode(String countryName, Integer countryCode) {
        this.countryName = countryName;
        this.countryCode = countryCode;
    }

    public Integer getMinDigits() {
        return minDigits;
    }

    public void setMinDigits(Integer minDigits) {
        this.minDigits = minDigits;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public Integer getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(Integer countryCode) {
        this.countryCode = countryCode;
    }

    public Integer getMaxDigits() {
        return maxDigits;
    }

    public void setMaxDigits(Integer maxDigits) {
        this.maxDigits = maxDigits;
    }

    public Boolean getDefaultCountry() {
        return defaultCountry;
    }

    public void setDefaultCountry(Boolean defaultCountry) {
        this.defaultCountry = defaultCountry;
    }

    @Override
    public String toString() {
        return "CountryPhoneCode{" +
                "countryName='" + countryName + '\'' +
                ", countryCode=" + countryCode +
                ", maxDigits=" + maxDigits +
                ", defaultCountry=" + defaultCountry +
                ", minDigits=" + minDigits +
                '}';
    }
}
