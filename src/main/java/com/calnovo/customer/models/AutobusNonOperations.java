/*
 * Holds one route trip that does not yet run, mapped by Gson from the JSON keys in the
 * annotations. Its vote total is compared against an unlock threshold, and getVotesRequired
 * reports the gap.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;
import com.calnovo.entity.Destination;
import com.calnovo.entity.Pickup;

public class AutobusNonOperations {

    @SerializedName("route_trip_id")
    private String id;

    @SerializedName("route_trip_name")
    private String name;

    @SerializedName("pickup")
    private Pickup pickup;

    @SerializedName("destination")
    private Destination destination;

    @SerializedName("total_vote")
    private int totalVote;

    @SerializedName("number_unlock")
    private int unlockNumber;

    @SerializedName("voted")
    private boolean voted;


    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Pickup getPickup() {
        return pickup;
    }

    public Destination getDestination() {
        return destination;
    }


    public int getTotalVote() {
        return totalVote;
    }

    public int getUnlockNumber() {
        return unlockNumber;
    }

    public boolean isVoted() {
        return voted;
    }

    // Number of votes still needed to reach the unlock number, never below zero.
    public int getVotesRequired() {
        // For example, unlockNumber 50 and totalVote 42 give 8, while totalVote 55 gives -5, which
        // is returned as 0.
        int voteRemaining = unlockNumber - totalVote;
        return voteRemaining < 0 ? 0 : voteRemaining;
    }

    @Override
    public String toString() {
        return name;
    }
}
