/*
 * Receives driver position and route updates for a tracking screen and writes them into the owning
 * fragment's shared fields. A location is accepted when the trip is Accepted, when its cab trip id
 * matches the order's, or when it carries no id. An accepted location is marked fresh,
 * time-stamped and stored, and the bus marker is redrawn on the UI thread. A route is kept only
 * for Accepted or Started trips, and its estimated arrival and distance then drive a recalculation
 * of the timings.
 */
package com.calnovo.customer.fragments;

import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.calnovo.customer.models.DriverLocation;
import com.calnovo.customer.models.Stops;
import com.calnovo.customer.models.providers.DriverLocationProvider;
import com.calnovo.entity.Order;
import com.calnovo.entity.Route;
import com.calnovo.entity.Trip;
import com.calnovo.utils.TimeUtils;

class TrackingFragmentLocationListener implements DriverLocationProvider.Listener {
    final TrackingFragment owner;

    TrackingFragmentLocationListener(TrackingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDriverLocationReceive(@NonNull DriverLocation location) {
        Trip.Status status = owner.order.getTrip() != null ? owner.order.getTrip().getTripStatus() : null;
        if ((status != null && status.equals(Trip.Status.Accepted)) || (owner.order.getCabTripId().equals(location.getCabTripId())) || (location.getCabTripId() == null)) {
            // Returns before changing any state when the fragment has no activity, since the
            // marker update needs one to post to the UI thread.
            if (owner.getActivity() == null) return;
            owner.isLocationOutdated = false;
            owner.lastTimeDriverLocationReceive = TimeUtils.getNow();
            owner.mDriverLocation = location;

            // A non-null trip id that matches the order while it is still pending creation means
            // the driver is reporting for this order, so the trip is moved to Started locally.
            if (owner.order.getOrderStatus() == Order.Status.PendingForCreation && location.getCabTripId() != null && owner.order.getCabTripId().equals(location.getCabTripId())) {
                owner.order.getTrip().setTripStatus(Trip.Status.Started);
            }

            // Update bus location on map
            owner.getActivity().runOnUiThread(() -> owner.updateBusMarker(location));
        }
    }

    @Override
    public void onDriverLocationRouteReceive(Pair<Stops, Route> stopsRouteData) {

        Trip.Status status = owner.order.getTrip() != null ? owner.order.getTrip().getTripStatus() : null;
        // Drops route data that has no route, or arrives when there is no trip status or the
        // status is neither Accepted nor Started.
        if (stopsRouteData.second == null || status == null || !(status.equals(Trip.Status.Accepted) || status.equals(Trip.Status.Started))) {
            return;
        }

        owner.channelRoute = stopsRouteData.second;

        // update timings if route is received
        owner.recalculateAfterRouteTimings(TimeUtils.getExtendedTimeInMinutes(owner.channelRoute.getEstimatedArrivalTime()), owner.channelRoute.getDistance());
    }
}
