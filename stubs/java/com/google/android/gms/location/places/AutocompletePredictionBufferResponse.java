// Stand-in for the Google Places SDK class com.google.android.gms.location.places.AutocompletePredictionBufferResponse (the
// Places SDK is not served by any registry here): the predictions of a GeoDataClient task.
package com.google.android.gms.location.places;

import java.util.List;

public class AutocompletePredictionBufferResponse extends PlacesList<AutocompletePrediction> {

    AutocompletePredictionBufferResponse(List<AutocompletePrediction> predictions) {
        super(predictions);
    }
}
