package com.calnovo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place found by the Google web services (Places, Geocoding) or picked on the map: its id,
 * position, name and address text.
 */
public class Place implements Parcelable {

    private final String id;
    private final LatLng location;
    private final String name;
    private final String address;

    public Place(String id, LatLng location, String name, String address) {
        this.id = id;
        this.location = location;
        this.name = name;
        this.address = address;
    }

    private Place(Parcel in) {
        this.id = in.readString();
        this.location = in.readParcelable(LatLng.class.getClassLoader());
        this.name = in.readString();
        this.address = in.readString();
    }

    public LatLng getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeParcelable(location, flags);
        dest.writeString(name);
        dest.writeString(address);
    }

    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        public Place createFromParcel(Parcel source) {
            return new Place(source);
        }

        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
