package com.calnovo.navigation;

import android.app.PendingIntent;

import com.google.android.gms.maps.model.LatLng;

/**
 * Device location source: single or continuous fixes for callbacks and PendingIntents.
 */
public interface LocationProvider
{
    /**
     * Requested accuracy, mapped to the fused provider's priorities.
     */
    public enum Accuracy
    {
        HIGH_ACCURACY, BALANCED_POWER_ACCURACY, LOW_POWER, NO_POWER
    }

    public void requestSingleLocationUpdate(CurrentLocationListener locationListener);

    public void requestSingleLocationUpdate(CurrentLocationListener locationListener, Accuracy accuracy);

    public void requestSingleLocationUpdate(CurrentLocationListener locationListener, Accuracy accuracy, LocationSourceListener locationSourceListener);

    public void requestSingleLocationUpdate(PendingIntent pendingIntent);

    public void requestSingleLocationUpdate(PendingIntent pendingIntent, Accuracy accuracy);

    public void requestLocationUpdates(CurrentLocationListener locationListener);

    public void requestLocationUpdates(CurrentLocationListener locationListener, Accuracy accuracy);

    public void requestLocationUpdates(PendingIntent pendingIntent);

    public void requestLocationUpdates(PendingIntent pendingIntent, Accuracy accuracy);

    public void stopLocationUpdates(CurrentLocationListener locationListener);

    public void stopLocationUpdates(PendingIntent pendingIntent);

    public void stopLocationUpdates();

    public LatLng getLastLocation();
}
