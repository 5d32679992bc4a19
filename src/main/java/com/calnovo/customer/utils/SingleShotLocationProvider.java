package com.calnovo.customer.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

/**
 * Asks the platform LocationManager for one fix, from the network provider when it is on and
 * from GPS otherwise, and hands it to the callback on the main thread.
 */
public final class SingleShotLocationProvider {

    private static final String TAG = "SingleShotLocation";

    private SingleShotLocationProvider() {
    }

    public interface LocationCallback {
        void onNewLocationAvailable(LatLng coordinates);
    }

    /**
     * Without location permission, or with both providers off, the callback is never called.
     */
    public static void requestSingleUpdate(@NonNull Context context, @NonNull final LocationCallback callback) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        Criteria criteria = new Criteria();
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
        } else {
            return;
        }
        try {
            locationManager.requestSingleUpdate(criteria, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onNewLocationAvailable(new LatLng(location.getLatitude(), location.getLongitude()));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission", e);
        }
    }
}
