package com.calnovo.customer.activities;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Base of the screens that show a Google map. Subclasses hand it their map when it is ready
 * (from a MapView, or from a hosted fragment's map callback) and call super.onMapReady first.
 */
public abstract class BaseCustomerMapActivity extends BaseCustomerActivity implements OnMapReadyCallback {

    /**
     * Setup shared by every map screen: the map toolbar (directions and "open in Maps" buttons
     * shown after a marker tap) leads out of the app, so it is turned off.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.getUiSettings().setMapToolbarEnabled(false);
    }
}
