/*
 * Handles a tap on a list item by asking the widget's adapter for the place at that position, then
 * copying the place's raw text and coordinates into the widget's home-location fields.
 */
package com.calnovo.customer.widgets;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

class HomeLocationClickListener implements AdapterView.OnItemClickListener {

    final ProfileWidget widget;

    HomeLocationClickListener(ProfileWidget widget) {
        this.widget = widget;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        widget.adapter.getSelectedPlace(position, (place) -> {
            widget.homeLocationUnformatted = place.getUnformatted();
            // Coordinates are kept as strings, so a latitude of 52.52 is stored as "52.52"; these
            // fields are set only inside the callback passed to getSelectedPlace.
            widget.homeLatitude = String.valueOf(place.getLatLng().latitude);
            widget.homeLongitude = String.valueOf(place.getLatLng().longitude);

            Log.d(ProfileWidget.TAG, "HomeLocation  place address: "+ place.getDescription() + "lat: "+place.getLatLng().latitude +"   longi: "+place.getLatLng().longitude + "  unformatted: "+widget.homeLocationUnformatted);
            Log.d(ProfileWidget.TAG, "homeLocation toString:  " + place.toString());
        });
    }
}
