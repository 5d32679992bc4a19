package com.calnovo.customer.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

/**
 * Keeps the values for location, speed and eta of driver
 */

public class DriverLocation {

    /**
     * Gson fills this from "latitude" as a whole number, so the JSON value must already be scaled
     * by 1e6.
     */
    @SerializedName("latitude")
    private long lat;

    /**
     * Stored scaled by 1e6, like lat.
     */
    @SerializedName("longitude")
    private long lng;

    @SerializedName("eta")
    private long eta;

    @SerializedName("speed")
    private int speed;

    @SerializedName("next_stop_point_id")
    private String nextStopPointId;

    @SerializedName("bearing")
    private double bearing;

    @SerializedName("previous_stop_point_name")
    private String lastVisitedStop;

    @SerializedName("previous_stop_point_id")
    private String previousStopPointId;

    @SerializedName("trip_id")
    private String cabTripId;

    @SerializedName("time_epoch")
    private long timeEpoch;

    @SerializedName("is_deviated")
    private boolean isDeviated;

    @SerializedName("next_stop_point_id_for_eta")
    private String nextStopPointIdForEta; // falls back to nextStopPointId when null

    @SerializedName("next_stop_point_name")
    private String nextStopPointName;


    /**
     * Builds a location from plain degrees. Trip id and time epoch are left at 0 or null.
     */
    public DriverLocation(float lat, float lng, float speed) {
        // Degrees are scaled by 1e6 and truncated toward zero, e.g. 12.5f becomes 12500000.
        this.lat = (long) (lat * 1E6);
        this.lng = (long) (lng * 1E6);
        this.eta = 0;
        this.nextStopPointId = null;
        // The fractional part of the speed is dropped, e.g. 7.9 becomes 7.
        this.speed = (int) speed;
        this.bearing = 0d;
        this.lastVisitedStop = null;
        this.previousStopPointId = null;
        this.isDeviated = false;
        this.nextStopPointIdForEta = null;
        this.nextStopPointName = null;
    }

    /**
     * Returns Latitude
     */
    public double getLat() {
        // Undoes the 1e6 scaling, e.g. 12500000 gives 12.5.
        return lat / 1e6;
    }

    /**
     * Returns Longitude
     */
    public double getLng() {
        return lng / 1e6;
    }

    /**
     * Returns location as {@link LatLng}
     */
    public LatLng getLatLng() {
        // Both values are divided by 1e6, so callers get plain degrees.
        return new LatLng(lat / 1e6, lng / 1e6);
    }

    /**
     * Returns speed component of {@link DriverLocation}
     */
    public int getSpeed() {
        return speed;
    }

    /**
     * Returns eta component of {@link DriverLocation}
     */
    public long getEta() {
        return eta;
    }

    /**
     * Returns nextStopPointId component of {@link DriverLocation}
     */
    public String getNextStopPointId() {
        return nextStopPointId;
    }

    /**
     * Returns bearing component of {@link DriverLocation}
     */
    public double getBearing() {
        return bearing;
    }

    /**
     * Returns lastVisitedStop component of {@link DriverLocation}
     */
    public String getLastVisitedStop() {
        return lastVisitedStop;
    }

    /**
     * Returns previousStopPointId component of {@link DriverLocation}
     */
    public String getPreviousStopPointId() {
        return previousStopPointId;
    }

    /**
     * Sets the Latitude of {@link DriverLocation}
     */
    public void setLat(long lat) {
        // Takes the scaled value, not degrees: pass 12500000 for 12.5.
        this.lat = lat;
    }

    /**
     * Sets the Longitude of {@link DriverLocation}
     */
    public void setLng(long lng) {
        // Takes the scaled value, like setLat.
        this.lng = lng;
    }

    /**
     * Sets the eta component of {@link DriverLocation}
     */
    public void setEta(long eta) {
        this.eta = eta;
    }

    /**
     * Sets the nextStopPointId component of {@link DriverLocation}
     */
    public void setNextStopPointId(String nextStopPointId) {
        this.nextStopPointId = nextStopPointId;
    }

    /**
     * Sets the speed component of {@link DriverLocation}
     */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Sets the bearing component of {@link DriverLocation}
     */
    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    /**
     * Sets the lastVisitedStop component of {@link DriverLocation}
     */
    public void setLastVisitedStop(String lastVisitedStop) {
        this.lastVisitedStop = lastVisitedStop;
    }

    /**
     * Sets the previousStopPointId component of {@link DriverLocation}
     */
    public void setPreviousStopPointId(String previousStopPointId) {
        this.previousStopPointId = previousStopPointId;
    }

    /**
     * Returns CabTripId component of {@link DriverLocation}
     */
    public String getCabTripId() {
        return cabTripId;
    }

    /**
     * Returns isDeviated component of {@link DriverLocation}
     */
    public boolean isDeviated() {
        return isDeviated;
    }

    /**
     * Returns timeEpoch component of {@link DriverLocation}
     */
    public long getTimeEpoch() {
        return timeEpoch;
    }

    /**
     * Returns NextStopPointIdForEta component of {@link DriverLocation}
     */
    public String getNextStopPointIdForEta() {
        // This returns null only when both the ETA stop id and the next stop id are null.
        return nextStopPointIdForEta != null ? nextStopPointIdForEta : getNextStopPointId();
    }

    /**
     * Sets the NextStopPointIdForEta component of {@link DriverLocation}
     */
    public void setNextStopPointIdForEta(String nextStopPointIdForEta) {
        this.nextStopPointIdForEta = nextStopPointIdForEta;
    }

    /**
     * Returns NextStopPointName component of {@link DriverLocation}
     */
    public String getNextStopPointName() {
        return nextStopPointName;
    }

    /**
     * Sets the NextStopPointName component of {@link DriverLocation}
     */
    public void setNextStopPointName(String nextStopPointName) {
        this.nextStopPointName = nextStopPointName;
    }

    @Override
    public String toString() {
        // lat and lng are printed in their scaled form, not as degrees.
        return "DriverLocation{" +
            "lat=" + lat +
            ", lng=" + lng +
            ", eta=" + eta +
            ", nextStopPointId='" + nextStopPointId + '\'' +
            ", speed=" + speed +
            ", bearing=" + bearing +
            ", lastVisitedStop='" + lastVisitedStop + '\'' +
            ", previousStopPointId='" + previousStopPointId + '\'' +
            ", cabTripId='" + cabTripId + '\'' +
            ", time_epoch='" + timeEpoch + '\'' +
            ", next_stop_point_id_for_eta='" + nextStopPointIdForEta + '\'' +
            ", next_stop_point_name='" + nextStopPointName + '\'' +
            '}';
    }

    /**
     * Sets the cabTripId component of {@link DriverLocation}
     */
    public void setCabTripId(String cabTripId) {
        this.cabTripId = cabTripId;
    }
}
