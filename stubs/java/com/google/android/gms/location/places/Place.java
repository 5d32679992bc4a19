// Stand-in for the Google Places SDK interface com.google.android.gms.location.places.Place (the
// Places SDK is not served by any registry here): the members the app reads of a place.
package com.google.android.gms.location.places;

import android.support.annotation.Nullable;

import com.google.android.gms.common.data.Freezable;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public interface Place extends Freezable<Place> {
    String getId();

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();

    /** The area to show for the place, when known. */
    @Nullable
    LatLngBounds getViewport();
}
