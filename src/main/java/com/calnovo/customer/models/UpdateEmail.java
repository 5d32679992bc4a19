package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

/**
 * Request body of PUT /corporate_customers/update_corporate_email.
 */
public class UpdateEmail {

    @SerializedName("corporate_email_id")
    private String corporateEmailId;

    public UpdateEmail(String corporateEmailId) {
        this.corporateEmailId = corporateEmailId;
    }
}
