// Stand-in for the Google Places SDK client com.google.android.gms.location.places.GeoDataClient (the
// Places SDK is not served by any registry here): autocomplete and place-by-id answered from the
// shipped place list (see PlaceStore) as completed Tasks.
package com.google.android.gms.location.places;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class GeoDataClient {

    GeoDataClient() {
    }

    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(
            String query, @Nullable LatLngBounds bounds, @Nullable AutocompleteFilter filter) {
        try {
            return Tasks.forResult(new AutocompletePredictionBufferResponse(PlaceStore.predictions(query, bounds)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<PlaceBufferResponse> getPlaceById(String... placeIds) {
        try {
            return Tasks.forResult(new PlaceBufferResponse(PlaceStore.byId(placeIds)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
