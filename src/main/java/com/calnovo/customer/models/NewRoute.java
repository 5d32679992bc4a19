/*
 * Request body describing a route a user asks for: pickup and destination names and coordinates,
 * stop ids, city, request and forward/reverse times, and a cab trip id. Stops are copied in
 * through setPickup and setDestination, which write each id twice so it goes out under two JSON
 * keys. Response reads a success flag that counts only the string "1" as success.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;
import com.calnovo.entity.Stop;

public class NewRoute {

    @SerializedName("destination_name")
    private CharSequence destinationName;
    @SerializedName("destination_latitude")
    private double destinationLatitude;
    @SerializedName("destination_longitude")
    private double destinationLongitude;
    @SerializedName("pickup_name")
    private CharSequence pickupName;
    @SerializedName("pickup_latitude")
    private double pickupLatitude;
    @SerializedName("pickup_longitude")
    private double pickupLongitude;
    @SerializedName("pickup_stop_id")
    private String redundantPickupId;

    @SerializedName("drop_stop_id")
    private String redundantDestinationId;

    @SerializedName("pickup_id")
    private String pickupId;

    @SerializedName("destination_id")
    private String destinationId;

    @SerializedName("city")
    String city;


    @SerializedName("request_time")
    long timeStamp;

    @SerializedName("forward_time")
    private long forwardTimestamp;

    @SerializedName("reverse_time")
    private long reverseTimestamp;

    @SerializedName("cab_trip_id")
    String cabId;


    public NewRoute() {}

    /**
     * Destination and pickup are set independently, so their order does not matter; a null stop
     * leaves that side's fields unset.
     */
    public NewRoute(Stop pickup, Stop destination,String cabTripId, long timestamp) {
        setDestination(destination);
        setPickup(pickup);
        this.timeStamp = timestamp;
        cabId = cabTripId;
    }

    public CharSequence getPickupName() {
        return pickupName;
    }

    public void setPickupName(CharSequence pickupName) {
        this.pickupName = pickupName;
    }

    public void setPickupLatitude(double pickupLatitude) {
        this.pickupLatitude = pickupLatitude;
    }

    public void setPickupLongitude(double pickupLongitude) {
        this.pickupLongitude = pickupLongitude;
    }

    public CharSequence getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(CharSequence destinationName) {
        this.destinationName = destinationName;
    }

    public void setDestinationLatitude(double destinationLatitude) {
        this.destinationLatitude = destinationLatitude;
    }

    public void setDestinationLongitude(double destinationLongitude) {
        this.destinationLongitude = destinationLongitude;
    }

    public void setForwardTimestamp(long forwardTimestamp) {
        this.forwardTimestamp = forwardTimestamp;
    }

    public void setReverseTimestamp(long reverseTimestamp) {
        this.reverseTimestamp = reverseTimestamp;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPickupId() {
        return pickupId;
    }

    /**
     * A null stop returns without change, keeping any earlier values; otherwise the id fills both
     * pickup_id and pickup_stop_id so the payload carries it under both keys.
     */
    public void setPickup(Stop stop) {
        if(stop == null) return;
        pickupId = stop.getId();
        redundantPickupId = pickupId;
        pickupName = stop.getName();
        pickupLatitude = stop.getLat();
        pickupLongitude = stop.getLng();
    }

    public String getDestinationId() {
        return destinationId;
    }

    /**
     * Mirrors setPickup for the destination side, writing the id under both destination_id and
     * drop_stop_id.
     */
    public void setDestination(Stop stop) {
        if(stop == null) return;
        destinationId = stop.getId();
        redundantDestinationId = destinationId;
        destinationName = stop.getName();
        destinationLatitude = stop.getLat();
        destinationLongitude = stop.getLng();
    }

    /**
     * Overwrites the request_time also set by the constructor; the value is stored as given, with
     * no unit conversion.
     */
    public void setRequestTime(long epoch) {
        timeStamp = epoch;
    }

    public static class Response {

        @SerializedName("success")
        private String success;

        /**
         * Only the exact string "1" counts as success; null, "true" or "0" all give false.
         */
        public boolean isSuccess() {
                return "1".equals(success);
        }

        @Override
        public String toString() {
            return String.valueOf(isSuccess());
        }
    }

    @Override
    public String toString() {
        // Yields e.g. "Airport - Central Station"; unset names print as "null".
        return pickupName + " - " + destinationName;
    }
}
