/*
 * Builds the body of a monthly offering request: outbound and return route groups and pickup
 * times, pickup and drop stops, a price rule, check-in and check-out times and a customer pass
 * flag. Gson serializes each field under the snake_case name in its annotation. Every setter
 * returns this, so a request is assembled in one chained call after the empty constructor, and
 * fields never set stay null, or false for customerPass.
 */
package com.calnovo.customer.models.corporate_pass;

import com.google.gson.annotations.SerializedName;

public class MonthlyOfferingRequest {
    @SerializedName("route_group_id")
    private String routeId;
    @SerializedName("return_route_group_id")
    private String returnRouteId;
    @SerializedName("pickup_time")
    private String pickupTime;
    @SerializedName("return_pickup_time")
    private String returnPickupTime;
    @SerializedName("pickup_stop_id")
    private String pickupStopId;
    @SerializedName("drop_stop_id")
    private String dropStopId;
    @SerializedName("offering_price_rule_id")
    private String offeringPriceRuleId;
    @SerializedName("check_in_time")
    private String checkInTime;
    @SerializedName("check_out_time")
    private String checkOutTime;
    /**
     * A primitive, so unlike the string fields it has no unset state and defaults to false.
     */
    @SerializedName("customer_pass")
    private boolean customerPass;

    public MonthlyOfferingRequest() {
    }

    /**
     * pickupTime, returnPickupTime and returnRouteId have setters but no getters, so they are
     * write-only from outside the class.
     */
    public MonthlyOfferingRequest setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
        return this;
    }

    public MonthlyOfferingRequest setReturnPickupTime(String returnPickupTime) {
        this.returnPickupTime = returnPickupTime;
        return this;
    }

    public MonthlyOfferingRequest setReturnRouteId(String returnRouteId) {
        this.returnRouteId = returnRouteId;
        return this;
    }

    public String getRouteId() {
        return routeId;
    }

    /**
     * Sets route_group_id; setReturnRouteId covers return_route_group_id separately.
     */
    public MonthlyOfferingRequest setRouteId(String routeId) {
        this.routeId = routeId;
        return this;
    }

    public String getPickupStopId() {
        return pickupStopId;
    }

    public MonthlyOfferingRequest setPickupStopId(String pickupStopId) {
        this.pickupStopId = pickupStopId;
        return this;
    }

    public String getDropStopId() {
        return dropStopId;
    }

    public MonthlyOfferingRequest setDropStopId(String dropStopId) {
        this.dropStopId = dropStopId;
        return this;
    }

    public String getOfferingPriceRuleId() {
        return offeringPriceRuleId;
    }

    public MonthlyOfferingRequest setOfferingPriceRuleId(String offeringPriceRuleId) {
        this.offeringPriceRuleId = offeringPriceRuleId;
        return this;
    }

    public String getCheckInTime() {
        return checkInTime;
    }

    public MonthlyOfferingRequest setCheckInTime(String checkInTime) {
        this.checkInTime = checkInTime;
        return this;
    }

    public String getCheckOutTime() {
        return checkOutTime;
    }

    public MonthlyOfferingRequest setCheckOutTime(String checkOutTime) {
        this.checkOutTime = checkOutTime;
        return this;
    }

    public boolean isCustomerPass() {
        return customerPass;
    }

    public MonthlyOfferingRequest setCustomerPass(boolean customerPass) {
        this.customerPass = customerPass;
        return this;
    }
}
