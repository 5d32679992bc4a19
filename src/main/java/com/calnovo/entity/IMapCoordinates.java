/*
 * Contract for a point with a readable and writable latitude, longitude and address, convertible
 * to a Maps LatLng.
 */
package com.calnovo.entity;

import com.google.android.gms.maps.model.LatLng;

public interface IMapCoordinates {
    double getLatitude();
    double getLongitude();
    String getAddress();
    void setLatitude(double latitude);
    void setLongitude(double longitude);
    void setAddress(String address);
    LatLng getLatLng();
}
