/*
 * Holds the list of monthly offerings that Gson fills from the monthly_offering key; there is no
 * constructor or setter, so the list comes only from deserialization.
 */
package com.calnovo.customer.models.corporate_pass;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MonthlyOfferingDetail {
    @SerializedName("monthly_offering")
    private List<OfferingDetail.Offering> monthlyOfferings;

    @NonNull
    public List<OfferingDetail.Offering> getMonthlyOfferings() {
        return monthlyOfferings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MonthlyOfferingDetail that = (MonthlyOfferingDetail) o;

        // Delegates to List equality, so the order of the offerings and each Offering's equals
        // decide the result.
        return monthlyOfferings.equals(that.monthlyOfferings);

    }

    @Override
    public int hashCode() {
        return monthlyOfferings.hashCode();
    }
}
