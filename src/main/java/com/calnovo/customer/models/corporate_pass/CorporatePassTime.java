/*
 * Describes a pass time slot: pickup time, travel time, route group id and an arrival or departure
 * time range. Gson maps it to snake_case JSON keys, and it also travels through Android Parcels,
 * with the Parcel constructor and writeToParcel sharing one field order. equals and hashCode cover
 * all four fields, so slots can be compared or deduplicated in collections.
 */
package com.calnovo.customer.models.corporate_pass;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class CorporatePassTime implements Parcelable {
    @SerializedName("pickup_time")
    private String pickupTime;
    @SerializedName("travel_time")
    private double travelTime;
    @SerializedName("route_group_id")
    private String routeGroupId;
    @SerializedName("arrival_departure_time_range")
    private String arrivalDepartureTimeRange;

    /**
     * The last parameter fills arrivalDepartureTimeRange despite its shorter name.
     */
    public CorporatePassTime(String pickupTime, double travelTime, String routeGroupId, String arrivalTimeRange) {
        this.pickupTime = pickupTime;
        this.travelTime = travelTime;
        this.routeGroupId = routeGroupId;
        this.arrivalDepartureTimeRange = arrivalTimeRange;
    }

    /**
     * Reads string, double, string, string, matching writeToParcel; a mismatch would shift every
     * later field.
     */
    public CorporatePassTime(Parcel in) {
        pickupTime = in.readString();
        travelTime = in.readDouble();
        routeGroupId = in.readString();
        arrivalDepartureTimeRange = in.readString();
    }

    public static final Creator<CorporatePassTime> CREATOR = new Creator<CorporatePassTime>() {
        @Override
        public CorporatePassTime createFromParcel(Parcel in) {
            return new CorporatePassTime(in);
        }

        @Override
        public CorporatePassTime[] newArray(int size) {
            return new CorporatePassTime[size];
        }
    };

    /**
     * Returns false unless obj is a CorporatePassTime, whose fields are then all compared. The string fields on this
     * side must be non-null, since equals is called on them. travelTime is compared with exact
     * double equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CorporatePassTime))
            return false;
        CorporatePassTime cpt = (CorporatePassTime) obj;
        if (!this.pickupTime.equals(cpt.pickupTime))
            return false;
        if (this.travelTime != cpt.travelTime)
            return false;
        if (!this.routeGroupId.equals(cpt.routeGroupId))
            return false;
        if (!this.arrivalDepartureTimeRange.equals(cpt.arrivalDepartureTimeRange))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, so the two zeros, which equals treats as equal through
        // !=, also hash alike; without it they would give different hashes. Null strings hash as 0
        // here.
        return Objects.hash(pickupTime, travelTime + 0.0, routeGroupId, arrivalDepartureTimeRange);
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public double getTravelTime() {
        return travelTime;
    }

    public String getRouteGroupId() {
        return routeGroupId;
    }

    public String getArrivalDepartureTimeRange() {
        return arrivalDepartureTimeRange;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pickupTime);
        dest.writeDouble(travelTime);
        dest.writeString(routeGroupId);
        dest.writeString(arrivalDepartureTimeRange);
    }
}
