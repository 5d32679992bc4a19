// Stand-in for the Google Places SDK interface com.google.android.gms.location.places
// .AutocompletePrediction (the Places SDK is not served by any registry here). A style, when given,
// marks the parts of the text that match the query.
package com.google.android.gms.location.places;

import android.support.annotation.Nullable;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.data.Freezable;

import java.util.List;

public interface AutocompletePrediction extends Freezable<AutocompletePrediction> {
    CharSequence getPrimaryText(@Nullable CharacterStyle matchStyle);

    CharSequence getSecondaryText(@Nullable CharacterStyle matchStyle);

    CharSequence getFullText(@Nullable CharacterStyle matchStyle);

    @Nullable
    List<Integer> getPlaceTypes();

    @Nullable
    String getPlaceId();
}
