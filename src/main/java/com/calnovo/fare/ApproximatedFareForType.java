/*
 * Holds the fare data for one cab type and exposes it through plain getters and setters, with Gson
 * key mappings so it can be read from or written to JSON. Instances come from three routes. Gson
 * uses the no-argument constructor, which keeps the field initialisers for keys the JSON lacks.
 * ApproximatedFareInfoJsonParser fills a subset of fields through the setters.
 * getAllAvailableCabTypes makes placeholders that carry only a type. The type constants and
 * getStringsOfAllTypes decide which types those routes produce and in what order, and getCurrency
 * is the only getter that transforms its value on the way out.
 */
package com.calnovo.fare;

import com.google.gson.annotations.SerializedName;
import com.calnovo.utils.CurrencyUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ApproximatedFareForType implements Serializable
{
    /**
     * Type names that the parser, through getStringsOfAllTypes, uses as keys inside the
     * estimated_cost and fares objects, and that ApproximatedFareInfo.getFareInfoForType compares
     * against each entry's type.
     */
    public static final String ECONOMY = "economy";
    public static final String ECONOMY_PLUS = "economy_plus";
    public static final String REGULAR = "regular";
    public static final String REGULAR_PLUS = "regular_plus";
    public static final String PREMIUM = "premium";
    /**
     * Sentinel for approxTimeInSeconds. It is that field's initial value, and the parser replaces
     * it only when a non-null duration is present, so callers must test for -1 before treating the
     * value as seconds.
     */
    public static final int NO_TAXI_AVAILABLE_NOW = -1;

    /**
     * Has no annotation, so Gson maps it to a JSON key named type under its default naming. The
     * parser sets it from the name it is iterating over, never from the JSON.
     */
    private String type;

    private String country;
    private String city;
    @SerializedName("category")
    private String category;
    @SerializedName("display_category_name")
    private String displayCategoryName;
    /**
     * The parser first sets this from estimated_cost.<type>.per_km. When a fares object exists it
     * then overwrites it with fares.<type>.day, so the fares value wins whenever both are present.
     */
    @SerializedName("day")
    private BigDecimal perKmCostDay;
    @SerializedName("night")
    private BigDecimal perKmCostNight;
    /**
     * Both approximate costs have no annotation. The parser fills them from
     * estimated_cost.<type>.day and .night, which must both be present or the parse throws.
     */
    private BigDecimal approxCostDay;
    private BigDecimal approxCostNight;
    /**
     * The parser stores -1 here when estimated_cost.<type> has no fee key, so parsed objects never
     * hold null. An object built by Gson from JSON without the key holds null instead.
     */
    private BigDecimal fee;
    /**
     * Starts at 0, and the parser also writes 0 when fares.<type> has no availability key, so an
     * absent key and an explicit 0 cannot be told apart afterwards.
     */
    @SerializedName("availability")
    private int availability = 0;
    @SerializedName("show_total_fare")
    private int showTotalFare;
    @SerializedName("image_id")
    private int imageID;
    @SerializedName("currency")
    private String currency;
    private int approxTimeInSeconds = NO_TAXI_AVAILABLE_NOW;
    /**
     * The defaults 11 and 5 survive Gson reading only because Gson builds the object through the
     * public no-argument constructor, which runs these initialisers. No method in this class
     * derives anything from these hours.
     */
    @SerializedName("start_night_hr")
    private int nightStartHr = 11;
    @SerializedName("start_day_hr")
    private int dayStartHr = 5;
    @SerializedName("initial_fee_day")
    private BigDecimal initialFeeDay;
    @SerializedName("initial_fee_night")
    private BigDecimal initialFeeNight;
    @SerializedName("minimum")
    private int minimum;
    @SerializedName("cab_model")
    private String cabModel;
    @SerializedName("wait_time_fare")
    private BigDecimal waitTimeFare;
    @SerializedName("wait_time_duration")
    private int waitTimeMinutes;
    /**
     * String defaults such as MINS, KM and 4 person apply only when the JSON lacks the key. An
     * explicit JSON null makes Gson store null over them, because these fields are not primitives.
     */
    @SerializedName("wait_time_unit")
    private String waitTimeUnit = "MINS";
    @SerializedName("minimum_fare_day")
    private BigDecimal minFareDay;
    @SerializedName("minimum_fare_night")
    private BigDecimal minFareNight;
    @SerializedName("default_selected")
    private int defaultSelected = 0;
    @SerializedName("distance_unit")
    private String distanceUnit = "KM";
    @SerializedName("subsequent_dis_unit")
    private String subsequentDistUnit = "KM";
    /**
     * The JSON keys wt_inital_fare and wt_inital_duration are spelled differently from
     * wt_initial_unit. Gson matches on the annotation string, not on the field name, so changing
     * either spelling changes which key is read.
     */
    @SerializedName("wt_inital_fare")
    private BigDecimal waitTimeInitialFare;
    @SerializedName("wt_inital_duration")
    private int waitTimeInitialMinutes;
    @SerializedName("wt_initial_unit")
    private String waitTimeInitialUnit = "MINS";
    @SerializedName("driver_charges")
    private BigDecimal driverCharges;
    @SerializedName("car_capacity")
    private String carCapacity = "4 person";
    @SerializedName("fee_incl_initial_fee")
    private int feeInclInitialFee = 1;
    @SerializedName("estimated_distance")
    private int estimatedDistance;
    /**
     * Kept as a raw string with Gson's default key; nothing in this class parses it.
     */
    private String days;
    @SerializedName("hire_time_fare_day")
    private BigDecimal hireTimeFareDay;
    @SerializedName("hire_time_fare_night")
    private BigDecimal hireTimeFareNight;
    @SerializedName("show_distance")
    private int showDistance;


    /**
     * Builds a new array on each call, holding four of the type constants in a fixed order.
     * getAllAvailableCabTypes and the parser both iterate it, so this order becomes the order of
     * their lists. The parser also requires an estimated_cost entry for every name listed here.
     */
    public static String[] getStringsOfAllTypes() {
        return new String[] { ECONOMY, ECONOMY_PLUS, REGULAR, PREMIUM };
    }


    /**
     * Gson picks this constructor when one exists, and the parser and getAllAvailableCabTypes call
     * it too. Keeping it is what lets the field initialisers act as defaults for every object not
     * built through the full constructor.
     */
    public ApproximatedFareForType() { }


    /**
     * Assigns every field positionally. Many neighbouring parameters share a type (BigDecimal, int
     * or String), so arguments passed in the wrong order still compile. Values passed here replace
     * the defaults, including the -1 time sentinel and the unit strings.
     */
    public ApproximatedFareForType(String type, String country, String city, String category, String displayCategoryName, BigDecimal perKmCostDay, BigDecimal perKmCostNight, BigDecimal approxCostDay, BigDecimal approxCostNight, BigDecimal fee, int availability, int showTotalFare, int imageID, String currency, int approxTimeInSeconds, int nightStartHr, int dayStartHr, BigDecimal initialFeeDay, BigDecimal initialFeeNight, int minimum, String cabModel, BigDecimal waitTimeFare, int waitTimeMinutes, String waitTimeUnit, BigDecimal minFareDay, BigDecimal minFareNight, int defaultSelected, String distanceUnit, String subsequentDistUnit, BigDecimal waitTimeInitialFare, int waitTimeInitialMinutes, String waitTimeInitialUnit, BigDecimal driverCharges, String carCapacity, int feeInclInitialFee, int estimatedDistance, String days, BigDecimal hireTimeFareDay, BigDecimal hireTimeFareNight, int showDistance) {
        this.type = type;
        this.country = country;
        this.city = city;
        this.category = category;
        this.displayCategoryName = displayCategoryName;
        this.perKmCostDay = perKmCostDay;
        this.perKmCostNight = perKmCostNight;
        this.approxCostDay = approxCostDay;
        this.approxCostNight = approxCostNight;
        this.fee = fee;
        this.availability = availability;
        this.showTotalFare = showTotalFare;
        this.imageID = imageID;
        this.currency = currency;
        this.approxTimeInSeconds = approxTimeInSeconds;
        this.nightStartHr = nightStartHr;
        this.dayStartHr = dayStartHr;
        this.initialFeeDay = initialFeeDay;
        this.initialFeeNight = initialFeeNight;
        this.minimum = minimum;
        this.cabModel = cabModel;
        this.waitTimeFare = waitTimeFare;
        this.waitTimeMinutes = waitTimeMinutes;
        this.waitTimeUnit = waitTimeUnit;
        this.minFareDay = minFareDay;
        this.minFareNight = minFareNight;
        this.defaultSelected = defaultSelected;
        this.distanceUnit = distanceUnit;
        this.subsequentDistUnit = subsequentDistUnit;
        this.waitTimeInitialFare = waitTimeInitialFare;
        this.waitTimeInitialMinutes = waitTimeInitialMinutes;
        this.waitTimeInitialUnit = waitTimeInitialUnit;
        this.driverCharges = driverCharges;
        this.carCapacity = carCapacity;
        this.feeInclInitialFee = feeInclInitialFee;
        this.estimatedDistance = estimatedDistance;
        this.days = days;
        this.hireTimeFareDay = hireTimeFareDay;
        this.hireTimeFareNight = hireTimeFareNight;
        this.showDistance = showDistance;
    }

    /* util methods */
    public static List<ApproximatedFareForType> getAllAvailableCabTypes(){
        // Builds one placeholder per name from getStringsOfAllTypes with only the type set. Every
        // price stays null and approxTimeInSeconds stays -1, so callers get the list of types
        // without fare data.
        List<ApproximatedFareForType> types = new ArrayList<>();
        String[] typesStr = getStringsOfAllTypes();
        for (String typeStr : typesStr) {
            ApproximatedFareForType type = new ApproximatedFareForType();
            type.setType(typeStr);
            types.add(type);
        }
        return types;
    }

    public String getCurrency() {
        // Returns what CurrencyUtils.getSymbol makes of the stored value, not the value itself. A
        // setCurrency followed by getCurrency therefore may not return what was set, and copying
        // objects through getter and setter pairs would store a symbol as the currency.
        return CurrencyUtils.getSymbol(currency);
    }

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    public String getCountry() {
        return country;
    }
    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }
    public void setCity(String city) {
        this.city = city;
    }

    public String getDisplayCategoryName() {
        return displayCategoryName;
    }
    public void setDisplayCategoryName(String displayCategoryName) {
        this.displayCategoryName = displayCategoryName;
    }

    public BigDecimal getPerKmCostDay() {
        return perKmCostDay;
    }
    public void setPerKmCostDay(BigDecimal perKmCostDay) {
        this.perKmCostDay = perKmCostDay;
    }

    public BigDecimal getPerKmCostNight() {
        return perKmCostNight;
    }
    public void setPerKmCostNight(BigDecimal perKmCostNight) {
        this.perKmCostNight = perKmCostNight;
    }

    public BigDecimal getApproxCostDay() {
        return approxCostDay;
    }
    public void setApproxCostDay(BigDecimal approxCostDay) {
        this.approxCostDay = approxCostDay;
    }

    public BigDecimal getApproxCostNight() {
        return approxCostNight;
    }
    public void setApproxCostNight(BigDecimal approxCostNight) {
        this.approxCostNight = approxCostNight;
    }

    public BigDecimal getFee() {
        return fee;
    }
    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    public int getAvailability() {
        return availability;
    }
    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public int getShowTotalFare() {
        return showTotalFare;
    }
    public void setShowTotalFare(int showTotalFare) {
        this.showTotalFare = showTotalFare;
    }

    public int getImageID() {
        return imageID;
    }
    public void setImageID(int imageID) {
        this.imageID = imageID;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getApproxTimeInSeconds() {
        // Holds -1 unless a non-null duration was parsed or a value was set explicitly.
        return approxTimeInSeconds;
    }
    public void setApproxTimeInSeconds(int approxTimeInSeconds) {
        this.approxTimeInSeconds = approxTimeInSeconds;
    }

    public int getNightStartHr() {
        return nightStartHr;
    }
    public void setNightStartHr(int nightStartHr) {
        this.nightStartHr = nightStartHr;
    }

    public int getDayStartHr() {
        return dayStartHr;
    }
    public void setDayStartHr(int dayStartHr) {
        this.dayStartHr = dayStartHr;
    }

    public BigDecimal getInitialFeeDay() {
        return initialFeeDay;
    }
    public void setInitialFeeDay(BigDecimal initialFeeDay) {
        this.initialFeeDay = initialFeeDay;
    }

    public BigDecimal getInitialFeeNight() {
        return initialFeeNight;
    }
    public void setInitialFeeNight(BigDecimal initialFeeNight) {
        this.initialFeeNight = initialFeeNight;
    }

    public int getMinimum() {
        return minimum;
    }
    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public String getCabModel() {
        return cabModel;
    }
    public void setCabModel(String cabModel) {
        this.cabModel = cabModel;
    }

    public BigDecimal getWaitTimeFare() {
        return waitTimeFare;
    }
    public void setWaitTimeFare(BigDecimal waitTimeFare) {
        this.waitTimeFare = waitTimeFare;
    }

    public int getWaitTimeMinutes() {
        return waitTimeMinutes;
    }
    public void setWaitTimeMinutes(int waitTimeMinutes) {
        this.waitTimeMinutes = waitTimeMinutes;
    }

    public String getWaitTimeUnit() {
        return waitTimeUnit;
    }
    public void setWaitTimeUnit(String waitTimeUnit) {
        this.waitTimeUnit = waitTimeUnit;
    }

    public BigDecimal getMinFareDay() {
        return minFareDay;
    }
    public void setMinFareDay(BigDecimal minFareDay) {
        this.minFareDay = minFareDay;
    }

    public BigDecimal getMinFareNight() {
        return minFareNight;
    }
    public void setMinFareNight(BigDecimal minFareNight) {
        this.minFareNight = minFareNight;
    }

    public int getDefaultSelected() {
        return defaultSelected;
    }
    public void setDefaultSelected(int defaultSelected) {
        this.defaultSelected = defaultSelected;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }
    public void setDistanceUnit(String distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    public String getSubsequentDistUnit() {
        return subsequentDistUnit;
    }
    public void setSubsequentDistUnit(String subsequentDistUnit) {
        this.subsequentDistUnit = subsequentDistUnit;
    }

    public BigDecimal getWaitTimeInitialFare() {
        return waitTimeInitialFare;
    }
    public void setWaitTimeInitialFare(BigDecimal waitTimeInitialFare) {
        this.waitTimeInitialFare = waitTimeInitialFare;
    }

    public int getWaitTimeInitialMinutes() {
        return waitTimeInitialMinutes;
    }
    public void setWaitTimeInitialMinutes(int waitTimeInitialMinutes) {
        this.waitTimeInitialMinutes = waitTimeInitialMinutes;
    }

    public String getWaitTimeInitialUnit() {
        return waitTimeInitialUnit;
    }
    public void setWaitTimeInitialUnit(String waitTimeInitialUnit) {
        this.waitTimeInitialUnit = waitTimeInitialUnit;
    }

    public BigDecimal getDriverCharges() {
        return driverCharges;
    }
    public void setDriverCharges(BigDecimal driverCharges) {
        this.driverCharges = driverCharges;
    }

    public String getCarCapacity() {
        return carCapacity;
    }
    public void setCarCapacity(String carCapacity) {
        this.carCapacity = carCapacity;
    }

    public int getFeeInclInitialFee() {
        return feeInclInitialFee;
    }
    public void setFeeInclInitialFee(int feeInclInitialFee) {
        this.feeInclInitialFee = feeInclInitialFee;
    }

    public int getEstimatedDistance() {
        return estimatedDistance;
    }
    public void setEstimatedDistance(int estimatedDistance) {
        this.estimatedDistance = estimatedDistance;
    }

    /**
     * The parser never sets days, cabModel, carCapacity or the wait-time fields. Only Gson, the
     * full constructor or these setters fill them.
     */
    public String getDays() {
        return days;
    }
    public void setDays(String days) {
        this.days = days;
    }

    public BigDecimal getHireTimeFareDay() {
        return hireTimeFareDay;
    }
    public void setHireTimeFareDay(BigDecimal hireTimeFareDay) {
        this.hireTimeFareDay = hireTimeFareDay;
    }

    public BigDecimal getHireTimeFareNight() {
        return hireTimeFareNight;
    }
    public void setHireTimeFareNight(BigDecimal hireTimeFareNight) {
        this.hireTimeFareNight = hireTimeFareNight;
    }

    public int getShowDistance() {
        return showDistance;
    }
    public void setShowDistance(int showDistance) {
        this.showDistance = showDistance;
    }

    /**
     * The parser leaves category and displayCategoryName null, so non-null values come only
     * through Gson, the full constructor or the setters.
     */
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

}
