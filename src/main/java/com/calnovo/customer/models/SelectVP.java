/*
 * Holds one fare and pack quote that Gson parses from JSON keys such as rides_left and
 * payable_amount, and passes it between Android components as a Parcelable. Code outside the class
 * can only read the fields: there are getters but no setters, and the only constructor rebuilds an
 * object from a Parcel. writeToParcel and the Parcel constructor must visit the fields in the same
 * order, with the nested TaxPercentBreakUp last, so that the CREATOR can restore an identical
 * copy.
 */
package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SelectVP implements Parcelable {

    @SerializedName("name")
    private String name;


    @SerializedName("type")
    private String type;


    @SerializedName("discount")
    private String discount;


    @SerializedName("rides_left")
    private double ridesLeft;


    @SerializedName("validity")
    private String validity;

    @SerializedName("note")
    private String note;

    @SerializedName("credits")
    private double credits;

    @SerializedName("real_money")
    private double realMoneny;

    @SerializedName("insufficient")
    private double insufficient;

    @SerializedName("tax_amount")
    private double taxAmount;

    @SerializedName("total_fare")
    private double totalFare;


    @SerializedName("discounted_fare")
    private double discountedFare;

    @SerializedName("discount_amount")
    private double discountAmount;

    @SerializedName("payable_amount")
    private double payableAmount;



    /**
     * Package-private rather than private, unlike the other fields; it is a Parcelable of its own
     * and is nested as one.
     */
    @SerializedName("tax_breakup")
    TaxPercentBreakUp taxBreakup;

    public String getNote() {
        return note;
    }

    public double getRealMoneny() {
        return realMoneny;
    }

    public double getInsufficient() {
        return insufficient;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public double getCredits() {
        return credits;
    }

    /**
     * Reads in exactly the order writeToParcel writes: three strings, one double, two strings,
     * eight doubles, then the tax breakup. Shifting any single read would put the values into the
     * wrong fields.
     */
    protected SelectVP(Parcel in) {
        name = in.readString();
        type = in.readString();
        discount = in.readString();
        ridesLeft = in.readDouble();
        validity = in.readString();
        note = in.readString();
        credits = in.readDouble();
        realMoneny = in.readDouble();
        insufficient = in.readDouble();
        taxAmount = in.readDouble();
        totalFare = in.readDouble();
        discountedFare = in.readDouble();
        discountAmount = in.readDouble();
        payableAmount = in.readDouble();
        // Uses the TaxPercentBreakUp class loader so the nested object's CREATOR can be found; a
        // null written by writeParcelable is read back as null.
        taxBreakup = in.readParcelable(TaxPercentBreakUp.class.getClassLoader());
    }

    /**
     * Required by the Parcelable contract; the platform looks up this static field by name to
     * rebuild single objects and arrays.
     */
    public static final Creator<SelectVP> CREATOR = new Creator<SelectVP>() {
        @Override
        public SelectVP createFromParcel(Parcel in) {
            return new SelectVP(in);
        }

        @Override
        public SelectVP[] newArray(int size) {
            return new SelectVP[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public double getRidesLeft() {
        return ridesLeft;
    }

    public String getDiscount() {
        return discount;
    }

    public String getValidity() {
        return validity;
    }

    public double getDiscountAmount() {
        return discountAmount;
    }

    public double getPayableAmount() {
        return payableAmount;
    }

    public double getTotalFare() {
        return totalFare;
    }

    public double getDiscountedFare() {
        return discountedFare;
    }

    public TaxPercentBreakUp getTaxBreakup() {
        return taxBreakup;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(discount);
        dest.writeDouble(ridesLeft);
        dest.writeString(validity);
        dest.writeString(note);
        dest.writeDouble(credits);
        dest.writeDouble(realMoneny);
        dest.writeDouble(insufficient);
        dest.writeDouble(taxAmount);
        dest.writeDouble(totalFare);
        dest.writeDouble(discountedFare);
        dest.writeDouble(discountAmount);
        dest.writeDouble(payableAmount);
        dest.writeParcelable(taxBreakup, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
