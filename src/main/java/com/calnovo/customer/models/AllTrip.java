/*
 * Gson model of a trip listing, split into today, tomorrow, departed and schedule lists of
 * Autobus, plus the next working day kept as the raw string from the JSON. Besides plain accessors
 * it offers a static converter from Autobus lists to ApproximatedFareForType.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;
import com.calnovo.fare.ApproximatedFareForType;

import java.util.ArrayList;
import java.util.List;

public class AllTrip {
    @SerializedName("today")
    private List<Autobus> today;
    @SerializedName("tomorrow")
    private List<Autobus> tomorrow;
    @SerializedName("departed")
    private List<Autobus> departed;
    @SerializedName("schedule")
    private List<Autobus> schedule;
    /**
     * Kept as received; no date parsing happens here.
     */
    @SerializedName("next_working_day")
    private String nextWorkingDay;


    public List<Autobus> getToday() {
        return today;
    }

    public void setToday(List<Autobus> today) {
        this.today = today;
    }

    public List<Autobus> getTomorrow() {
        return tomorrow;
    }

    public void setTomorrow(List<Autobus> tomorrow) {
        this.tomorrow = tomorrow;
    }

    public List<Autobus> getDeparted() {
        return departed;
    }

    public void setDeparted(List<Autobus> departed) {
        this.departed = departed;
    }

    public List<Autobus> getSchedule() {
        return schedule;
    }

    public void setSchedule(List<Autobus> schedule) {
        this.schedule = schedule;
    }

    public String getNextWorkingDay() {
        return nextWorkingDay;
    }

    public void setNextWorkingDay(String nextWorkingDay) {
        this.nextWorkingDay = nextWorkingDay;
    }

    /**
     * Builds a new list with one ApproximatedFareForType per Autobus, in the same order, copying
     * only the image id, currency and display category name. A null input yields an empty list
     * rather than null.
     */
    public static List<ApproximatedFareForType> convertFromAutobaslistToApproximatedFareForType(List<Autobus> list) {

        List<ApproximatedFareForType> approximatedFareForTypeList = new ArrayList<>();

        if (list != null) {
            for (Autobus item : list) {
                ApproximatedFareForType approximatedFare = new ApproximatedFareForType();
                approximatedFare.setImageID(item.getImageId());
                approximatedFare.setCurrency(item.getCurrency());
                approximatedFare.setDisplayCategoryName(item.getDisplayCategoryName());
                approximatedFareForTypeList.add(approximatedFare);
            }
        }
        return approximatedFareForTypeList;
    }

}
