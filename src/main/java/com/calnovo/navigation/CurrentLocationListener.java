package com.calnovo.navigation;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Receives device location fixes from a LocationProvider.
 */
public interface CurrentLocationListener
{
    public void onNewCurrentLatLng(LatLng latLng);

    public void onNewCurrentLocation(Location location);

    public void getLastLocation(LatLng latLng);
}
