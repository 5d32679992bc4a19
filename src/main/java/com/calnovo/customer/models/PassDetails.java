/*
 * Holds one pass record read from JSON through Gson's @SerializedName keys, and carries it between
 * Android components as a Parcelable. Fields are kept as delivered, and several getters derive
 * richer values from them: a Status from the status string, Stop objects from the flat pickup and
 * drop fields, LatLng points from two-element coordinate lists, and a list of value pack ids. The
 * private Parcel constructor reads every field in exactly the order writeToParcel writes it, and
 * CREATOR joins the two. equals and hashCode cover the same set of fields, so equal objects hash
 * alike.
 */
package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.calnovo.customer.api2.internal.models.LatLng;
import com.calnovo.customer.models.corporate_pass.OfferingDetail;
import com.calnovo.entity.Stop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PassDetails implements Parcelable {

    /**
     * Each constant carries the server's status string, which is the lookup key, not the
     * constant's own name: "approved" maps to Approved.
     */
    public enum Status {
        PendingApproval("pending_for_company_approval"), Approved("approved"), CompanyDeclined("company_declined"), Discontinued("discontinued"), Declined("declined"), Canceled("canceled");

        /**
         * Keyed by the server string; filled once in the static block below.
         */
        private static final Map<String, Status> statusMap = new HashMap<>();
        private final String status;

        Status(String status) {
            this.status = status;
        }

        /**
         * Exact, case-sensitive match: "approved" gives Approved, but "Approved" or any unknown
         * string gives null.
         */
        @Nullable
        public static Status findStatus(@NonNull String value) {
            return statusMap.get(value);
        }

        static {
            // The map is filled here rather than in the constructor because the enum constants are
            // built before statusMap is assigned, so a put from the constructor would find no map
            // yet.
            for (Status status : Status.values()) {
                statusMap.put(status.status, status);
            }
        }
    }

    @SerializedName("company_logo_url")
    private String companyLogoUrl;

    @SerializedName("company_name")
    private String companyName;

    @SerializedName("pass_number")
    private String passNumber;

    @SerializedName("pass_name")
    private String passName;

    /**
     * Raw server value; read it through getStatus, which turns it into a Status with a fallback.
     */
    @SerializedName("pass_status")
    private String passStatus;

    @SerializedName("employee_deductible_amount")
    private double employeeAmount;

    @SerializedName("company_contribution_amount")
    private double companyAmount;

    @SerializedName("monthly_cost")
    private double monthlyCost;

    @SerializedName("estimated_cost")
    private double estimatedCost;

    @SerializedName("pickup_point_name")
    private String pickupPointName;

    @SerializedName("drop_point_name")
    private String dropPointName;

    @SerializedName("validity_start_date")
    private String validityStartDate;

    @SerializedName("validity_end_date")
    private String validityEndDate;

    @SerializedName("route_group_id")
    private String routeGroupId;

    @SerializedName("pickup_point_id")
    private String pickupPointId;

    @SerializedName("pickup_point_code")
    private String pickupPointCode;

    @SerializedName("pickup_point_landmark")
    private String pickupPointLandmark;

    @SerializedName("drop_point_id")
    private String dropPointId;

    @SerializedName("drop_point_code")
    private String dropPointCode;

    @SerializedName("drop_point_landmark")
    private String dropPointLandmark;

    @SerializedName("paid_for_pass")
    private boolean isPaidForPass;

    @SerializedName("return_route_group_id")
    private String returnGroupId;

    @SerializedName("check_in_time")
    private String checkInTime;

    @SerializedName("check_out_time")
    private String checkOutTime;

    @SerializedName("pickup_time")
    private String pickupTime;

    @SerializedName("return_pickup_time")
    private String returnPickupTime;

    @SerializedName("travel_time")
    private int travelTime;

    /**
     * JSON coordinate array; getHomeLatLng uses index 0 as the first LatLng argument and index 1
     * as the second.
     */
    @SerializedName("home_lat_long")
    private List<Double> homeLatLong;

    @SerializedName("home_location")
    private String homeLocation;

    @SerializedName("work_lat_long")
    private List<Double> workLatLong;

    @SerializedName("work_location")
    private String workLocation;

    @SerializedName("consumed_amount")
    private double consumedAmount;

    @SerializedName("offering_price_rule_id")
    private String offeringPriceRuleId;

    @SerializedName("offering_type")
    private String offeringType;

    /**
     * Filled from the "total_rides" key, despite the field name.
     */
    @SerializedName("total_rides")
    private int offeringPriceRuleRides;

    @SerializedName("rides_left")
    private int ridesLeft;

    @SerializedName("app_display_message")
    private String statusMessage;

    @SerializedName("automated_bookings")
    private boolean automatedBooking;

    /**
     * Value packs attached to the pass; getValuePackIds pulls out their ids.
     */
    @SerializedName("value_packs")
    private List<OfferingDetail.ValuePack> valuePackList;

    @SerializedName("terms")
    private List<String> tnc;

    @NonNull
    public String getPassNumber() {
        return passNumber;
    }

    @NonNull
    public String getReturnGroupId() {
        return returnGroupId;
    }

    @NonNull
    public Status getStatus() {
        // A null passStatus also lands here, since HashMap.get(null) returns null when no null key
        // was stored.
        Status status = Status.findStatus(passStatus);
        // Any unmatched string, for example "paused", is reported as PendingApproval, so callers
        // never receive null.
        if (status == null) {
            status = Status.PendingApproval;
        }
        return status;
    }

    public boolean isPaidForPass() {
        return isPaidForPass;
    }

    public double getEmployeeAmount() {
        return employeeAmount;
    }

    public double getCompanyAmount() {
        return companyAmount;
    }

    public double getMonthlyCost() {
        return monthlyCost;
    }

    public double getEstimatedCost() {
        return estimatedCost;
    }

    @NonNull
    public String getPickupPointName() {
        return pickupPointName;
    }

    @NonNull
    public String getDropPointName() {
        return dropPointName;
    }

    public String getPickupPointId() {
        return pickupPointId;
    }

    public String getPickupPointCode() {
        return pickupPointCode;
    }

    public String getDropPointId() {
        return dropPointId;
    }

    public String getDropPointCode() {
        return dropPointCode;
    }

    @NonNull
    public String getValidityStartDate() {
        return validityStartDate;
    }

    @NonNull
    public String getValidityEndDate() {
        return validityEndDate;
    }

    @NonNull
    public String getRouteGroupId() {
        return routeGroupId;
    }

    @NonNull
    public Stop getPickup() {
        // A new Stop is built on every call from the four pickup fields, so changing the returned
        // object does not touch this pass.
        Stop stop = new Stop();
        stop.setId(pickupPointId);
        stop.setName(pickupPointName);
        stop.setCode(pickupPointCode);
        stop.setLandmark(pickupPointLandmark);
        return stop;
    }

    @NonNull
    public Stop getDrop() {
        // Same as getPickup, but built from the four drop fields.
        Stop stop = new Stop();
        stop.setId(dropPointId);
        stop.setName(dropPointName);
        stop.setCode(dropPointCode);
        stop.setLandmark(dropPointLandmark);
        return stop;
    }

    @NonNull
    public String getCheckInTime() {
        return checkInTime;
    }

    @NonNull
    public String getCheckOutTime() {
        return checkOutTime;
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public String getReturnPickupTime() {
        return returnPickupTime;
    }

    public int getTravelTime() {
        return travelTime;
    }

    @Nullable
    public LatLng getHomeLatLng() {
        LatLng latLng = null;
        // Needs at least two entries: [12.9, 77.6] gives LatLng(12.9, 77.6), a null or one-element
        // list gives null, and entries after index 1 are ignored.
        if (homeLatLong != null && homeLatLong.size() > 1) {
            latLng = new LatLng(homeLatLong.get(0), homeLatLong.get(1));
        }
        return latLng;
    }

    @NonNull
    public String getHomeLocation() {
        return homeLocation;
    }

    @Nullable
    public LatLng getWorkLatLng() {
        LatLng latLng = null;
        // Same rule as getHomeLatLng, applied to the work coordinates.
        if (workLatLong != null && workLatLong.size() > 1) {
            latLng = new LatLng(workLatLong.get(0), workLatLong.get(1));
        }
        return latLng;
    }

    @NonNull
    public String getWorkLocation() {
        return workLocation;
    }

    public double getConsumedAmount() {
        return consumedAmount;
    }

    @NonNull
    public String getOfferingPriceRuleId() {
        return offeringPriceRuleId;
    }

    @NonNull
    public String getOfferingType() {
        return offeringType;
    }

    public boolean isAutomatedBooking() {
        return automatedBooking;
    }

    @Override
    public boolean equals(Object o) {
        // Two passes are equal only when they are of the same class and every compared field
        // matches. The order of checks does not change the result; it only decides which mismatch
        // returns first.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PassDetails that = (PassDetails) o;

        // Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the bit patterns hashCode uses for these fields.
        if (Double.compare(that.employeeAmount, employeeAmount) != 0) return false;
        if (Double.compare(that.companyAmount, companyAmount) != 0) return false;
        if (Double.compare(that.monthlyCost, monthlyCost) != 0) return false;
        if (Double.compare(that.estimatedCost, estimatedCost) != 0) return false;
        if (isPaidForPass != that.isPaidForPass) return false;
        if (Double.compare(that.consumedAmount, consumedAmount) != 0) return false;
        if (passNumber != null ? !passNumber.equals(that.passNumber) : that.passNumber != null)
            return false;
        if (passStatus != null ? !passStatus.equals(that.passStatus) : that.passStatus != null)
            return false;
        // Fields whose getters are marked @NonNull are compared with a direct equals call, while
        // the others use the null-tolerant ternary form.
        if (!routeGroupId.equals(that.routeGroupId)) return false;
        if (!returnGroupId.equals(that.returnGroupId)) return false;
        if (pickupPointName != null ? !pickupPointName.equals(that.pickupPointName) : that.pickupPointName != null)
            return false;
        if (pickupPointId != null ? !pickupPointId.equals(that.pickupPointId) : that.pickupPointId != null)
            return false;
        if (pickupPointCode != null ? !pickupPointCode.equals(that.pickupPointCode) : that.pickupPointCode != null)
            return false;
        if (pickupPointLandmark != null ? !pickupPointLandmark.equals(that.pickupPointLandmark) : that.pickupPointLandmark != null)
            return false;
        if (dropPointName != null ? !dropPointName.equals(that.dropPointName) : that.dropPointName != null)
            return false;
        if (dropPointId != null ? !dropPointId.equals(that.dropPointId) : that.dropPointId != null)
            return false;
        if (dropPointCode != null ? !dropPointCode.equals(that.dropPointCode) : that.dropPointCode != null)
            return false;
        if (dropPointLandmark != null ? !dropPointLandmark.equals(that.dropPointLandmark) : that.dropPointLandmark != null)
            return false;
        if (validityStartDate != null ? !validityStartDate.equals(that.validityStartDate) : that.validityStartDate != null)
            return false;
        if (validityEndDate != null ? !validityEndDate.equals(that.validityEndDate) : that.validityEndDate != null)
            return false;
        if (!checkInTime.equals(that.checkInTime)) return false;
        if (!checkOutTime.equals(that.checkOutTime)) return false;
        if (pickupTime != null ? !pickupTime.equals(that.pickupTime) : that.pickupTime != null)
            return false;
        if (returnPickupTime != null ? !returnPickupTime.equals(that.returnPickupTime) : that.returnPickupTime != null)
            return false;
        // The int is widened to double for the comparison; for ints this gives the same result as
        // ==.
        if (Double.compare(that.travelTime, travelTime) != 0) return false;
        if (homeLatLong != null ? !homeLatLong.equals(that.homeLatLong) : that.homeLatLong != null)
            return false;
        if (!homeLocation.equals(that.homeLocation)) return false;
        if (workLatLong != null ? !workLatLong.equals(that.workLatLong) : that.workLatLong != null)
            return false;
        if (!workLocation.equals(that.workLocation)) return false;
        if (!offeringPriceRuleId.equals(that.offeringPriceRuleId)) return false;
        if (!passName.equals(that.passName)) return false;
        if (!companyName.equals(that.companyName)) return false;
        if (companyLogoUrl != null ? !companyLogoUrl.equals(that.companyLogoUrl) : that.companyLogoUrl != null)
            return false;
        if (Double.compare(that.offeringPriceRuleRides, offeringPriceRuleRides) != 0) return false;
        if (Double.compare(that.ridesLeft, ridesLeft) != 0) return false;
        if (!statusMessage.equals(that.statusMessage)) return false;
        return offeringType.equals(that.offeringType);

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Each field is folded in as result = 31 * result + fieldHash, with 0 standing for a null
        // reference. Because the result depends on field order, this sequence must stay fixed for
        // hashes to stay stable.
        result = passNumber != null ? passNumber.hashCode() : 0;
        result = 31 * result + (passStatus != null ? passStatus.hashCode() : 0);
        // A double is hashed by XOR-ing the high and low 32 bits of its raw bits. For example, 1.0
        // has bits 0x3FF0000000000000, and 0x3FF00000 XOR 0 gives 1072693248.
        temp = Double.doubleToLongBits(employeeAmount);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(companyAmount);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(monthlyCost);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(estimatedCost);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + routeGroupId.hashCode();
        result = 31 * result + returnGroupId.hashCode();
        result = 31 * result + (pickupPointName != null ? pickupPointName.hashCode() : 0);
        result = 31 * result + (pickupPointId != null ? pickupPointId.hashCode() : 0);
        result = 31 * result + (pickupPointCode != null ? pickupPointCode.hashCode() : 0);
        result = 31 * result + (pickupPointLandmark != null ? pickupPointLandmark.hashCode() : 0);
        result = 31 * result + (dropPointName != null ? dropPointName.hashCode() : 0);
        result = 31 * result + (dropPointId != null ? dropPointId.hashCode() : 0);
        result = 31 * result + (dropPointCode != null ? dropPointCode.hashCode() : 0);
        result = 31 * result + (dropPointLandmark != null ? dropPointLandmark.hashCode() : 0);
        result = 31 * result + (validityStartDate != null ? validityStartDate.hashCode() : 0);
        result = 31 * result + (validityEndDate != null ? validityEndDate.hashCode() : 0);
        // The boolean contributes 1 for true and 0 for false.
        result = 31 * result + (isPaidForPass ? 1 : 0);
        result = 31 * result + checkInTime.hashCode();
        result = 31 * result + checkOutTime.hashCode();
        result = 31 * result + (pickupTime != null ? pickupTime.hashCode() : 0);
        result = 31 * result + (returnPickupTime != null ? returnPickupTime.hashCode() : 0);
        // The int is widened to double before hashing, which mirrors the widening used for this
        // field in equals.
        temp = Double.doubleToLongBits(travelTime);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (homeLatLong != null ? homeLatLong.hashCode() : 0);
        result = 31 * result + homeLocation.hashCode();
        result = 31 * result + (workLatLong != null ? workLatLong.hashCode() : 0);
        result = 31 * result + workLocation.hashCode();
        temp = Double.doubleToLongBits(consumedAmount);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + offeringPriceRuleId.hashCode();
        result = 31 * result + offeringType.hashCode();
        result = 31 * result + passName.hashCode();
        result = 31 * result + (companyLogoUrl != null ? companyLogoUrl.hashCode() : 0);
        result = 31 * result + companyName.hashCode();
        temp = Double.doubleToLongBits(offeringPriceRuleRides);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(ridesLeft);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + statusMessage.hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    public PassDetails() {
        //Nothing to do here
    }

    /**
     * Reads fields in exactly the order and with the same Parcel types that writeToParcel uses.
     * Moving, adding or removing one read shifts every later value onto the wrong field, so both
     * methods must always be changed together.
     */
    private PassDetails(@NonNull Parcel in) {
        companyLogoUrl = in.readString();
        companyName = in.readString();
        passNumber = in.readString();
        passName = in.readString();
        passStatus = in.readString();
        employeeAmount = in.readDouble();
        companyAmount = in.readDouble();
        monthlyCost = in.readDouble();
        estimatedCost = in.readDouble();
        pickupPointName = in.readString();
        dropPointName = in.readString();
        validityStartDate = in.readString();
        validityEndDate = in.readString();
        routeGroupId = in.readString();
        pickupPointId = in.readString();
        pickupPointCode = in.readString();
        pickupPointLandmark = in.readString();
        dropPointId = in.readString();
        dropPointCode = in.readString();
        dropPointLandmark = in.readString();
        // Stored as an int (1 for true) by writeToParcel, so it must be read back as an int here,
        // not as a byte.
        isPaidForPass = in.readInt() == 1;
        returnGroupId = in.readString();
        checkInTime = in.readString();
        checkOutTime = in.readString();
        pickupTime = in.readString();
        returnPickupTime = in.readString();
        travelTime = in.readInt();
        // A fresh list is created first because readList fills an existing list rather than
        // returning one.
        in.readList(homeLatLong = new ArrayList<>(), Double.class.getClassLoader());
        homeLocation = in.readString();
        in.readList(workLatLong = new ArrayList<>(), Double.class.getClassLoader());
        workLocation = in.readString();
        consumedAmount = in.readDouble();
        offeringPriceRuleId = in.readString();
        offeringType = in.readString();
        offeringPriceRuleRides = in.readInt();
        ridesLeft = in.readInt();
        statusMessage = in.readString();
        // Unlike isPaidForPass, this flag travels as a byte, so the read type must match the write
        // in writeToParcel.
        automatedBooking = in.readByte() != 0;
        // Each value pack is rebuilt through its own CREATOR, which relies on it having been
        // written with writeTypedList.
        in.readTypedList(valuePackList = new ArrayList<>(), OfferingDetail.ValuePack.CREATOR);
        in.readStringList(tnc = new ArrayList<>());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(companyLogoUrl);
        dest.writeString(companyName);
        dest.writeString(passNumber);
        dest.writeString(passName);
        dest.writeString(passStatus);
        dest.writeDouble(employeeAmount);
        dest.writeDouble(companyAmount);
        dest.writeDouble(monthlyCost);
        dest.writeDouble(estimatedCost);
        dest.writeString(pickupPointName);
        dest.writeString(dropPointName);
        dest.writeString(validityStartDate);
        dest.writeString(validityEndDate);
        dest.writeString(routeGroupId);
        dest.writeString(pickupPointId);
        dest.writeString(pickupPointCode);
        dest.writeString(pickupPointLandmark);
        dest.writeString(dropPointId);
        dest.writeString(dropPointCode);
        dest.writeString(dropPointLandmark);
        dest.writeInt(isPaidForPass ? 1 : 0);
        dest.writeString(returnGroupId);
        dest.writeString(checkInTime);
        dest.writeString(checkOutTime);
        dest.writeString(pickupTime);
        dest.writeString(returnPickupTime);
        dest.writeInt(travelTime);
        dest.writeList(homeLatLong);
        dest.writeString(homeLocation);
        dest.writeList(workLatLong);
        dest.writeString(workLocation);
        dest.writeDouble(consumedAmount);
        dest.writeString(offeringPriceRuleId);
        dest.writeString(offeringType);
        dest.writeInt(offeringPriceRuleRides);
        dest.writeInt(ridesLeft);
        dest.writeString(statusMessage);
        dest.writeByte((byte) (automatedBooking ? 1 : 0));
        dest.writeTypedList(valuePackList);
        dest.writeStringList(tnc);
    }

    /**
     * Android uses this to rebuild a PassDetails from a Parcel; newArray only allocates an array
     * of the requested size with every slot null.
     */
    public static final Creator<PassDetails> CREATOR = new Creator<PassDetails>() {
        public PassDetails createFromParcel(Parcel in) {
            return new PassDetails(in);
        }

        public PassDetails[] newArray(int size) {
            return new PassDetails[size];
        }
    };

    public String getCompanyLogoUrl() {
        return companyLogoUrl;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getPassName() {
        return passName;
    }

    public int getOfferingPriceRuleRides() {
        return offeringPriceRuleRides;
    }

    public int getRidesLeft() {
        return ridesLeft;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public List<OfferingDetail.ValuePack> getValuePackList() {
        return valuePackList;
    }

    public List<String> getValuePackIds() {
        // A new list is built on each call, keeping the value pack order and any duplicate ids. A
        // null valuePackList yields an empty list instead of null.
        ArrayList<String> valuePackIds = new ArrayList<>();
        if (valuePackList != null) {
            for (OfferingDetail.ValuePack valuePack : valuePackList) {
                valuePackIds.add(valuePack.getValuePackId());
            }
        }
        return valuePackIds;
    }

    public List<String> getTnc() {
        return tnc;
    }
}
