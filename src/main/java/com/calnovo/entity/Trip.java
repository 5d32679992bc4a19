/*
 * Holds a trip's status and whether the driver may be called, and carries both across Android
 * Parcels. The status stays as the raw server string. getTripStatus maps it to the nested Status
 * enum through a table built once when the enum loads, and setTripStatus writes the enum's string
 * back. The Parcel constructor must read fields in the order writeToParcel writes them.
 */
package com.calnovo.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class Trip implements Parcelable {

    private String status;
    private boolean isDriverCallAllowed;

    public static final String STATUS_DELAYED = "delayed";

    public Trip(String status, boolean isDriverCallAllowed) {
        this.status = status;
        this.isDriverCallAllowed = isDriverCallAllowed;
    }

    public Trip() {
    }

    /**
     * Reads the status first, then one byte where any nonzero value means true.
     */
    private Trip(Parcel in) {
        status = in.readString();
        isDriverCallAllowed = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor, or the status and flag are misread;
        // the flag goes out as 1 or 0.
        dest.writeString(status);
        dest.writeByte((byte) (isDriverCallAllowed ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isDriverCallAllowed() {
        return isDriverCallAllowed;
    }

    public void setDriverCallAllowed(boolean driverCallAllowed) {
        isDriverCallAllowed = driverCallAllowed;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns null when the stored string has no exact, case-sensitive match, for example
     * "Pending" instead of "pending".
     */
    public Status getTripStatus() {
        return Status.findStatusByName(status);
    }

    public void setTripStatus(@NonNull Status status) {
        this.status = status.getStatus();
    }

    public static final Creator<Trip> CREATOR = new Creator<Trip>() {
        @Override
        public Trip createFromParcel(Parcel in) {
            return new Trip(in);
        }

        @Override
        public Trip[] newArray(int size) {
            return new Trip[size];
        }
    };

    public enum Status {
        Pending("pending"), Accepted("accepted"), Started("started"), Finished("finished"), Canceled("canceled"), Elapsed("Not Acepted"), NoService("Not Accepted"), Delayed("delayed");
        private final String status;
        /**
         * Maps each constant's string to the constant, so server text can be turned back into a
         * Status.
         */
        private static final Map<String, Status> values = new HashMap<>();

        static {
            for (Status tst : Status.values()) {
                values.put(tst.getStatus(), tst);
            }
        }

        Status(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }

        public static Status findStatusByName(@NonNull String status) {
            return values.get(status);
        }
    }
}
