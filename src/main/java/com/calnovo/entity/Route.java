/*
 * Holds a path as an ordered list of map points plus an integer distance and two time estimates,
 * and carries it between components as a Parcelable. Points are added through addPoint and
 * addAllPoints; they can be removed only through the live list that getPointsList returns.
 */
package com.calnovo.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Route implements Parcelable {


    private List<LatLng> pointsList = new ArrayList<>();
    private int distance;

    private long estimatedPickupTime = 0;
    private long estimatedArrivalTime = 0;
    public Route(){

    }

    /**
     * pointsList already holds an empty ArrayList from its initializer when this body runs, so
     * readTypedList has a target to fill. The reads mirror the order of writeToParcel.
     */
    private Route(Parcel parcel) {
        parcel.readTypedList(pointsList, LatLng.CREATOR);
        distance = parcel.readInt();
        estimatedPickupTime = parcel.readLong();
        estimatedArrivalTime = parcel.readLong();
    }

    public static final Creator<Route> CREATOR = new Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel parcel) {
            return new Route(parcel);
        }

        @Override
        public Route[] newArray(int i) {
            return new Route[i];
        }
    };

    public void addPoint(LatLng latLng){
        pointsList.add(latLng);
    }

    /**
     * Appends rather than replaces, so passing the same points twice duplicates them. A null
     * argument throws from ArrayList.addAll.
     */
    public void addAllPoints(List<LatLng> latLng){
        pointsList.addAll(latLng);
    }

    /**
     * Returns the internal list itself, so any change the caller makes alters this route.
     */
    public List<LatLng> getPointsList() {
        return pointsList;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public long getEstimatedPickupTime() {
        return estimatedPickupTime;
    }

    public void setEstimatedPickupTime(long estimatedPickupTime) {
        this.estimatedPickupTime = estimatedPickupTime;
    }

    public long getEstimatedArrivalTime() {
        return estimatedArrivalTime;
    }

    public void setEstimatedArrivalTime(long estimatedArrivalTime) {
        this.estimatedArrivalTime = estimatedArrivalTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeTypedList(pointsList);
        parcel.writeInt(distance);
        parcel.writeLong(estimatedPickupTime);
        parcel.writeLong(estimatedArrivalTime);
    }
}
