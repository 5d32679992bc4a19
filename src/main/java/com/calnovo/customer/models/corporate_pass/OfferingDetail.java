/*
 * Models a catalogue payload whose JSON keys map to fields through Gson's @SerializedName: four
 * lists of offerings, value packs, and outbound and return pickup timings. The nested Offering and
 * ValuePack describe single entries. Both are Parcelable, so a chosen entry can travel inside a
 * PassRequest; each writes its fields in a fixed order that its private Parcel constructor reads
 * back in the same order. Both also carry a local isSelected flag that stays out of equality,
 * hashing and the parcel, so marking an entry chosen never changes its identity.
 */
package com.calnovo.customer.models.corporate_pass;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Nothing in this class assigns the four lists, so each getter returns whatever deserialization
 * left there, which is null when the payload lacks that key.
 */
public class OfferingDetail {

    @SerializedName("offerings")
    private List<Offering> offerings;

    @SerializedName("value_packs")
    private List<ValuePack> valuePacks;

    @SerializedName("pickup_timings")
    private List<CorporatePassTime> pickupTimings;

    @SerializedName("return_pickup_timings")
    private List<CorporatePassTime> returnPickupTimings;

    @NonNull
    public List<Offering> getOfferings() {
        return offerings;
    }

    @NonNull
    public List<ValuePack> getValuePacks() {
        return valuePacks;

    }

    public List<CorporatePassTime> getPickupTimings() {
        return pickupTimings;
    }

    public List<CorporatePassTime> getReturnPickupTimings() {
        return returnPickupTimings;
    }

    /**
     * List.equals compares element by element in order, so the same offerings in a different order
     * make two details unequal. Every list on this side is dereferenced directly and must be
     * non-null, or a NullPointerException is thrown.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OfferingDetail that = (OfferingDetail) o;

        if (!offerings.equals(that.offerings)) return false;
        if (!pickupTimings.equals(that.pickupTimings)) return false;
        if (!returnPickupTimings.equals(that.returnPickupTimings)) return false;
        return valuePacks.equals(that.valuePacks);

    }

    /**
     * Uses the same four fields as equals, so equal details always hash alike even though the
     * terms are chained in a different order. A null list throws here as in equals.
     */
    @Override
    public int hashCode() {
        int result = offerings.hashCode();
        result = 31 * result + valuePacks.hashCode();
        result = 31 * result + pickupTimings.hashCode();
        result = 31 * result + returnPickupTimings.hashCode();
        return result;
    }

    /**
     * One selectable plan with stop identifiers, a cost breakdown, a ride count and optional start
     * and end dates; the whole entry can be parceled as a unit.
     */
    public static class Offering implements Parcelable {

        @SerializedName("route_group_id")
        private String routeGroupId;

        @SerializedName("pickup_stop_id")
        private String pickupStopId;

        @SerializedName("drop_stop_id")
        private String dropStopId;

        @SerializedName("monthly_cost")
        private double monthlyCost;
        @SerializedName("estimated_cost")
        private double estimatedCost;

        @SerializedName("company_contribution_amount")
        private double companyContributionAmount;
        @SerializedName("employee_deductible_amount")
        private double employeeDeductibleAmount;
        @SerializedName("cost_per_ride")
        private double costPerRide;

        @SerializedName("offering_price_rule_id")
        private String offeringPriceRuleId;

        @SerializedName("offering_name")
        private String offeringName;

        @SerializedName("description")
        private String description;

        @SerializedName("offering_rides")
        private int offeringRides;

        @SerializedName("offering_type")
        private String offeringType;

        @SerializedName("automated_booking")
        private boolean automatedBooking;

        @SerializedName("start_date")
        private String startDate;

        @SerializedName("end_date")
        private String endDate;

        private boolean isSelected;


        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        @NonNull
        public String getRouteGroupId() {
            return routeGroupId;
        }

        @NonNull
        public String getPickupStopId() {
            return pickupStopId;
        }

        @NonNull
        public String getDropStopId() {
            return dropStopId;
        }

        public double getMonthlyCost() {
            return monthlyCost;
        }

        public double getEstimatedCost() {
            return estimatedCost;
        }

        public double getCompanyContributionAmount() {
            return companyContributionAmount;
        }

        public double getEmployeeDeductibleAmount() {
            return employeeDeductibleAmount;
        }

        public double getCostPerRide() {
            return costPerRide;
        }

        @NonNull
        public String getOfferingPriceRuleId() {
            return offeringPriceRuleId;
        }

        @NonNull
        public String getOfferingName() {
            return offeringName;
        }

        @NonNull
        public String getDescription() {
            return description;
        }

        public int getOfferingRides() {
            return offeringRides;
        }

        @NonNull
        public String getOfferingType() {
            return offeringType;
        }

        public boolean isAutomatedBooking() {
            return automatedBooking;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        /**
         * The costs are compared with Double.compare, which treats NaN as equal to NaN and 0.0 as
         * different from -0.0, matching the doubleToLongBits values used in hashCode. Seven String
         * fields are dereferenced directly and must be non-null; only startDate and endDate are
         * compared null-safely. isSelected takes no part.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Offering offering = (Offering) o;

            if (Double.compare(offering.monthlyCost, monthlyCost) != 0)
                return false;
            if (Double.compare(offering.estimatedCost, estimatedCost) != 0)
                return false;
            if (Double.compare(offering.companyContributionAmount, companyContributionAmount) != 0)
                return false;
            if (Double.compare(offering.employeeDeductibleAmount, employeeDeductibleAmount) != 0)
                return false;
            if (Double.compare(offering.costPerRide, costPerRide) != 0)
                return false;
            if (offeringRides != offering.offeringRides) return false;
            if (!routeGroupId.equals(offering.routeGroupId)) return false;
            if (!pickupStopId.equals(offering.pickupStopId)) return false;
            if (!dropStopId.equals(offering.dropStopId)) return false;
            if (!offeringPriceRuleId.equals(offering.offeringPriceRuleId))
                return false;
            if (!offeringName.equals(offering.offeringName)) return false;
            if (!description.equals(offering.description)) return false;
            if (automatedBooking != offering.automatedBooking) return false;
            if (startDate != null ? !startDate.equals(offering.startDate) : offering.startDate != null)
                return false;
            if (endDate != null ? !endDate.equals(offering.endDate) : offering.endDate != null)
                return false;
            return offeringType.equals(offering.offeringType);

        }

        /**
         * Each double is folded with doubleToLongBits and a high-half XOR. For example, 1.0 has
         * bits 0x3FF0000000000000, so temp ^ (temp >>> 32) has low word 0x3FF00000, and the int
         * cast keeps 1072693248. Null dates contribute 0, mirroring their null-safe handling in
         * equals.
         */
        @Override
        public int hashCode() {
            int result;
            long temp;
            result = routeGroupId.hashCode();
            result = 31 * result + pickupStopId.hashCode();
            result = 31 * result + dropStopId.hashCode();
            temp = Double.doubleToLongBits(monthlyCost);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(estimatedCost);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(companyContributionAmount);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(employeeDeductibleAmount);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(costPerRide);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            result = 31 * result + offeringPriceRuleId.hashCode();
            result = 31 * result + offeringName.hashCode();
            result = 31 * result + description.hashCode();
            result = 31 * result + offeringRides;
            result = 31 * result + offeringType.hashCode();
            // Hashes the text "true" or "false", giving each state a fixed, distinct contribution.
            result = 31 * result + String.valueOf(automatedBooking).hashCode();
            result = 31 * result + (startDate != null ? startDate.hashCode() : 0);
            result = 31 * result + (endDate != null ? endDate.hashCode() : 0);
            return result;
        }

        /**
         * Leaves every field at its Java default (null, 0 or false) until filled reflectively or
         * read from a parcel.
         */
        public Offering() {

        }

        /**
         * Reads in exactly the order writeToParcel writes. A new field must be added at the same
         * position on both sides, or every later value lands in the wrong field.
         */
        private Offering(@NonNull Parcel in) {
            this.routeGroupId = in.readString();
            this.pickupStopId = in.readString();
            this.dropStopId = in.readString();
            this.monthlyCost = in.readDouble();
            this.estimatedCost = in.readDouble();
            this.companyContributionAmount = in.readDouble();
            this.employeeDeductibleAmount = in.readDouble();
            this.costPerRide = in.readDouble();
            this.offeringPriceRuleId = in.readString();
            this.offeringName = in.readString();
            this.description = in.readString();
            this.offeringRides = in.readInt();
            this.offeringType = in.readString();
            // The flag travels as text. parseBoolean yields true only for "true" in any letter
            // case, so null or any other string becomes false.
            this.automatedBooking = Boolean.parseBoolean(in.readString());
            this.startDate = in.readString();
            this.endDate = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.routeGroupId);
            dest.writeString(this.pickupStopId);
            dest.writeString(this.dropStopId);
            dest.writeDouble(this.monthlyCost);
            dest.writeDouble(this.estimatedCost);
            dest.writeDouble(this.companyContributionAmount);
            dest.writeDouble(this.employeeDeductibleAmount);
            dest.writeDouble(this.costPerRide);
            dest.writeString(this.offeringPriceRuleId);
            dest.writeString(this.offeringName);
            dest.writeString(this.description);
            dest.writeInt(this.offeringRides);
            dest.writeString(this.offeringType);
            // Written as "true" or "false" text to pair with the parseBoolean read in the Parcel
            // constructor.
            dest.writeString(String.valueOf(this.automatedBooking));
            dest.writeString(this.startDate);
            dest.writeString(this.endDate);
        }

        /**
         * Android finds this static field by name to rebuild instances from a parcel; newArray
         * supplies typed arrays of the requested size.
         */
        public static final Creator<Offering> CREATOR = new Creator<Offering>() {
            @Override
            public Offering createFromParcel(Parcel source) {
                return new Offering(source);
            }

            @Override
            public Offering[] newArray(int size) {
                return new Offering[size];
            }
        };
    }

    /**
     * A priced add-on identified by valuePackId; PassRequest keeps a list of these as the chosen
     * packs.
     */
    public static class ValuePack implements Parcelable {

        @SerializedName("value_pack_id")
        private String valuePackId;

        @SerializedName("value_pack_name")
        private String name;

        @SerializedName("description")
        private String description;

        @SerializedName("currency_code")
        private String currencyCode;

        @SerializedName("price")
        private double price;

        @SerializedName("automated_booking")
        private boolean automatedBooking;

        /**
         * Local selection flag that stays out of equality, hashing and the parcel, so it resets to
         * false after unparceling.
         */
        private boolean isSelected;

        public ValuePack() {

        }


        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        @NonNull
        public String getValuePackId() {
            return valuePackId;
        }

        @NonNull
        public String getName() {
            return name;
        }

        @NonNull
        public String getDescription() {
            return description;
        }

        @NonNull
        public String getCurrencyCode() {
            return currencyCode;
        }

        public double getPrice() {
            return price;
        }

        public boolean isAutomatedBooking() {
            return automatedBooking;
        }

        /**
         * The flag check works because !automatedBooking == other is true exactly when the two
         * flags differ, which returns false on a mismatch. The four String fields must be non-null
         * here, and price is compared with Double.compare.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ValuePack valuePack = (ValuePack) o;

            if (Double.compare(valuePack.price, price) != 0)
                return false;
            if (!valuePackId.equals(valuePack.valuePackId)) return false;
            if (!name.equals(valuePack.name)) return false;
            if (!description.equals(valuePack.description)) return false;
            if (!automatedBooking == valuePack.automatedBooking) return false;
            return currencyCode.equals(valuePack.currencyCode);

        }

        /**
         * Leaves out automatedBooking. This remains consistent with equals, since equal packs
         * still hash alike; packs differing only in that flag simply collide.
         */
        @Override
        public int hashCode() {
            int result;
            long temp;
            result = valuePackId.hashCode();
            result = 31 * result + name.hashCode();
            result = 31 * result + description.hashCode();
            result = 31 * result + currencyCode.hashCode();
            temp = Double.doubleToLongBits(price);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        /**
         * Field order must match writeToParcel. The flag is one byte: any nonzero value reads as
         * true, matching the 1 or 0 written.
         */
        private ValuePack(@NonNull Parcel in) {
            this.valuePackId = in.readString();
            this.name = in.readString();
            this.description = in.readString();
            this.currencyCode = in.readString();
            this.price = in.readDouble();
            this.automatedBooking = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.valuePackId);
            dest.writeString(this.name);
            dest.writeString(this.description);
            dest.writeString(this.currencyCode);
            dest.writeDouble(this.price);
            dest.writeByte((byte) (this.automatedBooking ? 1 : 0));
        }

        /**
         * PassRequest passes this creator to readTypedList, so pack lists are rebuilt without
         * class names in the parcel.
         */
        public static final Creator<ValuePack> CREATOR = new Creator<ValuePack>() {
            @Override
            public ValuePack createFromParcel(Parcel source) {
                return new ValuePack(source);
            }

            @Override
            public ValuePack[] newArray(int size) {
                return new ValuePack[size];
            }
        };
    }


}
