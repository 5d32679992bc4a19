/*
 * Models a monthly-pass price quote: the outer class is the request body naming route groups,
 * pickup and drop stops, price rule, value packs, pass dates and pickup times, and
 * PassPriceResponse is the quote parsed back. The response carries cost figures, rides, dates and
 * offering details, each exposed through a plain getter. Nothing is computed here; every amount is
 * taken from the server as sent.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MonthlyOfferingPassPrice {

  @SerializedName("route_group_id")
  private String routeGroupId;

  @SerializedName("return_route_group_id")
  private String returnRouteGroupId;

  @SerializedName("pickup_stop_id")
  private String pickUpStopId;

  @SerializedName("drop_stop_id")
  private String dropStopId;

  /**
   * Serialized as a JSON boolean under customer_pass; false is still sent, since a primitive field
   * cannot be left out.
   */
  @SerializedName("customer_pass")
  private boolean customerPass;

  @SerializedName("offering_price_rule_id")
  private String offeringPriceRuleId;

  /**
   * The caller's list is stored by reference, so changes made to it before serialization appear in
   * the request; a null list is left out under Gson's default settings.
   */
  @SerializedName("selected_value_packs")
  private List<String> selectedValuePacks;

  @SerializedName("pass_start_date")
  private String passStartDate;

  @SerializedName("pass_end_date")
  private String passEndDate;

  @SerializedName("pickup_time")
  private String pickupTime;

  @SerializedName("return_pickup_time")
  private String returnPickupTime;

  /**
   * Eleven positional arguments, most of them Strings, are copied field for field; swapping two
   * String arguments still compiles, so callers must match this order exactly.
   */
  public MonthlyOfferingPassPrice(String routeGroupId, String returnRouteGroupId,String pickUpStopId
    ,String dropStopId,boolean customerPass,String offeringPriceRuleId,List<String> selectedValuePacks,
                                  String passStartDate, String passEndDate,String pickupTime,String returnPickupTime) {
    this.routeGroupId=routeGroupId;
    this.returnRouteGroupId=returnRouteGroupId;
    this.pickUpStopId=pickUpStopId;
    this.dropStopId=dropStopId;
    this.customerPass=customerPass;
    this.offeringPriceRuleId=offeringPriceRuleId;
    this.selectedValuePacks=selectedValuePacks;
    this.passStartDate=passStartDate;
    this.passEndDate=passEndDate;
    this.pickupTime=pickupTime;
    this.returnPickupTime=returnPickupTime;
  }

  /**
   * Being a non-static inner class, an instance built directly in code needs an enclosing
   * MonthlyOfferingPassPrice.
   */
  public class PassPriceResponse{
    @SerializedName("route_group_id")
    private String mRouteGroupId;

    @SerializedName("rides")
    private int mDisplayRide;

    @SerializedName("offering_name")
    private String mOfferingName;

    @SerializedName("pickup_stop_id")
    private String mPickUpStopId;

    @SerializedName("drop_stop_id")
    private String mDropStopId;

    @SerializedName("distance")
    private double mDistance;

    /**
     * Cost fields are doubles taken straight from the JSON; a missing key leaves 0, which the
     * getters return unchanged.
     */
    @SerializedName("monthly_cost")
    private double mMonthlyCost;

    @SerializedName("estimated_cost")
    private double mEstimatedCost;

    @SerializedName("fare_breakup")
    private FareBreakup fareBreakup;

    @SerializedName("travel_cost")
    private double mTravelCost;

    @SerializedName("value_packs_cost")
    private double mValuePacksCost;

    @SerializedName("company_contribution_amount")
    private double mCompanyContributionAmount;

    @SerializedName("employee_deductible_amount")
    private double mEmployeeDeductibleAmount;

    @SerializedName("cost_per_ride")
    private double mCostPerRide;

    @SerializedName("return_cost_per_ride")
    private double mReturnCostPerRide;

    @SerializedName("displayed_cost")
    private double mDisplayedCost;

    /**
     * Dates are kept as the raw strings the server sends; no parsing or format check happens here.
     */
    @SerializedName("start_date")
    private String mStartDate;

    @SerializedName("end_date")
    private String mEndDate;

    @SerializedName("offering_price_rule_id")
    private String mOfferingPriceRuleId;

    @SerializedName("description")
    private String mDescription;

    /**
     * Like rides, this int is 0 when its key is absent, so 0 cannot be told apart from a missing
     * value.
     */
    @SerializedName("offering_rides")
    private int mOfferingRides;

    @SerializedName("offering_type")
    private String mOfferingType;

    public String getRouteGroupId() {
      return mRouteGroupId;
    }

    public String getPickUpStopId() {
      return mPickUpStopId;
    }

    public String getDropStopId() {
      return mDropStopId;
    }

    public double getDistance() {
      return mDistance;
    }

    public double getMonthlyCost() {
      return mMonthlyCost;
    }

    public double getEstimatedCost() {
      return mEstimatedCost;
    }

    public FareBreakup getFareBreakup() {
      return fareBreakup;
    }

    public double getTravelCost() {
      return mTravelCost;
    }

    public double getValuePacksCost() {
      return mValuePacksCost;
    }

    public double getCompanyContributionAmount() {
      return mCompanyContributionAmount;
    }

    public double getEmployeeDeductibleAmount() {
      return mEmployeeDeductibleAmount;
    }

    public double getCostPerRide() {
      return mCostPerRide;
    }
    /**
     * Per-ride cost of the return leg, kept apart from getCostPerRide; the class never combines
     * the two.
     */
    public double getReturnCostPerRide() {
      return mReturnCostPerRide;
    }

    public double getDisplayedCost() {
      return mDisplayedCost;
    }

    public String getStartDate() {
      return mStartDate;
    }

    public String getEndDate() {
      return mEndDate;
    }

    public String getmOfferingType() {
      return mOfferingType;
    }

    public int getmOfferingRides() {
      return mOfferingRides;
    }

    public String getmDescription() {
      return mDescription;
    }

    public String getmOfferingName() {
      return mOfferingName;
    }

    public String getmOfferingPriceRuleId() {
      return mOfferingPriceRuleId;
    }

    public int getmDisplayRide() {
      return mDisplayRide;
    }
  }


}
