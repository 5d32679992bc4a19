package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body of PUT /corporate_customers/verify_code: {"code": ..}, the code mailed to the
 * corporate address.
 */
public class VerificationCode {

    @SerializedName("code")
    private String code;

    public VerificationCode(String code) {
        this.code = code;
    }
}
