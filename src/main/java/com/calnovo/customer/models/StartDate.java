/*
 * Carries a start date and an id under the JSON keys start_date and id; it has no getters, so the
 * fields are reached only through Gson.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class StartDate {
    @SerializedName("start_date")
    private String mStartDate;

    @SerializedName("id")
    private String id;

    public StartDate(String mStartDate, String id) {
        this.mStartDate = mStartDate;
        this.id = id;
    }
}
