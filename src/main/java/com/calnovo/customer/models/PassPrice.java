/*
 * Holds a price quote for a pass between a pickup and a drop stop. Gson fills it from the
 * snake_case JSON keys, and it moves between Android components as a Parcelable. writeToParcel and
 * the private Parcel constructor must handle the same eleven fields in the same order: three ids,
 * seven doubles, then the FareBreakup. equals and hashCode use only the three ids and the seven
 * doubles, so two quotes that differ only in other fields count as equal.
 */
package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class PassPrice implements Parcelable {

    @SerializedName("route_group_id")
    private String routeGroupId;

    @SerializedName("pickup_stop_id")
    private String pickupStopId;

    @SerializedName("drop_stop_id")
    private String dropStopId;

    @SerializedName("distance")
    private double distance;

    @SerializedName("monthly_cost")
    private double monthlyCost;

    @SerializedName("company_contribution_amount")
    private double companyContributionAmount;

    @SerializedName("employee_deductible_amount")
    private double employeeDeductibleAmount;

    @SerializedName("cost_per_ride")
    private double costPerRide;

    @SerializedName("value_packs_cost")
    private double valuePacksCost;

    @SerializedName("fare_breakup")
    private FareBreakup fareBreakup;

    @SerializedName("estimated_cost")
    private double estimatedCost;

    @SerializedName("offering_price_rule_id")
    private String offeringPriceRuleId;

    @SerializedName("rides")
    private int displayRide;

    @SerializedName("offering_rides")
    private int offeringRides;

    @SerializedName("return_cost_per_ride")
    private double returnCostPerRide;

    @SerializedName("travel_cost")
    private double travelCost;

    @SerializedName("start_date")
    private String startDate;

    @SerializedName("end_date")
    private String endDate;

    @SerializedName("offering_type")
    private String offeringType;

    @SerializedName("offering_name")
    private String offeringName;

    @SerializedName("description")
    private String description;

    @SerializedName("displayed_cost")
    private double displayedCost;

    /**
     * Leaves every field at its Java default (null, 0 or 0.0) until deserialisation or another
     * path sets it.
     */
    public PassPrice() {
    }

    /**
     * Rebuilds a quote from a Parcel, reading in the order writeToParcel wrote: three strings,
     * seven doubles, then the FareBreakup. Fields not read here, such as travelCost, displayRide,
     * the dates and the offering fields, stay at null, 0 or 0.0 in the rebuilt copy. Doubles carry
     * no labels, so reading out of order would put values into the wrong fields without raising
     * any error.
     */
    private PassPrice(@NonNull Parcel source) {
        routeGroupId = source.readString();
        pickupStopId = source.readString();
        dropStopId = source.readString();
        distance = source.readDouble();
        monthlyCost = source.readDouble();
        estimatedCost = source.readDouble();
        companyContributionAmount = source.readDouble();
        employeeDeductibleAmount = source.readDouble();
        costPerRide = source.readDouble();
        valuePacksCost = source.readDouble();
        // The FareBreakup class loader is passed so the Parcel can find that class when unpacking
        // the nested object.
        fareBreakup = source.readParcelable(FareBreakup.class.getClassLoader());
    }

    @NonNull
    public String getRouteGroupId() {
        return routeGroupId;
    }

    @NonNull
    public String getPickupStopId() {
        return pickupStopId;
    }

    @NonNull
    public String getDropStopId() {
        return dropStopId;
    }

    public double getDistance() {
        return distance;
    }

    public double getMonthlyCost() {
        return monthlyCost;
    }

    public double getCompanyContributionAmount() {
        return companyContributionAmount;
    }

    public double getEmployeeDeductibleAmount() {
        return employeeDeductibleAmount;
    }

    public double getEstimatedCost() {
        return estimatedCost;
    }

    public double getCostPerRide() {
        return costPerRide;
    }

    public double getValuePacksCost() {
        return valuePacksCost;
    }

    public FareBreakup getFareBreakup() {
        return fareBreakup;
    }

    public double getTravelCost() {
        return travelCost;
    }

    public double getReturnCostPerRide() {
        return returnCostPerRide;
    }

    public double getDisplayedCost() {
        return displayedCost;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public int getDisplayRide() {
        return displayRide;
    }

    public String getOfferingPriceRuleId() {
        return offeringPriceRuleId;
    }

    public String getOfferingName() {
        return offeringName;
    }

    public String getDescription() {
        return description;
    }

    public int getOfferingRides() {
        return offeringRides;
    }

    public String getOfferingType() {
        return offeringType;
    }

    /**
     * Uses Double.compare rather than ==, so NaN equals NaN and 0.0 differs from -0.0. The numeric
     * checks run before the three string comparisons.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PassPrice passPrice = (PassPrice) o;

        if (Double.compare(passPrice.distance, distance) != 0) return false;
        if (Double.compare(passPrice.monthlyCost, monthlyCost) != 0) return false;
        if (Double.compare(passPrice.estimatedCost, estimatedCost) != 0) return false;
        if (Double.compare(passPrice.companyContributionAmount, companyContributionAmount) != 0)
            return false;
        if (Double.compare(passPrice.employeeDeductibleAmount, employeeDeductibleAmount) != 0)
            return false;
        if (Double.compare(passPrice.costPerRide, costPerRide) != 0) return false;
        if (Double.compare(passPrice.valuePacksCost, valuePacksCost) != 0) return false;
        if (!routeGroupId.equals(passPrice.routeGroupId)) return false;
        if (!pickupStopId.equals(passPrice.pickupStopId)) return false;
        return dropStopId.equals(passPrice.dropStopId);

    }

    /**
     * Combines the same ten fields that equals checks, in a 31-multiplier chain, so equal quotes
     * give equal hashes. Each double is folded to an int by XOR-ing the high and low halves of its
     * bit pattern. For example, 1.0 has bits 0x3FF0000000000000, which XOR with its own upper half
     * and cast to int gives 0x3FF00000.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = routeGroupId.hashCode();
        result = 31 * result + pickupStopId.hashCode();
        result = 31 * result + dropStopId.hashCode();
        temp = Double.doubleToLongBits(distance);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(monthlyCost);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(estimatedCost);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(companyContributionAmount);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(employeeDeductibleAmount);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(costPerRide);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(valuePacksCost);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes exactly the fields the private Parcel constructor reads back, in the same order. A
     * field added on one side must be added on the other at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(routeGroupId);
        dest.writeString(pickupStopId);
        dest.writeString(dropStopId);
        dest.writeDouble(distance);
        dest.writeDouble(monthlyCost);
        dest.writeDouble(estimatedCost);
        dest.writeDouble(companyContributionAmount );
        dest.writeDouble(employeeDeductibleAmount);
        dest.writeDouble(costPerRide);
        dest.writeDouble(valuePacksCost);
        // flags is passed on, so the nested FareBreakup is written under the same flags as this
        // object.
        dest.writeParcelable(fareBreakup, flags);
    }

    /**
     * Lets Android recreate quotes, and arrays of them, from a Parcel; the Parcelable contract
     * requires the field to be named CREATOR.
     */
    public static final Parcelable.Creator<PassPrice> CREATOR = new Parcelable.Creator<PassPrice>() {
        @Override
        public PassPrice createFromParcel(Parcel source) {
            return new PassPrice(source);
        }

        @Override
        public PassPrice[] newArray(int size) {
            return new PassPrice[size];
        }
    };
}
