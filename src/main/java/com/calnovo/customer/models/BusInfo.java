/*
 * Holds an immutable pair of distance from the pickup and a current location string, with equals
 * and hashCode built over both fields.
 */
package com.calnovo.customer.models;

public class BusInfo {
    private final long distanceFromPickup;
    private final String currentLocation;

    public BusInfo(long distanceFromPickup, String currentLocation) {
        this.distanceFromPickup = distanceFromPickup;
        this.currentLocation = currentLocation;
    }

    public long getDistanceFromPickup() {
        return distanceFromPickup;
    }

    public String getCurrentLocation() {
        return currentLocation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BusInfo busInfo = (BusInfo) o;

        // Equal when the distances match and the locations are either both null or equal by
        // String.equals.
        return distanceFromPickup == busInfo.distanceFromPickup && !(currentLocation != null ? !currentLocation.equals(busInfo.currentLocation) : busInfo.currentLocation != null);

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit distance into an int by XOR-ing its high and low halves, the same way
        // Long.hashCode does, then mixes in the location hash with multiplier 31; a null location
        // counts as 0.
        int result = (int) (distanceFromPickup ^ (distanceFromPickup >>> 32));
        result = 31 * result + (currentLocation != null ? currentLocation.hashCode() : 0);
        return result;
    }
}
