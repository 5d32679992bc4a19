/*
 * Carries a fare's base amount and its tax, read from JSON and passed between Android components
 * as a Parcelable. The Parcel constructor reads back exactly what writeToParcel writes.
 */
package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FareBreakup implements Serializable, Parcelable {

    @SerializedName("base_fare")
    private double baseFare;

    @SerializedName("tax_amount")
    private double taxes;

    /**
     * Must read the two doubles in the same order writeToParcel writes them, base fare first, or
     * the two values would come back swapped.
     */
    protected FareBreakup(Parcel in) {
        baseFare = in.readDouble();
        taxes = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(baseFare);
        dest.writeDouble(taxes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild instances from a Parcel; newArray supplies
     * typed arrays of the requested size.
     */
    public static final Creator<FareBreakup> CREATOR = new Creator<FareBreakup>() {
        @Override
        public FareBreakup createFromParcel(Parcel in) {
            return new FareBreakup(in);
        }

        @Override
        public FareBreakup[] newArray(int size) {
            return new FareBreakup[size];
        }
    };

    public double getBaseFare() {
        return baseFare;
    }

    public void setBaseFare(double baseFare) {
        this.baseFare = baseFare;
    }

    public double getTaxes() {
        return taxes;
    }

    public void setTaxes(double taxes) {
        this.taxes = taxes;
    }
}
