/*
 * Builds the home-screen suggestion trends payload from an origin and a destination, each given as
 * coordinates and as text, together with the list of trip results. The trip list goes under
 * RESULTS, which Payload.toObject compresses. Both LatLng arguments must be non-null, because
 * their fields are read directly.
 */
package com.calnovo.customer.analytics.trends;

import com.google.android.gms.maps.model.LatLng;
import com.calnovo.customer.models.analytics.SuggestionsResult;

import java.util.List;

public class SuggestionPayload extends Payload {
    public SuggestionPayload(LatLng origin, LatLng destination, String originText, String destinationText, List<SuggestionsResult> trips) {
        super(TrendsManager.Event.HOME_SCREEN_SUGGESTIONS);
        add(TrendsManager.Parameter.ORIGIN_LAT, origin.latitude);
        add(TrendsManager.Parameter.ORIGIN_LONG, origin.longitude);
        add(TrendsManager.Parameter.DESTINATION_LAT, destination.latitude);
        add(TrendsManager.Parameter.DESTINATION_LONG, destination.longitude);
        add(TrendsManager.Parameter.ORIGIN_TEXT, originText);
        add(TrendsManager.Parameter.DESTINATION_TEXT, destinationText);
        // The list is later serialised through its toString, so the element type's toString
        // decides what is sent.
        add(TrendsManager.Parameter.RESULTS, trips);
    }

}
