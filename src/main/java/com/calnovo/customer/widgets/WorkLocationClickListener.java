/*
 * Handles a tap on a list item by fetching the place at that position from the widget's adapter,
 * then writing the place's raw text and coordinates into the widget's work-location fields.
 */
package com.calnovo.customer.widgets;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

class WorkLocationClickListener implements AdapterView.OnItemClickListener {

    final ProfileWidget widget;

    WorkLocationClickListener(ProfileWidget widget) {
        this.widget = widget;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        widget.adapter.getSelectedPlace(position, (place) -> {
            widget.workLocationUnformatted = place.getUnformatted();
            // Coordinates are stored as strings via String.valueOf, and only inside the
            // getSelectedPlace callback.
            widget.workLatitude = String.valueOf(place.getLatLng().latitude);
            widget.workLongitude = String.valueOf(place.getLatLng().longitude);

            Log.d(ProfileWidget.TAG, "workLocation  place address: "+ place.getDescription() + "lat: "+place.getLatLng().latitude +"   longi: "+place.getLatLng().longitude + "    unformatted: " + widget.workLocationUnformatted);
        });
    }
}
