package com.calnovo.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A pickup stop with the destinations served from it: {id, name, code, destinations[]}.
 */
public class Pickup implements Parcelable, Serializable {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("code")
    private String code;
    @SerializedName("destinations")
    private List<Destination> destinations;

    /**
     * Reads in writeToParcel order. The destinations come back as a new, non-null list.
     */
    private Pickup(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.code = in.readString();
        this.destinations = new ArrayList<>();
        in.readTypedList(this.destinations, Destination.CREATOR);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public List<Destination> getDestinations() {
        return destinations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.code);
        dest.writeTypedList(this.destinations);
    }

    public static final Parcelable.Creator<Pickup> CREATOR = new Parcelable.Creator<Pickup>() {
        public Pickup createFromParcel(Parcel source) {
            return new Pickup(source);
        }

        public Pickup[] newArray(int size) {
            return new Pickup[size];
        }
    };
}
