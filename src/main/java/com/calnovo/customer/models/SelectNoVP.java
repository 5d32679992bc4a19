/*
 * Holds four amounts (real money, credits, insufficient, tax), a note and a nested tax breakup,
 * filled from JSON by their Gson keys. It moves between Android components as a Parcelable through
 * CREATOR and writeToParcel.
 */
package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SelectNoVP implements Parcelable {
    @SerializedName("real_money")
    private double realMoneny;
    @SerializedName ("credits")
    private double credits;
    @SerializedName ("note")
    private String note;
    @SerializedName ("insufficient")
    private double insufficient;
    @SerializedName("tax_amount")
    private double taxAmount;
    @SerializedName("tax_breakup")
    TaxPercentBreakUp taxBreakup;

    /**
     * Reads the doubles and the note in exactly the order writeToParcel writes them, then
     * taxBreakup; changing one order without the other shifts every later value.
     */
    protected SelectNoVP(Parcel in) {
        realMoneny = in.readDouble();
        credits = in.readDouble();
        note = in.readString();
        insufficient = in.readDouble();
        taxAmount = in.readDouble();
        taxBreakup = in.readParcelable(TaxPercentBreakUp.class.getClassLoader());
    }

    public static final Creator<SelectNoVP> CREATOR = new Creator<SelectNoVP>() {
        @Override
        public SelectNoVP createFromParcel(Parcel in) {
            return new SelectNoVP(in);
        }

        @Override
        public SelectNoVP[] newArray(int size) {
            return new SelectNoVP[size];
        }
    };

    public double getCredits() {
        return credits;
    }

    public double getRealMoneny() {
        return realMoneny;
    }

    public String getNote() {
        return note;
    }

    public double getInsufficient() {
        return insufficient;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public TaxPercentBreakUp getTaxBreakup() {
        return taxBreakup;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(realMoneny);
        dest.writeDouble(credits);
        dest.writeString(note);
        dest.writeDouble(insufficient);
        dest.writeDouble(taxAmount);
        // taxBreakup is written as a nested Parcelable, so TaxPercentBreakUp must implement
        // Parcelable; it is read back with its own class loader.
        dest.writeParcelable(taxBreakup, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
