/*
 * Carries cgst, sgst and igst figures parsed by Gson and passes them between components as a
 * Parcelable, which is how SelectVP carries its tax_breakup.
 */
package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TaxPercentBreakUp implements Parcelable {

    @SerializedName("cgst")
    private double cgst;

    @SerializedName("sgst")
    private double sgst;

    @SerializedName("igst")
    private double igst;

    /**
     * Reads the three doubles in the same cgst, sgst, igst order that writeToParcel writes them;
     * reordering either side would swap the tax values without any error.
     */
    protected TaxPercentBreakUp(Parcel in) {
        cgst = in.readDouble();
        sgst = in.readDouble();
        igst = in.readDouble();
    }

    public static final Creator<TaxPercentBreakUp> CREATOR = new Creator<TaxPercentBreakUp>() {
        @Override
        public TaxPercentBreakUp createFromParcel(Parcel in) {
            return new TaxPercentBreakUp(in);
        }

        @Override
        public TaxPercentBreakUp[] newArray(int size) {
            return new TaxPercentBreakUp[size];
        }
    };

    public double getCgst() {
        return cgst;
    }

    public double getIgst() {
        return igst;
    }

    public double getSgst() {
        return sgst;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(cgst);
        dest.writeDouble(sgst);
        dest.writeDouble(igst);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
