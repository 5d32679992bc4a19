// Stand-in for the Google Places SDK class com.google.android.gms.location.places.AutocompletePredictionBuffer (the Places
// SDK is not served by any registry here): the predictions of a GeoDataApi call and its status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class AutocompletePredictionBuffer extends PlacesList<AutocompletePrediction> implements Result {

    private final Status status;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        super(predictions);
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
