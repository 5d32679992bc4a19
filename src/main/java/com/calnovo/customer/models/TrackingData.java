/*
 * Holds what a tracking view needs for one vehicle: its registration number, the route as map
 * points, the stops along it, and the rider's pickup and destination stops. All values are set
 * once through the constructor and only read afterwards. Equality and hashing both cover the same
 * five fields, so two instances built from equal inputs compare equal and hash alike.
 */
package com.calnovo.customer.models;

import com.google.android.gms.maps.model.LatLng;
import com.calnovo.entity.Stop;

import java.util.List;

public class TrackingData {

    private String vehicleRegistrationNumber;
    private List<LatLng> busRoute;
    private List<Stop> stops;
    private Stop pickupStop;
    private Stop destinationStop;

    /**
     * Note the argument order: the pickup and destination stops come before the list of route
     * stops. The lists are kept as the given references, so later changes made by the caller show
     * through the getters.
     */
    public TrackingData(String registrationNumber, List<LatLng> routePoints, Stop pickupStop, Stop destination, List<Stop> routeStops) {
        vehicleRegistrationNumber = registrationNumber;
        busRoute = routePoints;
        this.pickupStop = pickupStop;
        this.destinationStop = destination;
        stops = routeStops;
    }

    public String getVehicleRegistrationNumber() {
        return vehicleRegistrationNumber;
    }

    public List<LatLng> getBusRoute() {
        return busRoute;
    }

    public Stop getPickupStop() {
        return pickupStop;
    }

    public Stop getDestinationStop() {
        return destinationStop;
    }

    public List<Stop> getStops() {
        return stops;
    }

    /**
     * Compares field by field, treating two nulls as equal and a null against a non-null as
     * different.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TrackingData that = (TrackingData) o;

        if (vehicleRegistrationNumber != null ? !vehicleRegistrationNumber.equals(that.vehicleRegistrationNumber) : that.vehicleRegistrationNumber != null)
            return false;
        if (busRoute != null ? !busRoute.equals(that.busRoute) : that.busRoute != null)
            return false;
        if (pickupStop != null ? !pickupStop.equals(that.pickupStop) : that.pickupStop != null)
            return false;
        if (destinationStop != null ? !destinationStop.equals(that.destinationStop) : that.destinationStop != null)
            return false;
        return stops != null ? stops.equals(that.stops) : that.stops == null;

    }

    /**
     * Uses the same fields as equals and takes 0 for a null, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = vehicleRegistrationNumber != null ? vehicleRegistrationNumber.hashCode() : 0;
        result = 31 * result + (busRoute != null ? busRoute.hashCode() : 0);
        result = 31 * result + (pickupStop != null ? pickupStop.hashCode() : 0);
        result = 31 * result + (destinationStop != null ? destinationStop.hashCode() : 0);
        result = 31 * result + (stops != null ? stops.hashCode() : 0);
        return result;
    }
}
