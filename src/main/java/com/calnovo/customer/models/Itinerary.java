/*
 * Holds one trip option parsed by Gson from JSON: the trip, pickup and destination stops with ids,
 * names, codes, landmarks, coordinates and images, walk times to each stop, travel time and
 * distance, arrival time, price and seats. Getters return the parsed values unchanged, except the
 * two image-URL getters, which unwrap an Image and yield null when that image is absent. The fare
 * breakup is the one field that can be replaced after parsing.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;
import com.calnovo.entity.Image;

import java.util.ArrayList;

public class Itinerary {
    @SerializedName("trip")
    private Autobus bus;

    @SerializedName("cab_trip_id")
    private String cabTripId;

    @SerializedName("travel_time")
    private double travelTime;

    @SerializedName("travel_distance")
    private double travelDistance;

    /**
     * Numeric fields such as this one stay 0 when their key is missing from the JSON, since Gson
     * only writes fields whose keys are present, so callers cannot tell a missing value from a
     * real zero.
     */
    @SerializedName("eta")
    private long arrivalTime;

    @SerializedName("eta_text")
    private String arrivalTimeText;

    @SerializedName("route_id")
    private String routeId;

    @SerializedName("pickup_point_id")
    private String pickupId;

    /**
     * Kept as the list Gson builds from the JSON array; getPickupLatLong hands out this same list,
     * so edits made through it change this object.
     */
    @SerializedName("pickup_point_lat_long")
    private ArrayList<Double> pickupLatLong;

    @SerializedName("pickup_point_name")
    private String pickupName;

    @SerializedName("pickup_point_code")
    private String pickupCode;

    @SerializedName("pickup_point_landmark")
    private String pickupLandmark;

    @SerializedName("pickup_point_image")
    private Image pickupPointImage;

    @SerializedName("destination_point_id")
    private String destinationId;

    @SerializedName("destination_lat_long")
    private ArrayList<Double> destinationLatLong;

    @SerializedName("destination_point_name")
    private String destinationName;

    @SerializedName("destination_point_code")
    private String destinationCode;

    /**
     * Read only through getDestinationImageUrl, which returns null instead of failing when the key
     * was absent.
     */
    @SerializedName("destination_point_image")
    private Image destiationPointImage;

    @SerializedName("destination_point_landmark")
    private String destinationLandmark;

    @SerializedName("pickup_stop_walk_time")
    private double pickupStopWalkTime;

    @SerializedName("drop_stop_walk_time")
    private double destinationStopWalkTime;

    @SerializedName("price")
    private double price;

    @SerializedName("displayed_price")
    private double displayedPrice;

    @SerializedName("available_seats")
    private int availableSeats;

    @SerializedName("fare_breakup")
    private FareBreakup fareBreakup;


    public String getPickupId() {
        return pickupId;
    }

    public String getPickupName() {
        return pickupName;
    }

    public String getPickupCode() {
        return pickupCode;
    }

    public String getPickupLandmark() {
        return pickupLandmark;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public String getDestinationCode() {
        return destinationCode;
    }

    public String getDestinationLandmark() {
        return destinationLandmark;
    }

    public double getPickupStopWalkTime() {
        return pickupStopWalkTime;
    }

    public double getDestinationStopWalkTime() {
        return destinationStopWalkTime;
    }

    public double getPrice() {
        return price;
    }

    public double getDisplayedPrice() {
        return displayedPrice;
    }

    public String getCabTripId() {
        return cabTripId;
    }

    public int getAvailableSeats() {
        return availableSeats;
    }

    public long getArrivalTime() {
        return arrivalTime;
    }

    public String getArrivalTimeText() {
        return arrivalTimeText;
    }

    public double getTravelTime() {
        return travelTime;
    }

    public double getTravelDistance() {
        return travelDistance;
    }

    public Autobus getBus() {
        return bus;
    }

    public ArrayList<Double> getPickupLatLong() {
        return pickupLatLong;
    }

    public ArrayList<Double> getDestinationLatLong() {
        return destinationLatLong;
    }

    public String getRouteId() {
        return routeId;
    }

    /**
     * Delegates to Image.getPreferredImage for the URL; a missing pickup_point_image gives null
     * rather than an exception, so callers must handle null.
     */
    public String getPickupImageUrl() {
        return pickupPointImage != null ? pickupPointImage.getPreferredImage() : null;
    }

    public String getDestinationImageUrl() {
        return destiationPointImage != null ? destiationPointImage.getPreferredImage() : null;
    }

    public FareBreakup getFareBreakup() {
        return fareBreakup;
    }

    /**
     * The only setter, letting the fare breakup be replaced after Gson has parsed the rest of the
     * itinerary.
     */
    public void setFareBreakup(FareBreakup fareBreakup) {
        this.fareBreakup = fareBreakup;
    }
}
