/*
 * Holds the booking choices made before an order exists: start and end places, booking and package
 * types, and a day count.
 */
package com.calnovo.customer.api;

import com.calnovo.entity.Place;

public class PreOrder {

    private Place origin;
    private Place destination;
    private String bookingType;
    private String packageType;
    private int days;

    /**
     * Getters use start/end location names, matching PreOrderJsonParser, while the setters use
     * origin and destination.
     */
    public Place getStartLocation() {
        return origin;
    }

    public void setOrigin(Place origin) {
        this.origin = origin;
    }

    public Place getEndLocation() {
        return destination;
    }

    public void setDestination(Place destination) {
        this.destination = destination;
    }

    public String getBookingType() {
        return bookingType;
    }

    public void setBookingType(String bookingType) {
        this.bookingType = bookingType;
    }

    public String getPackageType() {
        return packageType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    /**
     * An unset or zero count reads as 1, e.g. setDays(0) then getDays() gives 1; negative values
     * come back as stored.
     */
    public int getDays() {
        if (days == 0)
            return 1;
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }
}
