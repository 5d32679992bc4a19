/*
 * Holds one ride booking as a mutable record of locations, contact details, estimates, fares, the
 * linked trip and a raw status string, and carries it between Android components as a Parcelable.
 * The status string is turned into the nested Status enum by getOrderStatus, and the checks
 * isUpcoming, isCancelable and isFinished combine it with the status of the linked Trip. Pickup
 * time prefers a positive rescheduled time over the requested one, and the requested one is null
 * for asap orders. writeToParcel and the private Parcel constructor must keep the same field
 * sequence. equals and hashCode depend on orderId alone.
 */
package com.calnovo.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.util.Log;

import com.calnovo.R;
import com.calnovo.api.ApiConstants;
import com.calnovo.fare.ApproximatedFareInfo;
import com.calnovo.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.Minutes;

public class Order implements Parcelable {

    public final static String STATUS_PENDING = "pending";
    public final static String STATUS_ACCEPTED = "accepted";
    public final static String STATUS_STARTED = "started";
    public final static String STATUS_FINISHED = "finished";
    public final static String STATUS_CANCELED = "canceled";
    /**
     * STATUS_NO_SERVICE and STATUS_ELAPSED hold the same text, so a status string cannot tell them
     * apart, and any map keyed by these strings holds only one entry for both.
     */
    public final static String STATUS_NO_SERVICE = "Not Accepted";
    public final static String STATUS_ELAPSED = "Not Accepted";

    /**
     * Maps a raw status string to the string resource id used to show it; the static block below
     * fills it once, when the class loads.
     */
    private final static Map<String, Integer> STATUS_DESCRIPTION = new HashMap<>();


    /**
     * Callers must pass one of the status constants. Any other key has no entry, and unboxing the
     * missing Integer throws NullPointerException. For example, "pending" returns
     * R.string.order_status_pending.
     */
    public static int getStatusDescription(String resourceStr) {
        return STATUS_DESCRIPTION.get(resourceStr);
    }

    static {
        STATUS_DESCRIPTION.put(STATUS_PENDING, R.string.order_status_pending);
        STATUS_DESCRIPTION.put(STATUS_ACCEPTED, R.string.order_status_accepted);
        STATUS_DESCRIPTION.put(STATUS_STARTED, R.string.order_status_started);
        STATUS_DESCRIPTION.put(STATUS_FINISHED, R.string.order_status_finished);
        STATUS_DESCRIPTION.put(STATUS_CANCELED, R.string.order_status_canceled);
        // This key equals STATUS_ELAPSED, so the put on the next line replaces this entry, and
        // "Not Accepted" ends up mapped to order_status_not_accepted.
        STATUS_DESCRIPTION.put(STATUS_NO_SERVICE, R.string.order_status_elapsed);
        STATUS_DESCRIPTION.put(STATUS_ELAPSED, R.string.order_status_not_accepted);
    }


    /**
     * @param requestedPickupTime      can be null if requesting asap
     */
    public Order(long orderId,
                 long cabId,
                 com.calnovo.entity.Place startLocation,
                 com.calnovo.entity.Place endLocation,
                 String phone,
                 String emailId,
                 Date date,
                 String status,
                 int durationEstimated,
                 int distanceEstimated,
                 int costEstimated,
                 Long requestedPickupTime,
                 com.calnovo.entity.Driver driver,
                 ArrayList<String> cabTypes,
                 ArrayList<String> cab_types_desc,
                 com.calnovo.fare.ApproximatedFareInfo approximatedFareInfo,
                 String fakeJob,
                 String taxipixiMessage,
                 int api_version,
                 String countryPhoneCode,
                 int english, String name,
                 String bookingType,
                 String packageType,
                 int days,
                 String language,
                 String city,
                 String country,
                 double actualDistanceDay,
                 double actualDistanceNight,
                 double actualFare,
                 String actualTimeTotalStr,
                 String actualWaitTimeStr,
                 String promoCode,
                 String cabTripId,
                 Stop destinationStop,
                 Stop pickupStop,
                 String qrCodeUrl,
                 double actBaseFare,
                 String pickupTimeText,
                 String seatNumber,
                 int imageId,
                 String errors,
                 String walletAmount,
                 String walletCurrency,
                 Trip trip, boolean isSection, String sectionText, String cancelReason, long etaApp, String otherComment, boolean isArrived, String trackId,
                String customTracking, long rescheduledPickupTime, long willWaitTime, boolean isRAC, int racNumber, int finalPrice, long orderConstant, String noteOnEta, int amountCharged) {
        // Copies each argument straight into its field. Lists and objects are kept by reference,
        // so later changes to the caller's lists show up here. A null requestedPickupTime marks an
        // asap order. getActualPickupTime ignores any rescheduledPickupTime of 0 or below, so both
        // 0 and -1 mean not rescheduled.
        this.orderId = orderId;
        this.cabId = cabId;
        this.startLocation = startLocation;
        this.endLocation = endLocation;
        this.phone = phone;
        this.emailId = emailId;
        this.date = date;
        this.status = status;
        this.durationEstimated = durationEstimated;
        this.distanceEstimated = distanceEstimated;
        this.costEstimated = costEstimated;
        this.requestedPickupTime = requestedPickupTime;
        this.driver = driver;
        this.cabTypes = cabTypes;
        this.cab_types_desc = cab_types_desc;
        this.approximatedFareInfo = approximatedFareInfo;
        this.fakeJob = fakeJob;
        this.taxipixiMessage = taxipixiMessage;
        this.api_version = api_version;
        this.countryPhoneCode = countryPhoneCode;
        this.english = english;
        this.name = name;
        this.bookingType = bookingType;
        this.packageType = packageType;
        this.days = days;
        this.language = language;
        this.city = city;
        this.country = country;
        this.actualDistanceDay = actualDistanceDay;
        this.actualDistanceNight = actualDistanceNight;
        this.actualFare = actualFare;
        this.actualTimeTotalStr = actualTimeTotalStr;
        this.actualWaitTimeStr = actualWaitTimeStr;
        this.promoCode = promoCode;
        this.cabTripId = cabTripId;
        this.destinationStop = destinationStop;
        this.pickupStop = pickupStop;
        this.qr_code_url = qrCodeUrl;
        this.actBaseFare = actBaseFare;
        this.pickupTimeText = pickupTimeText;
        this.seatNumber = seatNumber;
        this.imageId = imageId;
        this.errors = errors;
        this.walletAmount = walletAmount;
        this.walletCurrency = walletCurrency;
        this.trip = trip;
        this.isSection = isSection;
        this.sectionText = sectionText;
        this.cancelReason = cancelReason;
        this.etaApp = etaApp;
        this.otherComment = otherComment;
        this.isArrived = isArrived;
        this.trackId = trackId;
        this.customTracking = customTracking;
        this.rescheduledPickupTime = rescheduledPickupTime;
        this.willWaitTime = willWaitTime;
        this.isRAC = isRAC;
        this.racNumber = racNumber;
        this.finalPrice = finalPrice;
        this.orderConstant = orderConstant;
        this.noteOnEta = noteOnEta;
        this.amountCharged = amountCharged;
    }

    /**
     * Both lists start empty. The no-arg constructor therefore never leaves them null, and the
     * Parcel constructor reads its entries into these same instances.
     */
    private ArrayList<String> cabTypes = new ArrayList<>();
    private ArrayList<String> cab_types_desc = new ArrayList<>();


    /**
     * Leaves every field at its default: fakeJob is "FALSE", rescheduledPickupTime is -1, english
     * and finalPrice are 0, and both lists are empty. requestedPickupTime stays null, so isAsap
     * reports true until it is set.
     */
    public Order() {
    }

    /**
     * Starts as the text "FALSE" rather than null, and is carried through the parcel as a plain
     * string.
     */
    private String fakeJob="FALSE";
    private String taxipixiMessage;
    private int api_version;
    private String countryPhoneCode;
    private String city;
    private String bookingType;
    private String packageType;
    private int days;
    private String language;
    private String country;
    private String promoCode;
    private String cabTripId;
    private String qr_code_url;
    private String noteOnEta;
    private String errors;
    private double actBaseFare;
    private double actualFare;
    private double actualDistanceDay;
    private double actualDistanceNight;
    private String actualTimeTotalStr;
    private String actualWaitTimeStr;
    private ApproximatedFareInfo approximatedFareInfo;

    private long orderConstant;

    private long orderId;
    private long etaApp;
    private String status;
    private String pickupTimeText;
    private String walletAmount;
    private String walletCurrency;
    private String cancelReason;
    private String otherComment;
    private String trackId;
    /**
     * Boxed so that null can mark an asap order. isAsap, getActualPickupTime,
     * getPickupTimeRequestedString and getEstimatedPickupTime all read it.
     */
    private Long requestedPickupTime;
    private int imageId;

    /**
     * The time the order has been rescheduled to; -1 when not rescheduled
     */
    private long rescheduledPickupTime = -1L;
    private int english = 0;
    private int durationEstimated;
    private int distanceEstimated;
    private int costEstimated;
    private int finalPrice=0;
    private int amountCharged;
    /**
     * All three flags travel through the parcel as ints, 1 for true and 0 for false.
     */
    private boolean isSection, isArrived, isRAC;
    private long cabId;
    private String seatNumber;
    private String name;
    private String customTracking = null;
    private String sectionText;
    private Date date;
    private Place startLocation;
    private Place endLocation;
    private Driver driver;
    private Stop pickupStop, destinationStop;

    private long willWaitTime;
    private int racNumber;

    public boolean isSection() {
        return isSection;
    }

    public String getCustomTracking() {
        return customTracking;
    }

    public void setCustomTracking(String customTracking) {
        this.customTracking = customTracking;
    }

    public void setIsSection(boolean isSection) {
        this.isSection = isSection;
    }

    public String getSectionText() {
        return sectionText;
    }

    public void setSectionText(String sectionText) {
        this.sectionText = sectionText;
    }

    private Trip trip;


    /**
     * Asap means no requested pickup time was set. Setting a rescheduled time alone does not
     * change this result.
     */
    public boolean isAsap() {
        return requestedPickupTime == null;
    }

    /**
     * Divides the stored value by 60 and truncates, so 150 gives 2 and 59 gives 0.
     */
    public int getDurationEstimatedMinutes() {
        return durationEstimated / 60;
    }

    /**
     * Divides by 1000 and truncates, so 1999 gives 1 and 999 gives 0.
     */
    public int getDistanceEstimatedKilometers() {
        return distanceEstimated / 1000;
    }

    /**
     * The Long is unboxed and formatted as a millisecond timestamp in 24-hour HH:mm. Call it only
     * when isAsap is false, because a null value cannot be unboxed.
     */
    public CharSequence getPickupTimeRequestedString() {
        return DateFormat.format("HH:mm", requestedPickupTime);
    }

    /**
     * A stored value of 0, as left by the no-arg constructor, is reported as 1 day; any other
     * value, negatives included, is returned unchanged.
     */
    public int getDays() {
        if (days == 0)
            return 1;
        else
            return days;
    }

    @Override
    public int describeContents() {
        // 0 tells the framework that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every write here has a matching read at the same position in the private Parcel
        // constructor. Adding, removing or reordering a field on only one side shifts all later
        // reads onto the wrong data.
        dest.writeLong(orderId);
        dest.writeLong(cabId);
        dest.writeParcelable(startLocation, 0);
        dest.writeParcelable(endLocation, 0);
        dest.writeString(phone);
        dest.writeString(emailId);
        // Parcels cannot hold a null long, so -1 stands for a missing date. A Date exactly one
        // millisecond before the epoch would therefore come back as null.
        dest.writeLong(date != null ? date.getTime() : -1);
        dest.writeString(status);
        dest.writeInt(durationEstimated);
        dest.writeInt(distanceEstimated);
        dest.writeInt(costEstimated);
        // writeValue writes a type tag before the value, so a null requestedPickupTime survives
        // the round trip and the order stays asap.
        dest.writeValue(requestedPickupTime);
        dest.writeParcelable(driver, 0);
        dest.writeList(cabTypes);
        dest.writeList(cab_types_desc);
        // ApproximatedFareInfo goes through Java serialization rather than Parcelable, and the
        // reader casts the result back.
        dest.writeSerializable(approximatedFareInfo);
        dest.writeString(fakeJob);

        dest.writeString(taxipixiMessage);
        dest.writeInt(api_version);
        dest.writeString(countryPhoneCode);
        dest.writeInt(english);
        dest.writeString(name);
        dest.writeString(bookingType);
        dest.writeString(packageType);
        dest.writeInt(days);
        dest.writeString(language);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeDouble(actualDistanceDay);
        dest.writeDouble(actualDistanceNight);
        dest.writeDouble(actualFare);
        dest.writeString(actualTimeTotalStr);
        dest.writeString(actualWaitTimeStr);
        dest.writeString(promoCode);
        dest.writeString(cabTripId);
        // The stops are written here with flag 0 and written again further down with the caller's
        // flags. The reader consumes both pairs, and the later pair is the one that is kept.
        dest.writeParcelable(pickupStop, 0);
        dest.writeParcelable(destinationStop, 0);
        dest.writeString(qr_code_url);
        dest.writeDouble(actBaseFare);
        dest.writeString(seatNumber);
        dest.writeString(pickupTimeText);
        dest.writeInt(imageId);
        dest.writeString(errors);
        dest.writeString(walletAmount);
        dest.writeString(walletCurrency);
        dest.writeParcelable(trip, 0);
        dest.writeParcelable(pickupStop, flags);
        dest.writeParcelable(destinationStop, flags);
        // The reader treats only 1 as true.
        dest.writeInt(isArrived ? 1 : 0);
        dest.writeString(trackId);
        dest.writeLong(rescheduledPickupTime);
        dest.writeLong(willWaitTime);
        dest.writeInt(isRAC ? 1 : 0);
        dest.writeInt(racNumber);
        dest.writeInt(finalPrice);
        dest.writeString(noteOnEta);
        dest.writeInt(amountCharged);
        dest.writeInt(isSection ? 1 : 0);
        dest.writeString(sectionText);
        dest.writeString(cancelReason);
        dest.writeLong(etaApp);
        dest.writeString(otherComment);
        dest.writeString(customTracking);
        dest.writeLong(orderConstant);
    }

    /**
     * Reads back exactly the sequence written by writeToParcel.
     */
    private Order(Parcel in) {
        // The Parcel is read in exactly the order writeToParcel wrote it; the class loaders passed
        // in let the nested Parcelables be rebuilt.
        orderId = in.readLong();
        cabId = in.readLong();
        startLocation = in.readParcelable(com.calnovo.entity.Place.class.getClassLoader());
        endLocation = in.readParcelable(com.calnovo.entity.Place.class.getClassLoader());
        phone = in.readString();
        emailId = in.readString();
        long tmpDate = in.readLong();
        // Turns the -1 written for a null date back into null; any other value becomes a Date at
        // that millisecond.
        this.date = tmpDate != -1 ? new Date(tmpDate) : null;
        status = in.readString();
        durationEstimated = in.readInt();
        distanceEstimated = in.readInt();
        costEstimated = in.readInt();
        // readValue returns the boxed value or null, depending on the tag writeValue stored, and
        // the cast restores the Long.
        requestedPickupTime = (Long) in.readValue(Long.class.getClassLoader());
        driver = in.readParcelable(com.calnovo.entity.Driver.class.getClassLoader());
        // readList appends to the lists that the field initializers created. Those initializers
        // run before this constructor body, so the lists are never null here.
        in.readList(cabTypes, String.class.getClassLoader());
        in.readList(cab_types_desc, String.class.getClassLoader());
        approximatedFareInfo = (ApproximatedFareInfo) in.readSerializable();
        fakeJob = in.readString();

        taxipixiMessage = in.readString();
        api_version = in.readInt();
        countryPhoneCode = in.readString();
        english = in.readInt();
        name = in.readString();
        bookingType = in.readString();
        packageType = in.readString();
        days = in.readInt();
        language = in.readString();
        city = in.readString();
        country = in.readString();
        actualDistanceDay = in.readDouble();
        actualDistanceNight = in.readDouble();
        actualFare = in.readDouble();
        actualTimeTotalStr = in.readString();
        actualWaitTimeStr = in.readString();
        promoCode = in.readString();
        cabTripId = in.readString();
        // This first pair of stops is replaced by the second pair read below. Both reads must stay
        // so that the position in the parcel matches writeToParcel.
        pickupStop = in.readParcelable(Pickup.class.getClassLoader());
        destinationStop = in.readParcelable(Destination.class.getClassLoader());
        qr_code_url = in.readString();
        actBaseFare = in.readDouble();
        seatNumber = in.readString();
        pickupTimeText = in.readString();
        imageId = in.readInt();
        errors = in.readString();
        walletAmount = in.readString();
        walletCurrency = in.readString();
        trip = in.readParcelable(com.calnovo.entity.Trip.class.getClassLoader());
        pickupStop = in.readParcelable(com.calnovo.entity.Stop.class.getClassLoader());
        destinationStop = in.readParcelable(Stop.class.getClassLoader());
        // Only the exact value 1 reads as true; 0 or anything else gives false.
        isArrived = in.readInt() == 1;
        trackId = in.readString();
        rescheduledPickupTime = in.readLong();
        willWaitTime = in.readLong();
        isRAC = in.readInt()==1;
        racNumber = in.readInt();
        finalPrice = in.readInt();
        noteOnEta = in.readString();
        amountCharged = in.readInt();
        isSection = in.readInt() == 1;
        sectionText = in.readString();
        cancelReason = in.readString();
        etaApp = in.readLong();
        otherComment = in.readString();
        customTracking = in.readString();
        orderConstant = in.readLong();

    }

    /**
     * The framework finds this field by its name and calls it to rebuild an Order from a Parcel,
     * or to allocate typed arrays.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public long getCabId() {
        return cabId;
    }

    public void setCabId(long cabId) {
        this.cabId = cabId;
    }

    public com.calnovo.entity.Place getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(com.calnovo.entity.Place startLocation) {
        this.startLocation = startLocation;
    }

    public com.calnovo.entity.Place getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(com.calnovo.entity.Place endLocation) {
        this.endLocation = endLocation;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    private String phone;

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    private String emailId;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getDurationEstimated() {
        return durationEstimated;
    }

    public void setDurationEstimated(int durationEstimated) {
        this.durationEstimated = durationEstimated;
    }

    public int getDistanceEstimated() {
        return distanceEstimated;
    }

    public void setDistanceEstimated(int distanceEstimated) {
        this.distanceEstimated = distanceEstimated;
    }

    public int getCostEstimated() {
        return costEstimated;
    }

    public void setCostEstimated(int costEstimated) {
        this.costEstimated = costEstimated;
    }

    /**
     * A positive rescheduled time wins over the requested one. For example, rescheduled -1 with
     * requested 1000 returns 1000, and rescheduled 5000 returns 5000. The result is null for an
     * asap order that was never rescheduled.
     */
    public Long getActualPickupTime() {
        if (rescheduledPickupTime > 0)
            return rescheduledPickupTime;
        else
            return requestedPickupTime;
    }

    public Long getRequestedPickupTime() {
        return requestedPickupTime;
    }

    public void setRequestedPickupTime(Long requestedPickupTime) {
        this.requestedPickupTime = requestedPickupTime;
    }

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public ArrayList<String> getCabTypes() {
        return cabTypes;
    }

    public void setCabTypes(ArrayList<String> cabTypes) {
        this.cabTypes = cabTypes;
    }

    public ArrayList<String> getCab_types_desc() {
        return cab_types_desc;
    }

    public void setCab_types_desc(ArrayList<String> cab_types_desc) {
        this.cab_types_desc = cab_types_desc;
    }

    public ApproximatedFareInfo getApproximatedFareInfo() {
        return approximatedFareInfo;
    }

    public void setApproximatedFareInfo(ApproximatedFareInfo approximatedFareInfo) {
        this.approximatedFareInfo = approximatedFareInfo;
    }

    public String getFakeJob() {
        return fakeJob;
    }

    public void setFakeJob(String fakeJob) {
        this.fakeJob = fakeJob;
    }

    public String getTaxipixiMessage() {
        return taxipixiMessage;
    }

    public void setTaxipixiMessage(String taxipixiMessage) {
        this.taxipixiMessage = taxipixiMessage;
    }

    public int getApi_version() {
        return api_version;
    }

    public void setApi_version(int api_version) {
        this.api_version = api_version;
    }

    public String getCountryPhoneCode() {
        return countryPhoneCode;
    }

    public void setCountryPhoneCode(String countryPhoneCode) {
        this.countryPhoneCode = countryPhoneCode;
    }

    public int getEnglish() {
        return english;
    }

    public void setEnglish(int english) {
        this.english = english;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public void setDays(int days) {
        this.days = days;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public double getActualDistanceDay() {
        return actualDistanceDay;
    }

    public void setActualDistanceDay(double actualDistanceDay) {
        this.actualDistanceDay = actualDistanceDay;
    }

    public double getActualDistanceNight() {
        return actualDistanceNight;
    }

    public void setActualDistanceNight(double actualDistanceNight) {
        this.actualDistanceNight = actualDistanceNight;
    }

    public double getActualFare() {
        return actualFare;
    }

    public void setActualFare(double actualFare) {
        this.actualFare = actualFare;
    }

    public String getActualTimeTotalStr() {
        return actualTimeTotalStr;
    }

    public void setActualTimeTotalStr(String actualTimeTotalStr) {
        this.actualTimeTotalStr = actualTimeTotalStr;
    }

    public String getActualWaitTimeStr() {
        return actualWaitTimeStr;
    }

    public void setActualWaitTimeStr(String actualWaitTimeStr) {
        this.actualWaitTimeStr = actualWaitTimeStr;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getCabTripId() {
        return cabTripId;
    }

    public void setCabTripId(String cabTripId) {
        this.cabTripId = cabTripId;
    }

    public Stop getDestinationStop() {
        return destinationStop;
    }

    public void setDestinationStop(Stop destinationStop) {
        this.destinationStop = destinationStop;
    }

    public Stop getPickupStop() {
        return pickupStop;
    }

    public void setPickupStop(Stop pickupStop) {
        this.pickupStop = pickupStop;
    }

    public String getQrCodeUrl() {
        return qr_code_url;
    }

    public void setQr_code_url(String qr_code_url) {
        this.qr_code_url = qr_code_url;
    }

    public double getActBaseFare() {
        return actBaseFare;
    }

    public void setActBaseFare(double actBaseFare) {
        this.actBaseFare = actBaseFare;
    }

    public String getPickupTimeText() {
        return pickupTimeText;
    }

    public void setPickupTimeText(String pickupTimeText) {
        this.pickupTimeText = pickupTimeText;
    }

    public String getSeatNumber() {
        return seatNumber;
    }

    public void setSeatNumber(String seatNumber) {
        this.seatNumber = seatNumber;
    }

    public int getImageId() {
        return imageId;
    }

    /**
     * Appends the image id to the API base, so imageId 3 gives API_URL + "assets/cab_3.png". An id
     * of 0, as in a new order, still produces a URL.
     */
    public String getImageUrl() {
        return ApiConstants.API_URL + "assets/cab_" + imageId + ".png";
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getErrors() {
        return errors;
    }

    public void setErrors(String errors) {
        this.errors = errors;
    }

    public String getWalletAmount() {
        return walletAmount;
    }

    public void setWalletAmount(String walletAmount) {
        this.walletAmount = walletAmount;
    }

    public String getWalletCurrency() {
        return walletCurrency;
    }

    public void setWalletCurrency(String walletCurrency) {
        this.walletCurrency = walletCurrency;
    }

    public Trip getTrip() {
        return trip;
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
    }

    public boolean isArrived() {
        return isArrived;
    }

    public void setIsArrived(boolean isArrived) {
        this.isArrived = isArrived;
    }

    public String getNoteOnEta() {
        return noteOnEta;
    }

    public void setNoteOnEta(String noteOnEta) {
        this.noteOnEta = noteOnEta;
    }

    /**
     * Both conditions must hold: the trip status must be an active one, and the order status must
     * not be a closed one. With no trip, tripstatus stays empty, so the result is false.
     */
    public boolean isUpcoming() {
        String tripstatus = "";
        if (trip != null) {
            tripstatus = trip.getStatus();
        }
        String order = this.getStatus();
        // "delayed" must match exactly, while the other three trip statuses match ignoring case.
        boolean tripNotCancelled = ("delayed".equals(tripstatus))
                || ("pending".equalsIgnoreCase(tripstatus))
                || ("accepted".equalsIgnoreCase(tripstatus))
                || ("started".equalsIgnoreCase(tripstatus));
        // The check ignores case. A null order status matches none of the three closed statuses,
        // so it counts as still open.
        boolean orderNotCancelled = (Order.STATUS_CANCELED.equalsIgnoreCase(order) == false &&
                (Order.STATUS_NO_SERVICE.equalsIgnoreCase(order) == false) &&
                (Order.STATUS_FINISHED.equalsIgnoreCase(order) == false));
        return tripNotCancelled && orderNotCancelled;
    }

    /**
     * A status of exactly "canceled" returns false at once; every other case falls through to
     * isUpcoming, which also rules out canceled statuses with other letter case.
     */
    public boolean isCancelable() {
        if (Order.STATUS_CANCELED.equals(status)) {
            return false;
        } else
            return this.isUpcoming();
    }

    /**
     * Returns false when the status string does not map to a Status. Otherwise it compares the
     * enum's text with "accepted", or the enum itself with Pending.
     */
    public boolean isOrderAcceptedOrPending() {
        if (getOrderStatus() == null) {
            return false;
        }
        if (getOrderStatus().getStatus().equals(Order.STATUS_ACCEPTED) || getOrderStatus().equals(Status.Pending)) {
            return true;
        }
        return false;
    }

    /**
     * The lookup is exact and case-sensitive. A null status, or a string such as "Pending", finds
     * no key in the HashMap and returns null.
     */
    public Status getOrderStatus() {
        return Status.findStatusByName(status);
    }

    public void setOrderStatus(@NonNull Status status) {
        this.status = status.getStatus();
    }

    /**
     * The order counts as finished when its status is Finished, Canceled or Elapsed, or when a
     * linked trip is Finished. The Log.d line writes to the debug log on every call.
     */
    public boolean isFinished() {
        Log.d("Order", "order status by name: " + getOrderStatus());
        final boolean isTripFinished = getTrip() != null && getTrip().getTripStatus() == Trip.Status.Finished;
        return getOrderStatus() == Status.Finished || isTripFinished || getOrderStatus() == Status.Canceled || getOrderStatus() == Status.Elapsed;
    }

    /**
     * When the order is not finished, getTrip() must be non-null, because its status is read
     * without a check.
     */
    public boolean isTripStarted() {
        return !isFinished() && getTrip().getTripStatus() == Trip.Status.Started;
    }

    public boolean isTripAccepted() {
        return !isFinished() && getTrip().getTripStatus() == Trip.Status.Accepted;
    }

    /**
     * The trip status is read before the other checks, so a non-null trip is required even when
     * the order is finished.
     */
    public boolean isOrderStarted() {
        return getTrip().getTripStatus() == Trip.Status.Started && getOrderStatus() == Status.Started && !isFinished();
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public long getLatestEtaFromApp() {
        return etaApp;
    }

    public void setLatestEtaFromApp(long etaApp) {
        this.etaApp = etaApp;
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    public String getOtherComment() {
        return otherComment;
    }

    public void setOtherComment(String otherComment) {
        this.otherComment = otherComment;
    }

    /**
     * Two orders are equal when they share an orderId and have the same runtime class; no other
     * field is compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Order order = (Order) o;

        return orderId == order.orderId;

    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the id into the low 32 bits, as Long.hashCode does. An id of 5
        // gives 5, and an id of 1L << 32 gives 1.
        return (int) (orderId ^ (orderId >>> 32));
    }

    /**
     * Treats the actual pickup time as seconds and converts it to milliseconds. It then counts
     * whole minutes from the time returned by TimeUtils.getDateTime() to that instant, so a pickup
     * 600 seconds later gives 10, and a past pickup gives a negative number. An asap order that
     * was never rescheduled has a null pickup time, which cannot be unboxed.
     */
    public long getEstimatedPickupTime() {
        return Minutes.minutesBetween(TimeUtils.getDateTime(), TimeUtils.getDateTime().withMillis(TimeUnit.SECONDS.toMillis(getActualPickupTime()))).getMinutes();
    }

    public int getRacNumber() {
        return racNumber;
    }

    public void setWillWaitTime(long willWaitTime) {
        this.willWaitTime = willWaitTime;
    }

    public long getWillWaitTime() {
        return willWaitTime;
    }

    public void setRacNumber(int racNumber) {
        this.racNumber = racNumber;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public long getRescheduledPickupTime() {
        return rescheduledPickupTime;
    }

    /**
     * @param rescheduledPickupTime the time to which the order is rescheduled
     */
    public void setRescheduledPickupTime(long rescheduledPickupTime) {
        this.rescheduledPickupTime = rescheduledPickupTime;
    }

    public boolean isRAC() {
        return isRAC;
    }

    public void setRAC(boolean RAC) {
        isRAC = RAC;
    }

    public long getOrderConstant() {
        return orderConstant;
    }

    public void setOrderConstant(long orderConstant) {
        this.orderConstant = orderConstant;
    }

    public int getFinalPrice() {
        return finalPrice;
    }

    public void setFinalPrice(int finalPrice) {
        this.finalPrice = finalPrice;
    }

    public int getAmountCharged() {
        return amountCharged;
    }

    public void setAmountCharged(int amountCharged) {
        this.amountCharged = amountCharged;
    }

    /**
     * Pairs each order state with the raw text stored in Order.status. findStatusByName reverses
     * that pairing through a lookup map.
     */
    public enum Status {
        PendingForCreation("pendingforcreation"),

        Pending(Order.STATUS_PENDING),

        Accepted(Order.STATUS_ACCEPTED),

        Started(Order.STATUS_STARTED),

        Finished(Order.STATUS_FINISHED),

        Canceled(Order.STATUS_CANCELED),

        /**
         * Uses the same text as STATUS_NO_SERVICE, so a stored "Not Accepted" always resolves to
         * Elapsed.
         */
        Elapsed("Not Accepted");


        private final String status;
        /**
         * Filled once from values(). The enum constants are created before this static block runs,
         * so every constant is already available when the loop reads them.
         */
        private final static Map<String, Status> values = new HashMap<>();

        static {
            // Keys are the exact status texts. If two constants ever shared a text, the later one
            // in declaration order would replace the earlier.
            for (Status status : values()) {
                values.put(status.getStatus(), status);
            }
        }

        Status(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }

        /**
         * Returns null for any text that is not a key, including the same word in different case.
         */
        public static Status findStatusByName(@NonNull String statusName) {
            return values.get(statusName);
        }
    }
}
