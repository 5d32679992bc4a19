package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body of POST /passwords/customers: the code mailed to the customer and the new
 * password.
 */
public class ResetPassword {

    @SerializedName("reset_password_token")
    private String resetCode;

    @SerializedName("password")
    private String password;

    public ResetPassword(String resetCode, String password) {
        this.resetCode = resetCode;
        this.password = password;
    }
}
