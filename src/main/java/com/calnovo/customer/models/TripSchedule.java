/*
 * Gson model for a schedule response: the trips, the rider's membership pack, the shuffle flag and
 * fee, display flags, the last order amount and an error string, each bound to its JSON key. Most
 * fields have getters and setters, while the last order amount and the two display flags are
 * read-only.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class TripSchedule {

    @SerializedName("trips")
    private AllTrip trips;

    @SerializedName("membership")
    private ValuePack membership;

    @SerializedName("shuffle")
    private boolean shuffle;

    @SerializedName("shuffle_fee")
    private int shuffleFee;

    @SerializedName("show_drop_time")
    private boolean showDropTime;

    /**
     * Bound to the key last_order_amount but exposed as getLastOrderCost.
     */
    @SerializedName("last_order_amount")
    private int lastOrderCost;

    /**
     * Stays false unless the response sets this key to true.
     */
    @SerializedName("show_old_trip_screen_layout")
    private boolean showOldTripScreenLayout = false;

    @SerializedName("error")
    private String error;

    public AllTrip getTrips() {
        return trips;
    }

    public void setTrips(AllTrip trips) {
        this.trips = trips;
    }

    public ValuePack getMembership() {
        return membership;
    }

    public void setMembership(ValuePack membership) {
        this.membership = membership;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public int getShuffleFee() {
        return shuffleFee;
    }

    public void setShuffleFee(int shuffleFee) {
        this.shuffleFee = shuffleFee;
    }

    public int getLastOrderCost() {
        return lastOrderCost;
    }

    public boolean isShowDropTime() {
        return showDropTime;
    }

    public boolean isShowOldTripScreenLayout() {
        return showOldTripScreenLayout;
    }
}
