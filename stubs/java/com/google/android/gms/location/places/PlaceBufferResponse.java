// Stand-in for the Google Places SDK class com.google.android.gms.location.places.PlaceBufferResponse (the
// Places SDK is not served by any registry here): the places of a GeoDataClient task.
package com.google.android.gms.location.places;

import java.util.List;

public class PlaceBufferResponse extends PlacesList<Place> {

    PlaceBufferResponse(List<Place> places) {
        super(places);
    }
}
