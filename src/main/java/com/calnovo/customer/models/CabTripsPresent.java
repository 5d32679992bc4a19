/*
 * Holds a Gson-mapped answer about cab trips: presence flags, departure and server times, the
 * operating date string, price and travelling time. isTomorrow parses the operating date and
 * compares it with a calendar taken from DateUtils.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;
import com.calnovo.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CabTripsPresent {

    @SerializedName("cab_trips_present")
    private boolean cabTripPresent;

    @SerializedName("departure_time")
    private long departureTime;

    @SerializedName("server_time")
    private long serverTime;

    @SerializedName("operating_date")
    private String operatingDate;

    @SerializedName("price")
    private int price;

    @SerializedName("travelling_time")
    private long travellingtime;

    @SerializedName("trip_present_today")
    private boolean isCabTripPresentToday;

    public boolean isCabTripPresent() {
        return cabTripPresent;
    }

    public long getDepartureTime() {
        return departureTime;
    }

    public long getServerTime() { return serverTime; }

    public void setDepartureTime(long departureTime) {
        this.departureTime = departureTime;
    }

    public String getOperatingDate() {
        return operatingDate;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public long getTravellingtime() {
        return travellingtime;
    }

    public void setTravellingtime(long travellingtime) {
        this.travellingtime = travellingtime;
    }

    /**
     * Returns the value mapped from "trip_present_today"; no separate departed field exists.
     */
    public boolean isCabTripDeparted() {
        return isCabTripPresentToday;
    }

    /**
     * Parses operatingDate as yyyy-MM-dd, which gives midnight of that day, and returns whether it
     * falls after a fresh DateUtils.getCalender() result. A null date returns false. On a
     * ParseException the stack trace is printed and tripDate keeps the value
     * DateUtils.getCalender() first gave it.
     */
    public boolean isTomorrow() {
        if (operatingDate == null) {
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar tripDate = DateUtils.getCalender();
        try {
            tripDate.setTime(sdf.parse(operatingDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return tripDate.after(DateUtils.getCalender());
    }


}
