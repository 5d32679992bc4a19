/*
 * Describes a payment choice by name, display text and an int drawable. It is built through
 * chained setters and passed between Android components as a Parcelable, and its identity rests on
 * name alone.
 */
package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentOption implements Parcelable {

    private String name;
    private String displayText;
    private int drawable;

    public PaymentOption(){
    }
    /**
     * Reads name, displayText and drawable in the same order writeToParcel writes them.
     */
    public PaymentOption(Parcel source){
        name = source.readString();
        displayText = source.readString();
        drawable = source.readInt();
    }

    /**
     * Uses instanceof, so a subclass instance can compare equal. Only name is compared;
     * displayText and drawable are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof PaymentOption)) return false;
        PaymentOption po = (PaymentOption) o;
        if(!name.equals(po.name)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes name alone, to stay consistent with equals; a null name hashes to 0.
        return name == null ? 0 : name.hashCode();
    }

    public String getName(){
        return name;
    }
    /**
     * Each setter returns this, so an option can be built in one chain, such as new
     * PaymentOption().setName(n).setDisplayText(t).setDrawable(d).
     */
    public PaymentOption setName(String name) {
        this.name = name;
        return this;
    }
    
    public String getDisplayText() {
        return displayText;
    }
    public PaymentOption setDisplayText(String displayText) {
        this.displayText = displayText;
        return this;
    }
    
    public int getDrawable() {
        return drawable;
    }
    public PaymentOption setDrawable(int drawable) {
        this.drawable = drawable;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(displayText);
        dest.writeInt(drawable);
    }

    public static final Parcelable.Creator<PaymentOption> CREATOR = new Parcelable.Creator<PaymentOption>() {
        @Override
        public PaymentOption createFromParcel(Parcel source) {
            return new PaymentOption(source);
        }

        @Override
        public PaymentOption[] newArray(int size) {
            return new PaymentOption[size];
        }
    };
}
