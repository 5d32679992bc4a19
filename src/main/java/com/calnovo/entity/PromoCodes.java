/*
 * Carries a promo code result (an errors text, three float discounts, a list of cab-type
 * descriptions and a title) and moves it between Android components as a Parcelable. writeToParcel
 * and the private Parcel constructor must handle the six fields in the same order, because a
 * Parcel is read back by position.
 */
package com.calnovo.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PromoCodes implements Parcelable {
    private String errors;
    private float fixedDiscount;
    private float feeDiscount;
    private float percentDiscount;
    private ArrayList<String> cab_types_desc;
    private String title;


    public String getErrors() {
        return errors;
    }

    public void setErrors(String errors) {
        this.errors = errors;
    }

    public float getFixedDiscount() {
        return fixedDiscount;
    }

    public void setFixedDiscount(float fixedDiscount) {
        this.fixedDiscount = fixedDiscount;
    }

    public float getFeeDiscount() {
        return feeDiscount;
    }

    public void setFeeDiscount(float feeDiscount) {
        this.feeDiscount = feeDiscount;
    }

    public void setPercentDiscount(float pDiscount) {
        this.percentDiscount = pDiscount;
    }

    public float getPercentDiscount() {
        return percentDiscount;
    }

    public ArrayList<String> getCab_types_desc() {
        return cab_types_desc;
    }

    public void setCab_types_desc(ArrayList<String> cab_types_desc) {
        this.cab_types_desc = cab_types_desc;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public PromoCodes() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A list written as null
     * comes back null from createStringArrayList.
     */
    private PromoCodes(Parcel parcel) {
        errors = parcel.readString();
        fixedDiscount = parcel.readFloat();
        feeDiscount = parcel.readFloat();
        percentDiscount = parcel.readFloat();
        cab_types_desc = parcel.createStringArrayList();
        title = parcel.readString();

    }

    @Override
    public int describeContents() {
        // Returns zero because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(errors);
        parcel.writeFloat(fixedDiscount);
        parcel.writeFloat(feeDiscount);
        parcel.writeFloat(percentDiscount);
        parcel.writeStringList(cab_types_desc);
        parcel.writeString(title);
    }


    /**
     * Lets Android rebuild instances from a Parcel and allocate typed arrays of them. The
     * framework finds it by the field name CREATOR.
     */
    public static final Creator<PromoCodes> CREATOR = new Creator<PromoCodes>() {
        @Override
        public PromoCodes createFromParcel(Parcel parcel) {
            return new PromoCodes(parcel);
        }

        @Override
        public PromoCodes[] newArray(int i) {
            return new PromoCodes[i];
        }
    };
}
