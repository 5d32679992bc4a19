/*
 * Holds a vehicle's expected arrival, read by Gson from the arrival keys or set through the
 * constructor. When an instance is built through the constructor, the rescheduled pickup time
 * starts at -1.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class VehicleArrivalTime {

    @SerializedName("arrival_time")
    private String arrTime;

    @SerializedName("vehicle_arrival_time")
    private long mArrivalTime;

    @SerializedName("rescheduled_pickup_time")
    private long rescheduledPickupTime = -1;

    public VehicleArrivalTime(long arrivalTime) {
        mArrivalTime = arrivalTime;
    }

    public long getArrivalTime() {
        return mArrivalTime;
    }

    public long getRescheduledPickupTime() {
        return rescheduledPickupTime;
    }
}
