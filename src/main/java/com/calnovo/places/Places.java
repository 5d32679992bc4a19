/*
 * Describes the place lookups the app depends on, each returned as an RxJava Observable: text
 * autocomplete into suggestions, resolving a suggestion into a place, reverse geocoding a
 * coordinate, and searching places near a location with or without a radius.
 */
package com.calnovo.places;

import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.calnovo.models.Place;
import com.calnovo.models.Suggestion;

import java.util.List;

import rx.Observable;

public interface Places {

    @NonNull
    Observable<List<Suggestion>> autocomplete(@NonNull String query, @NonNull String language, @NonNull String netCode);

    @NonNull
    Observable<Place> detail(@NonNull Suggestion suggestion);

    @NonNull
    Observable<Place> geocoding(@NonNull LatLng coordinate);

    @NonNull
    Observable<List<Place>> searchByLocation(@NonNull String type, @NonNull String query, @NonNull LatLng location, int radius);

    @NonNull
    Observable<List<Place>> searchByLocation(@NonNull String type, @NonNull String query, @NonNull LatLng location);
}
