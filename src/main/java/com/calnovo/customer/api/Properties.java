/*
 * Holds booking settings for an account: a list of default cab type strings, an int for multiple
 * cab bookings and an int ASAP minimum time lag. It can pass between Android components as a
 * Parcelable. CREATOR rebuilds an instance through the private Parcel constructor, which must read
 * values in exactly the order writeToParcel writes them.
 */
package com.calnovo.customer.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Properties implements Parcelable {

    public static final int SINGLE = 0;
    public static final int MULTIPLE = 1;

    /**
     * Android looks up this static field by name when unparcelling, so removing or renaming it
     * makes reading a Properties from a Parcel fail.
     */
    public static final Parcelable.Creator<Properties> CREATOR
            = new Parcelable.Creator<Properties>() {

        public Properties createFromParcel(Parcel in) {
            return new Properties(in);
        }

        public Properties[] newArray(int size) {
            return new Properties[size];
        }
    };

    private ArrayList<String> defaultCabTypes;
    private int mutipleCabBookings;
    private int asapMinTimeLag;

    public ArrayList<String> getDefaultCabTypes() {
        return this.defaultCabTypes;
    }

    public void setDefaultCabTypes(ArrayList<String> defaultCabTypes) {
        this.defaultCabTypes = defaultCabTypes;
    }

    public int allowMutipleCabBookings() {
        return this.mutipleCabBookings;
    }

    public void setAllowMultipleCabBookings(int mutipleCabBookings) {
        this.mutipleCabBookings = mutipleCabBookings;
    }


    /* Constructors and related methods */

    public Properties() {
    }

    /**
     * Reads the string list first and the int second, mirroring writeToParcel; swapping the two
     * reads would misread the stream.
     */
    private Properties(Parcel in) {
        defaultCabTypes = in.createStringArrayList();
        mutipleCabBookings = in.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringList(defaultCabTypes);
        out.writeInt(mutipleCabBookings);
    }


    public int getAsapMinTimeLag() {
        return asapMinTimeLag;
    }

    public void setAsapMinTimeLag(int asapMinTimeLag) {
        this.asapMinTimeLag = asapMinTimeLag;
    }
}
