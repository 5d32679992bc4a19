package com.calnovo.navigation;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point of a route to draw, with the colour it is drawn in.
 */
public class GeoPoint {

    private final LatLng latLng;
    @ColorInt
    private int color;

    public GeoPoint(@NonNull LatLng latLng) {
        this.latLng = latLng;
    }

    public GeoPoint(@NonNull LatLng latLng, @ColorInt int color) {
        this.latLng = latLng;
        this.color = color;
    }

    @NonNull
    public LatLng getLatLng() {
        return latLng;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
