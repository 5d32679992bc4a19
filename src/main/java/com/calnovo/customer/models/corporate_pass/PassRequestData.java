/*
 * Bundles a SelectStopsData, a PassRequest, an optional price, optional terms and an edit flag
 * into one immutable value that can be handed between Android components as a Parcelable.
 * Instances come either from the public constructor or from CREATOR reading a Parcel. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. equals and hashCode
 * cover all five fields, so two instances rebuilt from the same data compare equal.
 */
package com.calnovo.customer.models.corporate_pass;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calnovo.customer.models.PassPrice;
import com.calnovo.customer.models.PassTerms;

public class PassRequestData implements Parcelable {

    @NonNull
    private final SelectStopsData selectStopsData;
    @NonNull
    private final PassRequest passRequest;
    @Nullable
    private final PassPrice passPrice;
    @Nullable
    private final PassTerms passTerms;
    private final boolean editDetails;


    public PassRequestData(@NonNull SelectStopsData data,
                           @NonNull PassRequest passRequest,
                           @Nullable PassPrice passPrice,
                           @Nullable PassTerms terms,
                           boolean editDetails) {
        this.selectStopsData = data;
        this.passRequest = passRequest;
        this.passPrice = passPrice;
        this.passTerms = terms;
        this.editDetails = editDetails;
    }

    @NonNull
    public SelectStopsData getSelectStopsData() {
        return selectStopsData;
    }

    @NonNull
    public PassRequest getPassRequest() {
        return passRequest;
    }

    @Nullable
    public PassPrice getPassPrice() {
        return passPrice;
    }

    @Nullable
    public PassTerms getPassTerms() {
        return passTerms;
    }

    public boolean isEditDetails() {
        return editDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PassRequestData that = (PassRequestData) o;

        if (editDetails != that.editDetails) return false;
        if (!selectStopsData.equals(that.selectStopsData)) return false;
        if (!passRequest.equals(that.passRequest)) return false;
        // Price and terms may be null: two nulls count as equal, while a null against a non-null
        // value does not.
        if (passPrice != null ? !passPrice.equals(that.passPrice) : that.passPrice != null)
            return false;
        return passTerms != null ? passTerms.equals(that.passTerms) : that.passTerms == null;

    }

    @Override
    public int hashCode() {
        int result = selectStopsData.hashCode();
        result = 31 * result + passRequest.hashCode();
        // A null price or null terms adds 0 here, which matches equals treating two nulls as
        // equal.
        result = 31 * result + (passPrice != null ? passPrice.hashCode() : 0);
        result = 31 * result + (passTerms != null ? passTerms.hashCode() : 0);
        // This term is added last without being multiplied again. With everything else identical,
        // editDetails true therefore gives a hash exactly 1 higher than false.
        result = 31 * result + (editDetails ? 1 : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in the Parcel constructor. Reordering a line, or
        // adding a field on only one side, shifts every later read.
        dest.writeParcelable(this.selectStopsData, flags);
        dest.writeParcelable(this.passRequest, flags);
        dest.writeParcelable(this.passPrice, flags);
        dest.writeParcelable(this.passTerms, flags);
        // Stored as 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(this.editDetails ? 1 : 0);
    }

    /**
     * This constructor is private, so CREATOR is the only way to rebuild an instance from a
     * Parcel. Each field is read with its own class's loader.
     */
    private PassRequestData(@NonNull Parcel parcel) {
        // Any failure while reading is logged with its stack trace and then rethrown unchanged, so
        // createFromParcel's caller still receives the original error.
        try {
            this.selectStopsData = parcel.readParcelable(SelectStopsData.class.getClassLoader());
            this.passRequest = parcel.readParcelable(PassRequest.class.getClassLoader());
            this.passPrice = parcel.readParcelable(PassPrice.class.getClassLoader());
            this.passTerms = parcel.readParcelable(PassTerms.class.getClassLoader());
            this.editDetails = parcel.readInt() == 1;
        }catch (Throwable th){
            Log.e("s",th.getMessage(),th);
            throw th;
        }
    }

    public static final Parcelable.Creator<PassRequestData> CREATOR = new Parcelable.Creator<PassRequestData>() {
        @Override
        public PassRequestData createFromParcel(Parcel source) {
            return new PassRequestData(source);
        }

        @Override
        public PassRequestData[] newArray(int size) {
            return new PassRequestData[size];
        }
    };
}
