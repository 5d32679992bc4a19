/*
 * Parcelable record of one rider: name, id and pickup point name. It has no getters, so
 * ContractDetails reads the fields through package access for its customer list and route text,
 * and its CREATOR is what ContractDetails passes to readTypedList.
 */
package com.calnovo.customer.models.contract;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomerDetail  implements Parcelable {
    String name;
    String id;
    String pickup_name;

    /**
     * Field order matches writeToParcel, so both must change together.
     */
    protected CustomerDetail(Parcel in) {
        name = in.readString();
        id = in.readString();
        pickup_name = in.readString();
    }

    public static final Creator<CustomerDetail> CREATOR = new Creator<CustomerDetail>() {
        @Override
        public CustomerDetail createFromParcel(Parcel in) {
            return new CustomerDetail(in);
        }

        @Override
        public CustomerDetail[] newArray(int size) {
            return new CustomerDetail[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(id);
        dest.writeString(pickup_name);
    }
}
