// Stand-in for the Google Places SDK entry com.google.android.gms.location.places.GeoDataApi (the
// Places SDK is not served by any registry here): autocomplete and place-by-id answered from the
// shipped place list (see PlaceStore) as PendingResults that are already complete. The client is not
// needed for that.
package com.google.android.gms.location.places;

import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.Collections;

public class GeoDataApi {

    private static final String TAG = "GeoDataApi";

    GeoDataApi() {
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, String query, @Nullable LatLngBounds bounds, @Nullable AutocompleteFilter filter) {
        AutocompletePredictionBuffer buffer;
        try {
            buffer = new AutocompletePredictionBuffer(new Status(CommonStatusCodes.SUCCESS),
                    PlaceStore.predictions(query, bounds));
        } catch (IOException e) {
            Log.e(TAG, "no place list", e);
            buffer = new AutocompletePredictionBuffer(new Status(CommonStatusCodes.ERROR, e.getMessage()),
                    Collections.<AutocompletePrediction>emptyList());
        }
        return PendingResults.immediatePendingResult(buffer);
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        PlaceBuffer buffer;
        try {
            buffer = new PlaceBuffer(new Status(CommonStatusCodes.SUCCESS), PlaceStore.byId(placeIds));
        } catch (IOException e) {
            Log.e(TAG, "no place list", e);
            buffer = new PlaceBuffer(new Status(CommonStatusCodes.ERROR, e.getMessage()),
                    Collections.<Place>emptyList());
        }
        return PendingResults.immediatePendingResult(buffer);
    }
}
