/*
 * Request body that registers a corporate email with a company id; Gson writes it under the keys
 * corporate_email_id and company_id.
 */
package com.calnovo.customer.models;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * This class is to be used for registering to any pass
 */
public class PassRegister {

    @SerializedName("corporate_email_id")
    private String email;

    @SerializedName("company_id")
    private int companyId;

    public PassRegister(@NonNull String email, int companyId) {
        this.email = email;
        this.companyId = companyId;
    }

    public @NonNull String getEmail() {
        return email;
    }

    public int getCompanyId() {
        return companyId;
    }

    /**
     * Two requests are equal when both companyId and email match. hashCode combines the same two
     * fields, so it agrees with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PassRegister that = (PassRegister) o;

        if (companyId != that.companyId) return false;
        return email.equals(that.email);

    }

    @Override
    public int hashCode() {
        int result = email.hashCode();
        result = 31 * result + companyId;
        return result;
    }
}
