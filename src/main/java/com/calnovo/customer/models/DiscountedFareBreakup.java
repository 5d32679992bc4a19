/*
 * Holds a booking's fare breakdown as parsed by Gson, including discount, tax, shuffle charge and
 * payment-choice flags, and passes it between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor must handle fields in the same order and with the same types, because
 * a Parcel is read back by position. Previous-order data is reduced to one total when parceled,
 * and the nullable Boolean flags become plain true or false.
 */
package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DiscountedFareBreakup implements Serializable, Parcelable {

    @SerializedName("base_fare")
    private double baseFare;
    @SerializedName("discount_amount")
    private double discountAmount;
    @SerializedName("discount_percent")
    private double discountPercent;
    @SerializedName("discount_label")
    private String discountLabel;
    @SerializedName("discount_type")
    private String discountType;

    @SerializedName("sub_total")
    private double subTotal;
    @SerializedName("tax_amount")
    private double taxAmount;
    @SerializedName("tax_percentage")
    private double taxPercentage;
    @SerializedName("total")
    private double total;
    @SerializedName("final_payable")
    private double finalPayable;

    @SerializedName("shuffle_charge")
    private double shuffleFees;

    /**
     * Has no SerializedName; it is filled by the Parcel constructor and read by
     * getPreviousOrderTotal only when previousOrder is null.
     */
    double previousOrderTotal;

    @SerializedName("previous_order")
    PreviousOrder previousOrder;
    @SerializedName("change_payment_mode")
    Boolean changePaymentMode;
    @SerializedName("auto_select_vp")
    Boolean autoSelectVP;
    @SerializedName("tax_percentage_breakup")
    TaxPercentBreakUp taxPercentBreakUp;
    @SerializedName("user_select_no_vp")
    SelectNoVP selectNoVP;
    @SerializedName("user_select_vp")
    SelectVP selectVP;

    /**
     * Reads in exactly the order writeToParcel writes. Adding or moving a field on one side
     * without the other shifts every later value.
     */
    protected DiscountedFareBreakup(Parcel in) {
        baseFare = in.readDouble();
        discountAmount = in.readDouble();
        discountPercent = in.readDouble();
        discountLabel = in.readString();
        discountType = in.readString();
        subTotal = in.readDouble();
        taxAmount = in.readDouble();
        taxPercentage = in.readDouble();
        total = in.readDouble();
        finalPayable = in.readDouble();
        shuffleFees = in.readDouble();
        previousOrderTotal = in.readDouble();
        // Flags travel as doubles, 1 for true and 0 for false, and any other value reads as false.
        // A null flag is written as 0, so it comes back false rather than null.
        if (in.readDouble() == 1d) changePaymentMode = true;
        else changePaymentMode = false;

        if (in.readDouble() == 1d) autoSelectVP = true;
        else autoSelectVP = false;
        // Each nested object is read with its own class's loader; one written as null comes back
        // null.
        taxPercentBreakUp = in.readParcelable(TaxPercentBreakUp.class.getClassLoader());
        selectNoVP = in.readParcelable(SelectNoVP.class.getClassLoader());
        // previousOrder is not read, so it stays null after unparceling and getPreviousOrderTotal
        // falls back to the stored total.
        selectVP = in.readParcelable(SelectVP.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(baseFare);
        dest.writeDouble(discountAmount);
        dest.writeDouble(discountPercent);
        dest.writeString(discountLabel);
        dest.writeString(discountType);
        dest.writeDouble(subTotal);
        dest.writeDouble(taxAmount);
        dest.writeDouble(taxPercentage);
        dest.writeDouble(total);
        dest.writeDouble(finalPayable);
        dest.writeDouble(shuffleFees);
        // Writes the resolved total rather than previousOrder itself, so the receiving side keeps
        // only the number.
        dest.writeDouble(getPreviousOrderTotal());
        // getChangePaymentMode and getAutoSelectVP never return null, so unboxing them here cannot
        // throw.
        dest.writeDouble(getChangePaymentMode() ? 1d : 0d);
        dest.writeDouble(getAutoSelectVP() ? 1d : 0d);
        dest.writeParcelable(taxPercentBreakUp, flags);
        dest.writeParcelable(selectNoVP, flags);
        dest.writeParcelable(selectVP, flags);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android finds this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static final Creator<DiscountedFareBreakup> CREATOR = new Creator<DiscountedFareBreakup>() {
        @Override
        public DiscountedFareBreakup createFromParcel(Parcel in) {
            return new DiscountedFareBreakup(in);
        }

        @Override
        public DiscountedFareBreakup[] newArray(int size) {
            return new DiscountedFareBreakup[size];
        }
    };

    public double getBaseFare() {
        return baseFare;
    }

    public TaxPercentBreakUp getTaxPercentBreakUp() {
        return taxPercentBreakUp;
    }

    public SelectNoVP getSelectNoVP() {
        return selectNoVP;
    }

    public SelectVP getSelectVP() {
        return selectVP;
    }

    public Boolean getChangePaymentMode() {
        // Never returns null: only an explicit true gives true, while null and false both give
        // false. getAutoSelectVP follows the same rule.
        return Boolean.TRUE.equals(changePaymentMode);
    }

    public Boolean getAutoSelectVP() {
        return Boolean.TRUE.equals(autoSelectVP);
    }

    public void setBaseFare(double baseFare) {
        this.baseFare = baseFare;
    }

    public double getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(double discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getDiscountLabel() {
        return discountLabel;
    }

    public void setDiscountLabel(String discountLabel) {
        this.discountLabel = discountLabel;
    }

    public String getDiscountType() {
        // Returns "" instead of null when the type is missing, so callers can compare it without a
        // null check.
        if (discountType == null) return "";
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(double subTotal) {
        this.subTotal = subTotal;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public double getTaxPercentage() {
        return taxPercentage;
    }

    public void setTaxPercentage(double taxPercentage) {
        this.taxPercentage = taxPercentage;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(double discountPercent) {
        this.discountPercent = discountPercent;
    }

    public double getFinalPayable() {
        return finalPayable;
    }

    public void setFinalPayable(double finalPayable) {
        this.finalPayable = finalPayable;
    }

    public double getShuffleFees() {
        return shuffleFees;
    }

    public void setShuffleFees(double shuffleFees) {
        this.shuffleFees = shuffleFees;
    }

    public double getPreviousOrderTotal() {
        // A parsed previous_order object takes precedence. When it is present, its getTotal result
        // is returned even if previousOrderTotal holds a different number. After unparceling,
        // previousOrder is null and the parceled value is returned.
        if (previousOrder != null) {
            return previousOrder.getTotal();
        } else {
            return previousOrderTotal;
        }
    }
}
