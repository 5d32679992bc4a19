package com.calnovo.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point with an optional address. Place and Driver carry one and parcel it as a nested
 * Parcelable.
 */
public class MapCoordinates implements Parcelable, IMapCoordinates {

    private double latitude;
    private double longitude;
    private String address;

    public MapCoordinates() {
    }

    public MapCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    private MapCoordinates(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.address = in.readString();
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.address);
    }

    public static final Parcelable.Creator<MapCoordinates> CREATOR = new Parcelable.Creator<MapCoordinates>() {
        public MapCoordinates createFromParcel(Parcel source) {
            return new MapCoordinates(source);
        }

        public MapCoordinates[] newArray(int size) {
            return new MapCoordinates[size];
        }
    };
}
