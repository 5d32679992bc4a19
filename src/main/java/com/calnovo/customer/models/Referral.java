package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

/**
 * One friend the customer referred (GET /customers/referral_history). Times are in seconds.
 */
public class Referral {

    @SerializedName("name")
    private String name;

    @SerializedName("first_ride_taken")
    private boolean firstRideTaken;

    @SerializedName("referral_amount")
    private double referralAmount;

    @SerializedName("joining_time")
    private long joiningTime;

    @SerializedName("ride_taken_time")
    private long rideTakenTime;

    public String getName() {
        return name;
    }

    public boolean isFirstRideTaken() {
        return firstRideTaken;
    }

    public double getReferralAmount() {
        return referralAmount;
    }

    public long getJoiningTime() {
        return joiningTime;
    }

    public long getRideTakenTime() {
        return rideTakenTime;
    }
}
