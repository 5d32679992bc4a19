/*
 * Works out a driving route from the driver to the stop the customer cares about. It fetches the
 * cab trip's stop points, keeping them until the trip id changes, and turns the order status,
 * driver position and stops into an ordered list of points. That list goes to RouteProvider with
 * the peak-hours traffic model from preferences. A Stops and Route pair is emitted; the observable
 * completes with no item when no points or search data can be formed.
 */
package com.calnovo.customer.models.providers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.models.DriverLocation;
import com.calnovo.customer.models.Stops;
import com.calnovo.entity.Order;
import com.calnovo.entity.Route;
import com.calnovo.entity.Stop;
import com.calnovo.navigation.RouteProvider;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class DriverRouteProvider {
    @Inject
    private Api api;

    @Inject
    private PreferencesStorage preferencesStorage;

    private List<Stop> mStops;
    private Object mStopsCabTripId;
    @Inject
    private RouteProvider routeProvider;

    @NonNull
    public Observable<Pair<Stops, Route>> getRouteForDriver(@NonNull Order order, @NonNull DriverLocation driverLocation) {
        // Stop points are fetched when the cab trip changes and reused on later calls for the
        // same cab trip.
        final Object cabTripId = order.getCabTripId();
        if (mStops == null || mStopsCabTripId == null || !mStopsCabTripId.equals(cabTripId)) {
            return api.getCabTrips().getStopPoints(order.getCabTripId())
                    .flatMap((List<Stop> stopPoints) -> {
                        mStops = stopPoints;
                        mStopsCabTripId = cabTripId;
                        return getRouteInfo(order, driverLocation, stopPoints);
                    });
        } else {
            // Snapshots the cached list now; defer puts off the route work until subscription, so
            // it runs on the subscriber's scheduler.
            final List<Stop> stops = mStops;
            return Observable.defer(() -> getRouteInfo(order, driverLocation, stops));
        }

    }

    /**
     * An empty observable means the subscriber's onNext never runs, so no route reaches listeners
     * for this fix.
     */
    private Observable<Pair<Stops, Route>> getRouteInfo(@NonNull Order order, @NonNull DriverLocation driverLocation, List<Stop> stopPoints) {
        final List<LatLng> latLngs = createRoute(order, driverLocation, stopPoints);
        if (latLngs == null) {
            return Observable.empty();
        }
        final RouteProvider.SearchData searchData = RouteProvider.getSearchData(
                latLngs, RouteProvider.SearchData.TravelMode.Driving);
        if (searchData != null) {
            searchData.setTrafficModel(preferencesStorage.getPeakHours().getTrafficModel());
            // The route is computed directly inside the observable chain, on whichever thread is
            // running it.
            final com.calnovo.entity.Route route = routeProvider.getRoute(searchData);
            return Observable.just(Pair.create(new Stops(stopPoints), route));
        }
        return Observable.empty();

    }

    @Nullable
    private static List<LatLng> createRoute(@NonNull Order order, @NonNull DriverLocation driverLocation, @Nullable List<Stop> stops) {
        final List<LatLng> latLng = new ArrayList<>();
        // Without stops, or when the driver is deviated, the path is just two points: the driver,
        // then the destination stop once the order has started, otherwise the pickup stop.
        if (stops == null || driverLocation.isDeviated()) {
            latLng.add(driverLocation.getLatLng());
            if (order.getOrderStatus() == Order.Status.Started) {
                latLng.add(order.getDestinationStop().getLatLng());
            } else {
                latLng.add(order.getPickupStop().getLatLng());
            }
        } else {
            final int endIndex;
            if (order.getOrderStatus() == Order.Status.Started) {
                endIndex = stops.indexOf(order.getDestinationStop());
            } else {
                endIndex = stops.indexOf(order.getPickupStop());
            }
            int startIndex = findStopIndexById(stops, driverLocation.getNextStopPointId());
            // An unknown or null next-stop id makes the path start from the first stop in the
            // list.
            if (startIndex == -1) {
                startIndex = 0;
            }

            // With stops A, B, C, D, next stop B (1) and pickup D (3), the points are driver, B,
            // C, D. With next stop D and pickup B they are driver, B. If the target stop is not in
            // the list, null is returned.
            if (endIndex != -1 && startIndex != -1 && endIndex > startIndex) {
                latLng.add(driverLocation.getLatLng());
                for (int i = startIndex; i < endIndex + 1; i++) {
                    latLng.add(stops.get(i).getLatLng());
                }
            } else {
                if (endIndex != -1) {
                    latLng.add(driverLocation.getLatLng());
                    latLng.add(stops.get(endIndex).getLatLng());
                } else {
                    return null;
                }
            }
        }


        return latLng;
    }

    /**
     * Returns the index of the first stop whose id equals stopId, or -1 when stopId is null or no
     * stop matches.
     */
    private static int findStopIndexById(@NonNull List<Stop> stops, @Nullable String stopId) {
        if (stopId == null) {
            return -1;
        }
        for (int i = 0; i < stops.size(); i++) {
            if (stopId.equals(stops.get(i).getId())) {
                return i;
            }
        }
        return -1;
    }
}
