/*
 * Groups the trip-wide estimate for one route, made up of distance, duration and several text
 * fields, with the list of per-type fares. The parser fills it through the setters and setTypes.
 * Callers then read the list through getTypes, which hands back a copy, or look up a single type
 * with getFareInfoForType.
 */
package com.calnovo.fare;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ApproximatedFareInfo implements Serializable {

    /**
     * Starts as an empty list, so lookups on a fresh object find nothing instead of failing. Under
     * Gson the list is read from the fares key.
     */
    @SerializedName("fares")
    private List<ApproximatedFareForType> types = new ArrayList<>();
    private int distanceInMeters;
    private int durationInSeconds;
    private String economyNonACFare;
    private String bookingFees;
    private String disclaimer;
    private String nightCharges;
    private String countryCode;
    @SerializedName("allow_multiple_cab_selection")
    private boolean allowMultipleCabSelection = false;

    /**
     * Stores types exactly as given, without the null-to-empty replacement that setTypes applies.
     */
    public ApproximatedFareInfo(int distanceInMeters, int durationInSeconds, String economyNonACFare, String bookingFees, String disclaimer, String nightCharges, String countryCode, List<ApproximatedFareForType> types, boolean allowMultipleCabSelection) {
        this.distanceInMeters = distanceInMeters;
        this.durationInSeconds = durationInSeconds;
        this.economyNonACFare = economyNonACFare;
        this.bookingFees = bookingFees;
        this.disclaimer = disclaimer;
        this.nightCharges = nightCharges;
        this.countryCode = countryCode;
        this.types = types;
        this.allowMultipleCabSelection = allowMultipleCabSelection;
    }

    public ApproximatedFareInfo() {
    }

    /**
     * Scans the list in order and returns the first entry whose type equals the argument, or null
     * when none does. With duplicate types, later entries are never returned. A null argument
     * matches nothing, but an entry whose type is null makes equals throw NullPointerException.
     */
    public ApproximatedFareForType getFareInfoForType(String type) {
        for (ApproximatedFareForType fare : types) {
            if (fare.getType().equals(type))
                return fare;
        }
        return null;
    }

    public List<ApproximatedFareForType> getTypes() {
        // Copies the list so callers can add or remove entries without changing this object. The
        // fare objects themselves are shared, so setters called on them do change what this object
        // holds.
        return new ArrayList<>(types);
    }

    public void setTypes(List<ApproximatedFareForType> types) {
        // Null becomes an empty list. A non-null list is kept by reference, so later changes the
        // caller makes to it show through here.
        this.types = types == null ? new ArrayList<ApproximatedFareForType>() : types;
    }

    public int getDistanceInMeters() {
        return distanceInMeters;
    }
    public void setDistanceInMeters(int distanceInMeters) {
        this.distanceInMeters = distanceInMeters;
    }

    public int getDurationInSeconds() {
        return durationInSeconds;
    }
    public void setDurationInSeconds(int durationInSeconds) {
        this.durationInSeconds = durationInSeconds;
    }

    public String getEconomyNonACFare() {
        return economyNonACFare;
    }
    public void setEconomyNonACFare(String economyNonACFare) {
        this.economyNonACFare = economyNonACFare;
    }

    public String getBookingFees() {
        return bookingFees;
    }
    public void setBookingFees(String bookingFees) {
        this.bookingFees = bookingFees;
    }

   public String getDisclaimer(){return disclaimer;}
    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public String getNightCharges() {
        return nightCharges;
    }
    public void setNightCharges(String nightCharges) {
        this.nightCharges = nightCharges;
    }

    public String getCountryCode() {
        return countryCode;
    }
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }


    public boolean isAllowMultipleCabSelection() {
        return allowMultipleCabSelection;
    }

    public void setAllowMultipleCabSelection(boolean allowMultipleCabSelection) {
        this.allowMultipleCabSelection = allowMultipleCabSelection;
    }
}
