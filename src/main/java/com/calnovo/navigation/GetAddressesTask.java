package com.calnovo.navigation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocodes one point off the main thread with the platform Geocoder and reports the first
 * address to the listener on the main thread.
 */
public class GetAddressesTask extends AsyncTask<Void, Void, List<Address>> {

    private static final String TAG = "GetAddressesTask";

    private final Context context;
    private final LatLng point;
    private final AddressListener listener;
    private boolean failed;

    public GetAddressesTask(@NonNull Context context, @NonNull LatLng point, @NonNull AddressListener listener) {
        this.context = context.getApplicationContext();
        this.point = point;
        this.listener = listener;
    }

    @Override
    protected List<Address> doInBackground(Void... params) {
        if (!Geocoder.isPresent()) {
            failed = true;
            return null;
        }
        try {
            return new Geocoder(context, Locale.getDefault()).getFromLocation(point.latitude, point.longitude, 1);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Reverse geocoding of " + point + " failed", e);
            failed = true;
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<Address> addresses) {
        if (failed) {
            listener.onError();
        } else if (addresses == null || addresses.isEmpty()) {
            listener.onNoAddressFound();
        } else {
            listener.onNewAddress(addresses.get(0));
        }
    }
}
