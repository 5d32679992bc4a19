/*
 * Carries the server's answer for a pass: pass number, pickup and drop point names, and a monthly
 * cost with employee and company amounts. Fields come from JSON through Gson keys and are exposed
 * only through getters. The object can travel in a Parcel, where the private Parcel constructor
 * reads in the same order writeToParcel writes.
 */
package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class PassInfoResponse implements Parcelable {
    @SerializedName("pass_number")
    private String passNumber;
    @SerializedName("pickup_point_name")
    private String pickupPointName;

    @SerializedName("drop_point_name")
    private String dropPointName;
    @SerializedName("monthly_cost")
    private float monthlyCost;

    @SerializedName("employee_deductible_amount")
    private float employeeDeductibleAmount;

    @SerializedName("company_contribution_amount")
    private float companyContributionAmount;

    public PassInfoResponse() {
    }

    /**
     * Reads pickup name, drop name, the three amounts, then pass number; this order differs from
     * the field declarations but must match writeToParcel.
     */
    private PassInfoResponse(@NonNull final Parcel parcel) {
        pickupPointName = parcel.readString();
        dropPointName = parcel.readString();
        monthlyCost = parcel.readFloat();
        employeeDeductibleAmount = parcel.readFloat();
        companyContributionAmount = parcel.readFloat();
        passNumber = parcel.readString();
    }

    @NonNull
    public String getPickupPointName() {
        return pickupPointName;
    }


    @NonNull
    public String getDropPointName() {
        return dropPointName;
    }

    public float getMonthlyCost() {
        return monthlyCost;
    }

    public float getEmployeeDeductibleAmount() {
        return employeeDeductibleAmount;
    }

    public float getCompanyContributionAmount() {
        return companyContributionAmount;
    }

    @NonNull
    public String getPassNumber() {
        return passNumber;
    }

    /**
     * Amounts go through Float.compare, so NaN equals NaN while 0.0f and -0.0f differ; the three
     * strings are compared with equals.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final PassInfoResponse that = (PassInfoResponse) o;

        if (Float.compare(that.monthlyCost, monthlyCost) != 0) {
            return false;
        }
        if (Float.compare(that.employeeDeductibleAmount, employeeDeductibleAmount) != 0) {
            return false;
        }
        if (Float.compare(that.companyContributionAmount, companyContributionAmount) != 0) {
            return false;
        }
        if (!pickupPointName.equals(that.pickupPointName)) {
            return false;
        }
        if (!dropPointName.equals(that.dropPointName)) {
            return false;
        }
        return passNumber.equals(that.passNumber);

    }

    /**
     * Combines the fields equals uses with the 31 multiplier; a 0.0f or -0.0f amount adds 0, and
     * another value adds its raw bits, for example 1.5f adds Float.floatToIntBits(1.5f), which is
     * 0x3FC00000.
     */
    @Override
    public int hashCode() {
        int result = pickupPointName.hashCode();
        result = 31 * result + dropPointName.hashCode();
        result = 31 * result + (monthlyCost != +0.0f ? Float.floatToIntBits(monthlyCost) : 0);
        result = 31 * result + (employeeDeductibleAmount != +0.0f ? Float.floatToIntBits(employeeDeductibleAmount) : 0);
        result = 31 * result + (companyContributionAmount != +0.0f ? Float.floatToIntBits(companyContributionAmount) : 0);
        result = 31 * result + passNumber.hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(pickupPointName);
        dest.writeString(dropPointName);
        dest.writeFloat(monthlyCost);
        dest.writeFloat(employeeDeductibleAmount);
        dest.writeFloat(companyContributionAmount);
        dest.writeString(passNumber);
    }

    public static final Parcelable.Creator<PassInfoResponse> CREATOR = new Parcelable.Creator<PassInfoResponse>() {
        @Override
        public PassInfoResponse createFromParcel(final Parcel in) {
            return new PassInfoResponse(in);
        }

        @Override
        public PassInfoResponse[] newArray(final int size) {
            return new PassInfoResponse[size];
        }
    };

}
