/*
 * Flattens a MapLocation into a title and a latitude/longitude pair.
 */
package com.calnovo.customer.models;

import com.google.android.gms.maps.model.LatLng;

public class SimpleMapLocation {
    private String mTitle;
    private double mLongitude;
    private double mLatitude;

    public SimpleMapLocation() {
        mTitle = null;
        mLongitude = 0;
        mLatitude = 0;
    }

    /**
     * A null location leaves the defaults in place; a null LatLng keeps the title but leaves both
     * coordinates at 0, so getLatLng then returns (0, 0).
     */
    public SimpleMapLocation(MapLocation location) {
        if (location == null)
            return;
        mTitle = location.getDisplayText();
        LatLng latLng = location.getLatLng(true);
        if (latLng == null)
            return;
        mLatitude = latLng.latitude;
        mLongitude = latLng.longitude;
    }
    public String getTitle()
    {
        return mTitle;
    }

    public LatLng getLatLng()
    {
        // Builds a new LatLng on each call from the stored doubles.
        return new LatLng(mLatitude, mLongitude);
    }

}
