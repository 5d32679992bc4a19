package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body of POST /send_otp_sms: {"phone": .., "city": .., "language": ..}.
 */
public class PhoneNoVerificationRequest {

    @SerializedName("phone")
    private String phone;

    @SerializedName("city")
    private String city;

    @SerializedName("language")
    private String language;

    public PhoneNoVerificationRequest(String phone, String city, String language) {
        this.phone = phone;
        this.city = city;
        this.language = language;
    }
}
