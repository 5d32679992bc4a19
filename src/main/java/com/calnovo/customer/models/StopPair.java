/*
 * Represents an origin Stop and a destination Stop, each with a heuristic score, and orders pairs
 * by the sum of the two scores so that a sorted list puts the lowest total first. One constructor
 * copies pickup and destination details out of an Itinerary and sets both scores to zero. The
 * other builds stops that carry only their ids, plus the given scores. The getters delegate to the
 * wrapped Stop objects.
 */
package com.calnovo.customer.models;

import com.google.android.gms.maps.model.LatLng;
import com.calnovo.entity.Stop;

public class StopPair implements Comparable<StopPair> {
    private Stop mOrigin = null;
    private Stop mDestination = null;
    private double mOriginHeuristic;
    private double mDestinationHeuristic;

    public StopPair(Itinerary mItinerary) {
        super();
        mOrigin = new Stop();
        mOrigin.setId(mItinerary.getPickupId());
        mOrigin.setCode(mItinerary.getPickupCode());
        mOrigin.setName(mItinerary.getPickupName());
        // The itinerary's pickup coordinate list is read with index 0 as latitude and index 1 as
        // longitude; the destination list below uses the same layout.
        mOrigin.setLat(mItinerary.getPickupLatLong().get(0));
        mOrigin.setLng(mItinerary.getPickupLatLong().get(1));

        mDestination = new Stop();
        mDestination.setId(mItinerary.getDestinationId());
        mDestination.setCode(mItinerary.getDestinationCode());
        mDestination.setName(mItinerary.getDestinationName());
        mDestination.setLat(mItinerary.getDestinationLatLong().get(0));
        mDestination.setLng(mItinerary.getDestinationLatLong().get(1));

        mDestinationHeuristic = 0;
        mOriginHeuristic = 0;
    }

    public StopPair(String originId, double originHeuristic, String destinationId, double destinationHeuristic) {
        mOrigin = new Stop();
        mOrigin.setId(originId);

        mDestination = new Stop();
        mDestination.setId(destinationId);

        mOriginHeuristic = originHeuristic;
        mDestinationHeuristic = destinationHeuristic;
    }

    public String getOriginId() {
        return mOrigin.getId();
    }

    public String getDestinationId() {
        return mDestination.getId();
    }

    public double getOriginHeuristic() {
        return mOriginHeuristic;
    }

    public double getDestinationHeuristic() {
        return mDestinationHeuristic;
    }

    public String getOriginCode() {
        return mOrigin.getCode();
    }

    public String getDestinationCode() {
        return mDestination.getCode();
    }

    public String getOriginName() {
        return mOrigin.getName();
    }

    public String getDestinationName() {
        return mDestination.getName();
    }

    public LatLng getDestinationLatLong() {
        return mDestination.getLatLng();
    }

    public LatLng getOriginLatLong() {
        return mOrigin.getLatLng();
    }

    public Stop getOrigin() {
        return mOrigin;
    }

    public Stop getDestination() {
        return mDestination;
    }

    @Override
    public int compareTo(StopPair another) {
        // Example: scores 2 and 3 give 5, and another pair's 1 and 1 give 2, so this returns 1 and
        // this pair sorts after the other. Equal sums return 0, and so does any comparison
        // involving a NaN sum, since both < and > are then false.
        double dist = getOriginHeuristic() + getDestinationHeuristic();
        double anotherDist = another.getOriginHeuristic() + another.getDestinationHeuristic();
        if (dist < anotherDist)
            return -1;
        else if (dist > anotherDist)
            return 1;
        return 0;
    }
}
