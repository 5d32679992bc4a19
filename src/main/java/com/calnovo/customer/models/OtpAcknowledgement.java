package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body of POST /verify_otp: {"phone": .., "otp": ..}.
 */
public class OtpAcknowledgement {

    @SerializedName("phone")
    private String phone;

    @SerializedName("otp")
    private String otp;

    public OtpAcknowledgement(String phone, String otp) {
        this.phone = phone;
        this.otp = otp;
    }

    /**
     * {status, message, otp_token, existing_user}. The token goes with the sign-up; an existing
     * user signs in instead.
     */
    public static class Response extends GenericResponse {

        @SerializedName("otp_token")
        private String otpToken;

        @SerializedName("existing_user")
        private boolean existingUser;

        public String getOtpToken() {
            return otpToken;
        }

        public boolean getExistingUser() {
            return existingUser;
        }
    }
}
