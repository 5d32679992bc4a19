package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.calnovo.entity.Stop;

/**
 * An office of the customer's company (GET /companies/{id}/offices): its name and the stop that
 * serves it. selected is local state of the office picker and is not part of equality.
 */
public class Office implements Parcelable {

    @SerializedName("name")
    private String name;

    @SerializedName("stop_point")
    private Stop stopPoint;

    private boolean selected;

    /**
     * Reads in writeToParcel order; selected travels as an int, 1 meaning true.
     */
    private Office(@NonNull Parcel parcel) {
        name = parcel.readString();
        stopPoint = parcel.readParcelable(Stop.class.getClassLoader());
        selected = parcel.readInt() == 1;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public Stop getStopPoint() {
        return stopPoint;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Office office = (Office) o;

        if (name != null ? !name.equals(office.name) : office.name != null) return false;
        return stopPoint != null ? stopPoint.equals(office.stopPoint) : office.stopPoint == null;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (stopPoint != null ? stopPoint.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeParcelable(stopPoint, flags);
        dest.writeInt(selected ? 1 : 0);
    }

    public static final Creator<Office> CREATOR = new Creator<Office>() {
        @Override
        public Office createFromParcel(Parcel source) {
            return new Office(source);
        }

        @Override
        public Office[] newArray(int size) {
            return new Office[size];
        }
    };
}
