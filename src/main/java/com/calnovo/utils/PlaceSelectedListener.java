/*
 * Callback through which a chosen Place is handed to its receiver.
 */
package com.calnovo.utils;

import com.calnovo.entity.Place;

public interface PlaceSelectedListener {
    void onPlaceSelected(Place place);
}
