/*
 * Groups the itineraries from one response into upcoming, completed and no_trips lists, plus a
 * membership status parsed as a ValuePack. Gson sets the fields, and the getters return null for
 * any key that was absent.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SuggestedItineraries {
    @SerializedName("upcoming")
    private List<Itinerary> upcomingItineraries;

    @SerializedName("completed")
    private List<Itinerary> completedItineraries;

    @SerializedName("no_trips")
    private List<Itinerary> noTripsItineraries;

    @SerializedName("membership")
    private ValuePack membershipStatus;

    public List<Itinerary> getUpcomingItineraries() {
        return upcomingItineraries;
    }

    public List<Itinerary> getCompletedItineraries() {
        return completedItineraries;
    }

    public List<Itinerary> getNoTripsItineraries() {
        return noTripsItineraries;
    }

    public ValuePack getMembershipStatus() {
        return membershipStatus;
    }
}
