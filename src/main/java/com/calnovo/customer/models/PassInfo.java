/*
 * Holds one pass request: route group and stop ids, home and work places, pickup and check-in/out
 * times, pass dates, chosen value packs, price rule, cost and flags. Gson @SerializedName keys map
 * each field to its snake_case JSON key. An instance is built empty and filled by JSON or setters,
 * built from three route ids, or rebuilt from a Parcel. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them. equals and hashCode look at a shared subset of
 * fields only, so two requests differing only in, for example, travel time or estimated cost
 * compare equal.
 */
package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.calnovo.customer.models.corporate_pass.OfferingDetail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements Parcelable for passing between Android components and Serializable for Java
 * serialization; the two paths are independent, and only the Parcel path is spelled out here.
 */
public class PassInfo implements Parcelable, Serializable {
    @SerializedName("name")
    private String name;
    @SerializedName("check_in_time")
    private String checkInTime = null;

    @SerializedName("check_out_time")
    private String checkOutTime = null;

    @SerializedName("pickup_time")
    private String pickupTime;

    @SerializedName("return_pickup_time")
    private String returnPickupTime;

    @SerializedName("travel_time")
    private int travelTime;

    @SerializedName("route_group_id")
    private String routeGroupId = null;

    @SerializedName("pickup_stop_id")
    private String pickupStopId = null;

    @SerializedName("drop_stop_id")
    private String dropStopId = null;

    @SerializedName("home_lat_long")
    private String homeLatLng = null;

    @SerializedName("home_location")
    private String homeLocation = null;
    @SerializedName("work_lat_long")
    private String workLatLng = null;

    @SerializedName("work_location")
    private String workLocation = null;

    @SerializedName("offering_price_rule_id")
    private String offeringPriceRuleId = null;

    @SerializedName("offering_price_rule_rides")
    private int offeringPriceRuleRides;

    @SerializedName("return_route_group_id")
    private String returnRouteGroupId = null;
    /**
     * Only the value-pack ids, sent under the JSON key above.
     */
    @SerializedName("selected_value_packs")
    private List<String> selectedValuePackIds;

    private List<OfferingDetail.ValuePack> selectedValuePacks;

    @SerializedName("pass_start_date")
    private String passStartDate = null;

    @SerializedName("pass_end_date")
    private String passEndDate = null;
    @SerializedName("customer_comments")
    private String additionalComment;
    @SerializedName("customer_pass")
    private boolean customerPass;
    @SerializedName("estimated_cost")
    private double estimatedCost;

    @SerializedName("automated_booking")
    private boolean automatedBooking;

   @SerializedName("tnc")
    private List<String>tnc;
    /**
     * Leaves every string and list null, numbers at 0 and booleans false until Gson or the setters
     * fill them.
     */
    public PassInfo() {
    }

    /**
     * Sets only the route group and stop ids; all other fields keep the defaults the no-argument
     * constructor gives.
     */
    public PassInfo(@NonNull String routeGroupId, @NonNull String pickupStopId, @NonNull String dropStopId) {
        this.routeGroupId = routeGroupId;
        this.pickupStopId = pickupStopId;
        this.dropStopId = dropStopId;
    }


    /**
     * Reads in the exact order writeToParcel writes; moving or dropping one read shifts every
     * later value, so a string would be taken from another field's slot.
     */
    public PassInfo(Parcel in) {
        name = in.readString();
        checkInTime = in.readString();
        checkOutTime = in.readString();
        pickupTime = in.readString();
        returnPickupTime = in.readString();
        travelTime = in.readInt();
        routeGroupId = in.readString();
        pickupStopId = in.readString();
        dropStopId = in.readString();
        homeLatLng = in.readString();
        homeLocation = in.readString();
        workLatLng = in.readString();
        workLocation = in.readString();
        offeringPriceRuleId = in.readString();
        offeringPriceRuleRides = in.readInt();
        returnRouteGroupId = in.readString();
        // Each list is created before reading into it, so after unparceling selectedValuePackIds,
        // selectedValuePacks and tnc are never null.
        selectedValuePackIds = new ArrayList<>();
        in.readStringList(selectedValuePackIds);
        selectedValuePacks = new ArrayList<>();
        // Rebuilds each element through the ValuePack CREATOR, matching writeTypedList on the
        // writing side.
        in.readTypedList(selectedValuePacks, OfferingDetail.ValuePack.CREATOR);
        passStartDate = in.readString();
        passEndDate = in.readString();
        additionalComment = in.readString();
        // writeToParcel stores the flag as byte 1 or 0; any non-zero byte reads back as true.
        customerPass = in.readByte() != 0;
        estimatedCost = in.readDouble();
        automatedBooking = in.readByte() != 0;
        tnc = new ArrayList<>();
        in.readStringList(tnc);
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getCheckInTime() {
        return checkInTime;
    }

    public void setCheckInTime(@Nullable String checkInTime) {
        this.checkInTime = checkInTime;
    }

    @Nullable
    public String getCheckOutTime() {
        return checkOutTime;
    }

    public void setCheckOutTime(@Nullable String checkOutTime) {
        this.checkOutTime = checkOutTime;
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(String pickupTime) {
        this.pickupTime = pickupTime;
    }

    public String getReturnPickupTime() {
        return returnPickupTime;
    }

    public void setReturnPickupTime(final String returnPickupTime) {
        this.returnPickupTime = returnPickupTime;
    }

    public int getTravelTime() {
        return travelTime;
    }

    public void setTravelTime(int travelTime) {
        this.travelTime = travelTime;
    }

    @Nullable
    public void setRouteGroupId(@Nullable String routeGroupId) {
        this.routeGroupId = routeGroupId;
    }

    @Nullable
    public void setPickupStopId(@Nullable String pickupStopId) {
        this.pickupStopId = pickupStopId;
    }

    @Nullable
    public void setDropStopId(@Nullable String dropStopId) {
        this.dropStopId = dropStopId;
    }

    @Nullable
    public String getHomeLatLng() {
        return homeLatLng;
    }

    public void setHomeLatLng(@Nullable String homeLatLng) {
        this.homeLatLng = homeLatLng;
    }

    @Nullable
    public String getHomeLocation() {
        return homeLocation;
    }

    public void setHomeLocation(@Nullable String homeLocation) {
        this.homeLocation = homeLocation;
    }

    @Nullable
    public String getOfferingPriceRuleId() {
        return offeringPriceRuleId;
    }

    public void setOfferingPriceRuleId(@Nullable String offeringPriceRuleId) {
        this.offeringPriceRuleId = offeringPriceRuleId;
    }

    public int getOfferingPriceRuleRides() {
        return offeringPriceRuleRides;
    }

    public void setOfferingPriceRuleRides(int offeringPriceRuleRides) {
        this.offeringPriceRuleRides = offeringPriceRuleRides;
    }

    @Nullable
    public String getReturnRouteGroupId() {
        return returnRouteGroupId;
    }

    public void setReturnRouteGroupId(@Nullable String returnRouteGroupId) {
        this.returnRouteGroupId = returnRouteGroupId;
    }

    public List<String> getSelectedValuePackIds() {
        return selectedValuePackIds;
    }

    public void setSelectedValuePackIds(List<String> selectedValuePackIds) {
        this.selectedValuePackIds = selectedValuePackIds;
    }

    @Nullable
    public List<OfferingDetail.ValuePack> getSelectedValuePacks() {
        return selectedValuePacks;
    }

    public void setSelectedValuePacks(@Nullable List<OfferingDetail.ValuePack> selectedValuePacks) {
        this.selectedValuePacks = selectedValuePacks;
    }

    @Nullable
    public String getRouteGroupId() {
        return routeGroupId;
    }

    @Nullable
    public String getPickupStopId() {
        return pickupStopId;
    }

    @Nullable
    public String getDropStopId() {
        return dropStopId;
    }

    public String getWorkLatLng() {
        return workLatLng;
    }

    public void setWorkLatLng(String workLatLng) {
        this.workLatLng = workLatLng;
    }

    public String getWorkLocation() {
        return workLocation;
    }

    public void setWorkLocation(String workLocation) {
        this.workLocation = workLocation;
    }

    public String getPassStartDate() {
        return passStartDate;
    }

    public void setPassStartDate(String passStartDate) {
        this.passStartDate = passStartDate;
    }

    public String getPassEndDate() {
        return passEndDate;
    }

    public void setPassEndDate(String passEndDate) {
        this.passEndDate = passEndDate;
    }

    public String getAdditionalComment() {
        return additionalComment;
    }

    public void setAdditionalComment(String additionalComment) {
        this.additionalComment = additionalComment;
    }

    public boolean isCustomerPass() {
        return customerPass;
    }

    public void setCustomerPass(boolean customerPass) {
        this.customerPass = customerPass;
    }

    public double getEstimatedCost() {
        return estimatedCost;
    }

    public void setEstimatedCost(double estimatedCost) {
        this.estimatedCost = estimatedCost;
    }

    public boolean isAutomatedBooking() {
        return automatedBooking;
    }

    public void setAutomatedBooking(boolean automatedBooking) {
        this.automatedBooking = automatedBooking;
    }

    public void setTnc(List<String> tnc) {
        this.tnc = tnc;
    }

    public List<String> getTnc(){
        return this.tnc;
    }

    /**
     * Compares fields null-safely: both null counts as a match, one null as a mismatch. Not
     * compared: pickup times, travel time, ride count, the value-pack id list, both booleans,
     * estimated cost and tnc.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PassInfo passInfo = (PassInfo) o;

        if (name != null ? !name.equals(passInfo.name) : passInfo.name != null) {
            return false;
        }
        if (checkInTime != null ? !checkInTime.equals(passInfo.checkInTime) : passInfo.checkInTime != null) {
            return false;
        }
        if (checkOutTime != null ? !checkOutTime.equals(passInfo.checkOutTime) : passInfo.checkOutTime != null) {
            return false;
        }
        if (routeGroupId != null ? !routeGroupId.equals(passInfo.routeGroupId) : passInfo.routeGroupId != null) {
            return false;
        }
        if (pickupStopId != null ? !pickupStopId.equals(passInfo.pickupStopId) : passInfo.pickupStopId != null) {
            return false;
        }
        if (dropStopId != null ? !dropStopId.equals(passInfo.dropStopId) : passInfo.dropStopId != null) {
            return false;
        }
        if (homeLatLng != null ? !homeLatLng.equals(passInfo.homeLatLng) : passInfo.homeLatLng != null) {
            return false;
        }
        if (homeLocation != null ? !homeLocation.equals(passInfo.homeLocation) : passInfo.homeLocation != null) {
            return false;
        }
        if (workLatLng != null ? !workLatLng.equals(passInfo.workLatLng) : passInfo.workLatLng != null) {
            return false;
        }
        if (workLocation != null ? !workLocation.equals(passInfo.workLocation) : passInfo.workLocation != null) {
            return false;
        }
        if (offeringPriceRuleId != null ? !offeringPriceRuleId.equals(passInfo.offeringPriceRuleId) : passInfo.offeringPriceRuleId != null) {
            return false;
        }
        if (returnRouteGroupId != null ? !returnRouteGroupId.equals(passInfo.returnRouteGroupId) : passInfo.returnRouteGroupId != null) {
            return false;
        }
        if (passStartDate != null ? !passStartDate.equals(passInfo.passStartDate) : passInfo.passStartDate != null) {
            return false;
        }
        if (passEndDate != null ? !passEndDate.equals(passInfo.passEndDate) : passInfo.passEndDate != null) {
            return false;
        }
        if (additionalComment != null ? !additionalComment.equals(passInfo.additionalComment) : passInfo.additionalComment != null) {
            return false;
        }
        // Falls to List.equals, which matches elements pairwise in order, so the result also
        // depends on ValuePack.equals.
        return selectedValuePacks != null ? selectedValuePacks.equals(passInfo.selectedValuePacks) : passInfo.selectedValuePacks == null;

    }

    @Override
    public int hashCode() {
        // Folds the same fields that equals compares, each as result = 31 * result + hash with
        // null giving 0, so equal objects get equal hashes; with every field null each step gives
        // 31 * 0 + 0 and the result is 0.
        int result = checkInTime != null ? checkInTime.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (checkOutTime != null ? checkOutTime.hashCode() : 0);
        result = 31 * result + (routeGroupId != null ? routeGroupId.hashCode() : 0);
        result = 31 * result + (pickupStopId != null ? pickupStopId.hashCode() : 0);
        result = 31 * result + (dropStopId != null ? dropStopId.hashCode() : 0);
        result = 31 * result + (homeLatLng != null ? homeLatLng.hashCode() : 0);
        result = 31 * result + (homeLocation != null ? homeLocation.hashCode() : 0);
        result = 31 * result + (workLatLng != null ? workLatLng.hashCode() : 0);
        result = 31 * result + (workLocation != null ? workLocation.hashCode() : 0);
        result = 31 * result + (offeringPriceRuleId != null ? offeringPriceRuleId.hashCode() : 0);
        result = 31 * result + (returnRouteGroupId != null ? returnRouteGroupId.hashCode() : 0);
        // List.hashCode depends on element order and on ValuePack.hashCode, matching how equals
        // compares this list.
        result = 31 * result + (selectedValuePacks != null ? selectedValuePacks.hashCode() : 0);
        result = 31 * result + (passStartDate != null ? passStartDate.hashCode() : 0);
        result = 31 * result + (passEndDate != null ? passEndDate.hashCode() : 0);
        result = 31 * result + (additionalComment != null ? additionalComment.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is the contract read back by the Parcel constructor; any field added here needs
     * the matching read at the same position there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(checkInTime);
        dest.writeString(checkOutTime);
        dest.writeString(pickupTime);
        dest.writeString(returnPickupTime);
        dest.writeInt(travelTime);
        dest.writeString(routeGroupId);
        dest.writeString(pickupStopId);
        dest.writeString(dropStopId);
        dest.writeString(homeLatLng);
        dest.writeString(homeLocation);
        dest.writeString(workLatLng);
        dest.writeString(workLocation);
        dest.writeString(offeringPriceRuleId);
        dest.writeInt(offeringPriceRuleRides);
        dest.writeString(returnRouteGroupId);
        dest.writeStringList(selectedValuePackIds);
        dest.writeTypedList(selectedValuePacks);
        dest.writeString(passStartDate);
        dest.writeString(passEndDate);
        dest.writeString(additionalComment);
        // Booleans go out as one byte, 1 for true and 0 for false, to match readByte() != 0.
        dest.writeByte((byte) (customerPass ? 1 : 0));
        dest.writeDouble(estimatedCost);
        dest.writeByte((byte) (automatedBooking ? 1 : 0));
        dest.writeStringList(tnc);
    }

    /**
     * Used by Android to rebuild instances and arrays of PassInfo from a Parcel.
     */
    public static final Parcelable.Creator<PassInfo> CREATOR = new Parcelable.Creator<PassInfo>() {
        @Override
        public PassInfo createFromParcel(Parcel in) {
            return new PassInfo(in);
        }

        @Override
        public PassInfo[] newArray(int size) {
            return new PassInfo[size];
        }
    };

    /**
     * Returns Object's default class name and hash form, so no field values appear in logs.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
