/*
 * Request body for starting a membership: Gson sends the start date and add-ons strings as given,
 * with no parsing or checks here.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class MembershipRequest {
    @SerializedName("start_date")
    private String mStartDate;
    @SerializedName("addons")
    private String addons;

    public MembershipRequest(String mStartDate, String addons) {
        this.mStartDate = mStartDate;
        this.addons = addons;
    }
}
