// Stand-in for the Google Places SDK class com.google.android.gms.location.places.PlaceBuffer (the Places
// SDK is not served by any registry here): the places of a GeoDataApi call and its status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class PlaceBuffer extends PlacesList<Place> implements Result {

    private final Status status;

    PlaceBuffer(Status status, List<Place> places) {
        super(places);
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
