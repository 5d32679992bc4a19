/*
 * Carries a driver's name, vehicle registration, owner, permit data, city and seat count through
 * Android Parcels, with the Parcel constructor and writeToParcel sharing one field order.
 * ContractDetails reads name, vehichle_number and total_seats directly through package access,
 * while the getters expose the string fields to other packages.
 */
package com.calnovo.customer.models.contract;

import android.os.Parcel;
import android.os.Parcelable;

public class DriverDetail implements Parcelable {
    public static final Creator<DriverDetail> CREATOR = new Creator<DriverDetail>() {
        @Override
        public DriverDetail createFromParcel(Parcel in) {
            return new DriverDetail(in);
        }

        @Override
        public DriverDetail[] newArray(int size) {
            return new DriverDetail[size];
        }
    };
    String name;
    String vehichle_number;
    String owner;
    String permit_holder_name;
    String permit_no;
    String city;
    /**
     * Seat capacity that ContractDetails uses to cap the listed customers; 0 or less means no cap.
     * It has no getter.
     */
    int total_seats;

    /**
     * Reads the six strings and then the int, in the order writeToParcel writes them.
     */
    protected DriverDetail(Parcel in) {
        name = in.readString();
        vehichle_number = in.readString();
        owner = in.readString();
        permit_holder_name = in.readString();
        permit_no = in.readString();
        city = in.readString();
        total_seats = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(vehichle_number);
        dest.writeString(owner);
        dest.writeString(permit_holder_name);
        dest.writeString(permit_no);
        dest.writeString(city);
        dest.writeInt(total_seats);
    }

    public String getName() {
        return name;
    }

    public String getVehichle_number() {
        return vehichle_number;
    }

    public String getOwner() {
        return owner;
    }

    public String getPermit_holder_name() {
        return permit_holder_name;
    }

    public String getPermit_no() {
        return permit_no;
    }

    public String getCity() {
        return city;
    }
}
