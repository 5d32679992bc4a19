/*
 * Parcelable Gson model of one trip offering, holding timing, prices, fare breakup, seat counts
 * and operator details. Beyond its accessors, it turns the departure time, stored as seconds added
 * to the start of today, into epoch milliseconds for today or tomorrow. From that it derives the
 * RAC confirmation time, using a wait time read from PreferencesStorage. hasDisplayedPrice
 * compares the two prices to decide whether a higher displayed price exists, and writeToParcel and
 * the Parcel constructor must list the fields in the same order.
 */
package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.TimeUtils;

public class Autobus implements Parcelable {
    @SerializedName("id")
    private String id;

    @SerializedName("trip_name")
    private String tripName;

    @SerializedName("status")
    private String tripStatus;

    @SerializedName("trip_via")
    private String tripVia;

    @SerializedName("display_category_name")
    private String displayCategoryName;

    @SerializedName("display_category_name_overrided")
    private String displayCategoryNameOverride;

    @SerializedName("image_id")
    private int imageId;

    @SerializedName("currency")
    private String currency;

    @SerializedName("departure_time_text")
    private String departureTimeText;

    /**
     * A seconds offset that getDepartureTimeInMillis adds to the start of today; 32400, for
     * example, lands nine hours after that start.
     */
    @SerializedName("departure_time")
    private long departureTime;

    @SerializedName("arrival_time_text")
    private String arrivalTimeText;

    @SerializedName("arrival_time")
    private long arrivalTime;

    @SerializedName("price")
    private float price;

    @SerializedName("displayed_price")
    private float displayedPrice;

    @SerializedName("fare_breakup")
    private FareBreakup fareBreakup;

    @SerializedName("available_seats")
    private long availableSeats;

    /**
     * Boxed so it can be null. It travels through the parcel with writeValue and readValue, which
     * preserve a null.
     */
    @SerializedName("booking_time_window")
    private Long mBookingTimeWindow;

    @SerializedName("company_name")
    private String mCompanyName;

    @SerializedName("maximum_seats")
    private int maximumSeats;

    @SerializedName("seats_availablity")
    private String mSeatsAvailability;

    @SerializedName("route_code")
    private String mRouteCode;

    @SerializedName("cab_id")
    private long mCabId;

    @SerializedName("operating_date")
    private String operatingDate;

    @SerializedName("rac_available_seats")
    private int racAvailableSeats;

    @SerializedName("rac_taken_seats")
    private int racTakenSeats;

    @SerializedName("alter_pickup_time_seconds")
    private long alterPickupTimeSeconds;


    /**
     * Starts at 0, and Gson builds instances through the no-argument constructor, so a response
     * that omits journey_time leaves it at 0.
     */
    @SerializedName("journey_time")
    private Long journeyTime = 0L;

    public Autobus() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side without the other shifts every later value.
     */
    protected Autobus(Parcel in) {
        id = in.readString();
        tripName = in.readString();
        tripStatus = in.readString();
        tripVia = in.readString();
        displayCategoryName = in.readString();
        displayCategoryNameOverride = in.readString();
        imageId = in.readInt();
        currency = in.readString();
        departureTimeText = in.readString();
        departureTime = in.readLong();
        arrivalTimeText = in.readString();
        arrivalTime = in.readLong();
        price = in.readFloat();
        displayedPrice = in.readFloat();
        // Uses FareBreakup's class loader so the nested parcelable can be recreated.
        fareBreakup = in.readParcelable(FareBreakup.class.getClassLoader());
        availableSeats = in.readLong();
        mBookingTimeWindow = (Long) in.readValue(Long.class.getClassLoader());
        mCompanyName = in.readString();
        maximumSeats = in.readInt();
        mSeatsAvailability = in.readString();
        mRouteCode = in.readString();
        mCabId = in.readLong();
        operatingDate = in.readString();
        racAvailableSeats = in.readInt();
        racTakenSeats = in.readInt();
        alterPickupTimeSeconds = in.readLong();
        journeyTime = in.readLong();
    }

    /**
     * Lets Android rebuild single instances and arrays of this type from a Parcel.
     */
    public static final Creator<Autobus> CREATOR = new Creator<Autobus>() {
        @Override
        public Autobus createFromParcel(Parcel in) {
            return new Autobus(in);
        }

        @Override
        public Autobus[] newArray(int size) {
            return new Autobus[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTripName() {
        return tripName;
    }

    public void setTripName(String tripName) {
        this.tripName = tripName;
    }

    /**
     * These accessors read and write tripVia, which is serialized as trip_via.
     */
    public String getViaText() {
        return tripVia;
    }

    public void setViaText(String tripVia) {
        this.tripVia = tripVia;
    }

    public String getDisplayCategoryName() {
        return displayCategoryName;
    }

    public void setDisplayCategoryName(String displayCategoryName) {
        this.displayCategoryName = displayCategoryName;
    }

    public String getDisplayCategoryNameOverride() {
        return displayCategoryNameOverride;
    }

    public void setDisplayCategoryNameOverride(String displayCategoryNameOverride) {
        this.displayCategoryNameOverride = displayCategoryNameOverride;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getDepartureTimeText() {
        return departureTimeText;
    }

    public void setDepartureTimeText(String departureTimeText) {
        this.departureTimeText = departureTimeText;
    }

    public long getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(long departureTime) {
        this.departureTime = departureTime;
    }

    public String getArrivalTimeText() {
        return arrivalTimeText;
    }

    public void setArrivalTimeText(String arrivalTimeText) {
        this.arrivalTimeText = arrivalTimeText;
    }

    public long getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(long arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public long getAvailableSeats() {
        return availableSeats;
    }

    public void setAvailableSeats(long availableSeats) {
        this.availableSeats = availableSeats;
    }

    public int getRacAvailableSeats() {
        return racAvailableSeats;
    }

    public void setRacAvailableSeats(int racAvailableSeats) {
        this.racAvailableSeats = racAvailableSeats;
    }

    public int getRacTakenSeats() {
        return racTakenSeats;
    }

    public void setRacTakenSeats(int racTakenSeats) {
        this.racTakenSeats = racTakenSeats;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getDisplayedPrice() {
        return displayedPrice;
    }

    public void setDisplayedPrice(float displayedPrice) {
        this.displayedPrice = displayedPrice;
    }

    public FareBreakup getFareBreakup() {
        return fareBreakup;
    }

    public void setFareBreakup(FareBreakup fareBreakup) {
        this.fareBreakup = fareBreakup;
    }

    /**
     * Truncates both prices to int before comparing, then returns true only when the displayed
     * price is non-zero and strictly greater than the actual price. For example, 99.9 and 120.4
     * become 99 and 120, giving true. 100.2 and 100.8 both become 100, giving false, and a
     * displayed price of 0 always gives false.
     */
    public boolean hasDisplayedPrice() {
        int actualPrice = (int) price;
        int displayPrice = (int) displayedPrice;
        if (displayPrice == 0) {
            return false;
        }
        if (actualPrice > displayPrice) {
            return false;
        }
        return Math.abs(displayPrice - actualPrice) != 0;
    }

    public Long getBookingTimeWindow() {
        return mBookingTimeWindow;
    }

    public void setBookingTimeWindow(Long bookingTimeWindow) {
        this.mBookingTimeWindow = bookingTimeWindow;
    }

    public String getTripStatus() {
        return tripStatus;
    }

    public void setTripStatus(String tripStatus) {
        this.tripStatus = tripStatus;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public void setCompanyName(String mCompanyName) {
        this.mCompanyName = mCompanyName;
    }

    public String getRouteCode() {
        return mRouteCode;
    }

    public void setRouteCode(String mRouteCode) {
        this.mRouteCode = mRouteCode;
    }

    public String getSeatsAvailability() {
        return mSeatsAvailability;
    }

    public void setSeatsAvailability(String mSeatsAvailability) {
        this.mSeatsAvailability = mSeatsAvailability;
    }

    public int getMaximumSeats() {
        return maximumSeats;
    }

    public void setMaximumSeats(int mMaximumSeats) {
        this.maximumSeats = mMaximumSeats;
    }

    public long getCabId() {
        return mCabId;
    }

    public void setCabId(long mCabId) {
        this.mCabId = mCabId;
    }

    public String getOperatingDate() {
        return operatingDate;
    }

    public void setOperatingDate(String operatingDate) {
        this.operatingDate = operatingDate;
    }


    public long getAlterPickupTimeSeconds() {
        return alterPickupTimeSeconds;
    }

    public void setAlterPickupTimeSeconds(final long pickupTime) {
        alterPickupTimeSeconds = pickupTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract the Parcel constructor reads back, so both lists must
     * stay aligned.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(tripName);
        dest.writeString(tripStatus);
        dest.writeString(tripVia);
        dest.writeString(displayCategoryName);
        dest.writeString(displayCategoryNameOverride);
        dest.writeInt(imageId);
        dest.writeString(currency);
        dest.writeString(departureTimeText);
        dest.writeLong(departureTime);
        dest.writeString(arrivalTimeText);
        dest.writeLong(arrivalTime);
        dest.writeFloat(price);
        dest.writeFloat(displayedPrice);
        dest.writeParcelable(fareBreakup, flags);
        dest.writeLong(availableSeats);
        // writeValue records the null case for the boxed booking window.
        dest.writeValue(mBookingTimeWindow);
        dest.writeString(mCompanyName);
        dest.writeInt(maximumSeats);
        dest.writeString(mSeatsAvailability);
        dest.writeString(mRouteCode);
        dest.writeLong(mCabId);
        dest.writeString(operatingDate);
        dest.writeInt(racAvailableSeats);
        dest.writeInt(racTakenSeats);
        dest.writeLong(alterPickupTimeSeconds);
        dest.writeLong(journeyTime);
    }



    /**
     * Calculate the trip date's rac confirmation time.
     * cases: -
     * 1. tripStartTime - ractime is greater than now. --> ractime.
     * 2. tripStartTime - ractime is lesser than now.
     * i. If RAC flow has been completed: return tripStartTime - minRacWaitTime.
     * ii. Else: return now.
     *
     * @param preferencesStorage storage to read the rac wait time from.
     * @param isTomorrow is this bus for tomorrow.
     * @param hasCompletedRACflow has the user seen the RAC screen atleast once.
     * @return rac confirmation time
     */
    public long calculateRacConfirmTime(PreferencesStorage preferencesStorage, boolean isTomorrow, boolean hasCompletedRACflow) {
        // The wait time is subtracted from a departure in milliseconds, so it is treated as
        // milliseconds.
        long ractime = preferencesStorage.getRACWaitTime();
        long tripStart = getDepartureTimeInMillis(isTomorrow);

        long racConfirmTime = tripStart - ractime;
        Log.d(Autobus.class.getSimpleName(), " ractime racWaitTimeInMillis " + ractime + " departureTimeInMillis " + tripStart + "  racConfirmTime" + racConfirmTime);
        // Worked case: a 09:00 departure with a two-hour wait gives 07:00. At 06:30 that 07:00 is
        // returned. At 08:00 the result is 08:45, fifteen minutes before departure, if both
        // RAC-flow flags are set; otherwise it is the current time.
        if (TimeUtils.getNow() > racConfirmTime) {
            // Both the argument and the stored preference must be true; either one alone falls
            // back to the current time.
            if (hasCompletedRACflow && preferencesStorage.hasCompletedRACFlow()) {
                Log.d(Autobus.class.getSimpleName(), " ractime calculateMinimumRacConfirmTime(tomorrow) 1 " + calculateMinimumRacConfirmTime(isTomorrow));
                return calculateMinimumRacConfirmTime(isTomorrow);
            }
            Log.d(Autobus.class.getSimpleName(), " ractime TimeUtils.getNow() 2 " + TimeUtils.getNow());
            return TimeUtils.getNow();
        }
        Log.d(Autobus.class.getSimpleName(), " ractime racConfirmTime 3 " + racConfirmTime);
        return racConfirmTime;
    }

    /**
     * Return minimum computed rac confirm time for the current day or tomorrow's index.
     *
     * @param isTomorrow tomorrow flag
     * @return minimum rac confirm time depending on today or tomorrow property.
     */
    public long calculateMinimumRacConfirmTime(boolean isTomorrow) {
        // 15 minutes before departure
        return getDepartureTimeInMillis(isTomorrow) - 900000L;
    }



    /**
     * Calculate the trip date departure time for today or tomorrow.
     *
     * @param isTomorrow tomorrow flag.
     * @return today/tomorrow departure time.
     */
    public long getDepartureTimeInMillis(boolean isTomorrow) {
        // Adds departureTime, converted from seconds to milliseconds, to the calendar value from
        // DateUtils.initializeCalendarToTodayStart; 32400 seconds adds 32,400,000 ms.
        long departureTimeMillis = DateUtils.initializeCalendarToTodayStart().getTimeInMillis() + (departureTime * 1000);
        // Tomorrow's value is the same result shifted by DateUtils.add24Hours.
        if (isTomorrow) {
            return DateUtils.add24Hours(departureTimeMillis).getTime();
        } else {
            return departureTimeMillis;
        }
    }

    /**
     * Returns the boxed value, which is 0 unless set from JSON or a parcel.
     */
    public Long getJourneyTime() {
        return journeyTime;
    }
}
