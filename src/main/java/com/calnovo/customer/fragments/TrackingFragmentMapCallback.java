/*
 * Sets up the tracking map once it is ready. It first hands the map to the host activity when that
 * is a map activity, makes markers ignore taps, and on map load flags the navigation controller as
 * loaded and resets the map. It stops there if the fragment is detached or has no order. Otherwise
 * it loads stop data for unfinished orders, configures the info window and gestures, and connects
 * the traffic, reminder, current-location and call buttons to the owner's state. Finally it shows
 * the arrival time at once and, for unfinished orders, keeps updating it.
 */
package com.calnovo.customer.fragments;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.calnovo.customer.activities.BaseCustomerMapActivity;
import com.calnovo.customer.activities.Intents;

class TrackingFragmentMapCallback implements OnMapReadyCallback {
    final TrackingFragment owner;

    TrackingFragmentMapCallback(TrackingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onMapReady(GoogleMap map) {

        if(owner.getActivity() instanceof BaseCustomerMapActivity) {
            ((BaseCustomerMapActivity)owner.getActivity()).onMapReady(map);
        }

        //To make markers non-clickable
        map.setOnMarkerClickListener(marker -> true);

        map.setOnMapLoadedCallback(() -> {
            owner.mMapNavigationController.mMapLoaded = true;
            owner.resetMap();
        });

        // The load callback and marker listener are registered before this check, so they stay in
        // place even when the fragment has no activity or order.
        if (owner.getActivity() == null || owner.order == null) return;

        if(!owner.order.isFinished()){
            // get the stop information initially
            owner.loadStopsData();
        }

        map.setInfoWindowAdapter(new TrackingFragment.HackViewForMarker(owner.getActivity()));
        map.getUiSettings().setRotateGesturesEnabled(false);

        // set up the navigation controller
        owner.mMapNavigationController.setFollowCurrentLocation(true);
        owner.mMapNavigationController.setMapFragment(owner.mapFragment);
        owner.mTrafficLayout.setOnClickListener(v -> {
            owner.trafficEnabled = !owner.trafficEnabled;
            owner.setTrafficMode();
        });
        // Applied once here so the map starts in the mode held by trafficEnabled before any tap;
        // each tap then flips the flag and reapplies it.
        owner.setTrafficMode();

        owner.mReminderLayout.setOnClickListener(v -> {
            // Only the first tap acts: isAlarmButtonClicked is set after either branch and is not
            // cleared here, so later taps do nothing until other code resets it.
            if (!owner.isAlarmButtonClicked) {
                // If an alarm is already stored for this order id, the popup to dismiss it is
                // shown; otherwise the popup to set one is shown.
                if (owner.mPreferencesStorage.isAlarmSet(owner.order.getOrderId())) {
                    owner.dismissAlarmPopUp();
                } else {
                    owner.setAlarmPopUp();
                }
                owner.isAlarmButtonClicked = true;
            }
        });

        owner.mCurrentLocationButton.setOnClickListener(v -> {
            // Turns following back on so the camera keeps tracking the user after it jumps to the
            // current location.
            owner.mMapNavigationController.setFollowCurrentLocation(true);
            owner.mMapNavigationController.moveToCurrentLocation();
        });
        owner.mMapNavigationController.setCurrentLocationListener(owner);


        owner.mPhoneCallButton.setOnClickListener(v -> {
            // Opens the dialer only when the driver has a phone number and the fragment is still
            // attached.
            if (owner.order.getDriver().getPhone() != null && owner.getActivity() != null) {
                Intents.openDialer(owner.getActivity(), owner.order.getDriver().getPhone());
            }
        });


        // Update the arrival time instantly
        owner.updateTimeInstantly();

        if(!owner.order.isFinished()) {
            // keep updating the time until pickup
            owner.updateTimeUntilPickup();
        }
    }
}
