/*
 * Drives a Google Map for navigation. As a CurrentLocationListener it receives location fixes,
 * keeps the latest one, can move the camera to follow it, and passes each fix on to a second
 * listener. Markers and route polylines are held in string-keyed maps, so callers can update or
 * remove them by key. Routes come from RouteProvider on a new thread through RxJava; they are
 * drawn on the map, or their ETA is reported, on the main thread. Map access goes through either a
 * GoogleMap set directly or the ExtendedMapFragment's getMap(). Several camera methods also
 * require mMapLoaded, which this class sets only in the callback that zoomToAllMarkers registers.
 */
package com.calnovo.navigation;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.inject.Inject;
import com.calnovo.entity.Route;
import com.calnovo.map.ExtendedMapFragment;
import com.calnovo.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContextSingleton;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Roboguice keeps one instance per context, so every object injected in the same context shares
 * the same markers, polylines, last location and follow flag.
 */
@ContextSingleton
public class MapNavigationController implements CurrentLocationListener {

    private static final String TAG = MapNavigationController.class.getSimpleName();
    /**
     * Starts as true, so each new fix moves the camera until setFollowCurrentLocation(false) is
     * called.
     */
    private boolean followCurrentLocation = true;
    /**
     * Null until the first fix arrives; while it is null, setZoomLevel only changes the zoom and
     * moveToCurrentLocation does nothing.
     */
    private LatLng lastLocation;
    private LocationProvider locationProvider;
    private RouteProvider routeProvider;
    private ExtendedMapFragment mapFragment;
    /**
     * When set, the four-sided resizeMarkersToBound, the five-argument animateToBounds and
     * addPolylineOnMap use this map before the fragment's map and skip the mMapLoaded check.
     * Markers, clearMap and the other camera methods use only the fragment's map.
     */
    private GoogleMap mGoogleMap;
    private CurrentLocationListener currentLocationListener;
    /**
     * Holds at most one marker per key; addMarker refuses a key that is already present instead of
     * replacing its marker.
     */
    private Map<String, Marker> markers = new HashMap<>();
    /**
     * Holds at most one polyline per key; drawing again under an existing key updates that
     * polyline in place.
     */
    private Map<String, Polyline> polylineDatas = new HashMap<>();
    /**
     * Gates moveCamera, the fragment-map bounds animations and resizeMarkersToBound. Until it is
     * true, those calls do nothing.
     */
    public boolean mMapLoaded = false;
    /**
     * While false, the next camera move uses the default zoom-12 position. Once true, later moves
     * keep the current zoom, tilt and bearing and change only the target.
     */
    private boolean isCameraInstalled;

    @Inject
    public MapNavigationController(LocationProvider locationProvider, RouteProvider routeProvider) {
        this.locationProvider = locationProvider;
        this.routeProvider = routeProvider;
    }

    public void setGoogleMap(GoogleMap googleMap) {
        this.mGoogleMap = googleMap;
    }

    /**
     * Registers this object for fixes; call onPause to stop them. requestCurrentLocationUpdates
     * makes the same registration outside the lifecycle.
     */
    public void onResume() {
        locationProvider.requestLocationUpdates(this);
    }

    public void onPause() {
        locationProvider.stopLocationUpdates();
    }

    public void requestCurrentLocationUpdates() {
        locationProvider.requestLocationUpdates(this);
    }

    /**
     * Removes the drawn objects and empties both key maps, so old keys can be drawn again.
     */
    public void clearMap() {
        for (Map.Entry<String, Marker> marker : markers.entrySet()) {
            marker.getValue().remove();
        }

        for (Map.Entry<String, Polyline> polyline : polylineDatas.entrySet()) {
            polyline.getValue().remove();
        }
        markers.clear();
        polylineDatas.clear();

        // clear() also removes anything drawn on the fragment's map that these maps do not track.
        // Objects on a separately set mGoogleMap are reached only through the removals above.
        if (mapFragment != null && mapFragment.getMap() != null)
            mapFragment.getMap().clear();
    }

    public LatLng getLastLocation() {
        return lastLocation;
    }


    /**
     * This listener gets each fix after the camera has moved and lastLocation has been updated.
     */
    public void setCurrentLocationListener(CurrentLocationListener currentLocationListener) {
        this.currentLocationListener = currentLocationListener;
    }

    public void setFollowCurrentLocation(boolean followCurrentLocation) {
        this.followCurrentLocation = followCurrentLocation;
    }

    public void enableTrafficOverlay() {
        if (mapFragment != null && mapFragment.getMap() != null)
            mapFragment.getMap().setTrafficEnabled(true);
    }

    public void disableTrafficOverlay() {
        if (mapFragment != null && mapFragment.getMap() != null)
            mapFragment.getMap().setTrafficEnabled(false);
    }

    /**
     * Throws SecurityException without location permission.
     */
    public void enableMyLocation() {
        if (mapFragment != null && mapFragment.getMap() != null)
            mapFragment.getMap().setMyLocationEnabled(true);
    }

    public boolean isFollowCurrentLocation() {
        return followCurrentLocation;
    }

    /**
     * With a known fix, the camera recenters on it at the given level. For example, level 15 gives
     * newLatLngZoom(lastLocation, 15). Without a fix, only the zoom changes. This method does not
     * wait for mMapLoaded.
     */
    public void setZoomLevel(float level) {
        if (mapFragment != null && mapFragment.getMap() != null)
            mapFragment.getMap().animateCamera(lastLocation != null
                    ? CameraUpdateFactory.newLatLngZoom(lastLocation, level)
                    : CameraUpdateFactory.zoomTo(level));
    }

    /**
     * Returns null when the fragment has no map or the key is already taken; the existing marker
     * is left untouched. To change a marker, use updateMarkerPosition, or call removeMarker and
     * then add it again.
     */
    public Marker addMarker(@NonNull String key, @NonNull MarkerOptions options) {
        Marker marker = null;
        if (mapFragment != null && mapFragment.getMap() != null && !markers.containsKey(key)) {
            marker = mapFragment.getMap().addMarker(options);
            markers.put(key, marker);
        }
        return marker;
    }

    /**
     * Removes the marker from the map and from the key map together, so the key can be used again;
     * an unknown id does nothing.
     */
    public void removeMarker(@NonNull String markerId) {
        Marker marker = markers.remove(markerId);
        if (marker != null) marker.remove();
    }

    public void updateMarkerPosition(@NonNull String markerId, @NonNull LatLng position) {
        Marker marker = markers.get(markerId);
        if (marker != null) {
            marker.setPosition(position);
        }
    }

    @Nullable
    public Marker getMarker(@NonNull String markerId) {
        return markers.get(markerId);
    }

    /**
     * The fragment must be non-null and already have a map, because getMap() is used before the
     * field is stored. Its camera starts at the fixed position below, at zoom 4.
     */
    public void setMapFragment(ExtendedMapFragment mapFragment) {

        final CameraPosition countryCameraPosition = CameraPosition.builder()
                .target(new LatLng(23.1828, 75.7683))
                .zoom(4)
                .build();

        final CameraPosition cityCameraPosition = CameraPosition.builder()
                .target(new LatLng(12.9539974, 77.6309395))
                .zoom(11)
                .build();

        mapFragment.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(countryCameraPosition));
        this.mapFragment = mapFragment;
    }

    /**
     * Before the map has loaded, calls are dropped rather than queued; a fix that arrives early is
     * only stored.
     */
    public void moveCamera(LatLng latLng) {
        if (mapFragment != null && mapFragment.getMap() != null && mMapLoaded) {
            mapFragment.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(getCameraPosition(latLng)));

        }
    }

    /**
     * Returns only when neither map is available. Because LatLngBounds.Builder.build() throws when
     * no point was included, at least one marker must exist. The padding is applied through
     * setPadding, so the bounds padding argument is 0.
     */
    public void resizeMarkersToBound(int left, int top, int right, int bottom) {
        if (mGoogleMap == null && (mapFragment == null || mapFragment.getMap() == null))
            return;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markers.values()) {
            builder.include(marker.getPosition());
        }
        if (mGoogleMap != null) {
            mGoogleMap.setPadding(left, top, right, bottom);
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
        } else if (mMapLoaded) {
            mapFragment.getMap().setPadding(left, top, right, bottom);
            mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
        }
    }

    /**
     * Only the top and bottom padding come from the caller; left is fixed at 30 and right at 60.
     * Unlike the four-sided version, this one does nothing when there are no markers or the map
     * has not loaded.
     */
    public void resizeMarkersToBound(int top, int bottom) {
        if (mapFragment == null || mapFragment.getMap() == null) return;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markers.values()) {
            builder.include(marker.getPosition());
        }
        if (mMapLoaded && !markers.isEmpty()) {
            mapFragment.getMap().setPadding(30, top, 60, bottom);
            mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
        }
    }

    /**
     * The marker bounds and hasMarkers are captured now, so markers added before the map finishes
     * loading are not included in the fit. Registering the callback replaces any earlier
     * OnMapLoadedCallback on that map.
     */
    public void zoomToAllMarkers(int paddingTop, int paddingBottom) {
        if (mapFragment == null || mapFragment.getMap() == null) return;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markers.values()) {
            builder.include(marker.getPosition());
        }
        final boolean hasMarkers = !markers.isEmpty();
        mapFragment.getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Map is ready
                if (mapFragment.getMap() != null) {
                    mapFragment.getMap().setPadding(30, paddingTop, 60, paddingBottom);
                    if (hasMarkers)
                        mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0), 1000, null);
                    // This is the only place this class sets mMapLoaded. Setting isCameraInstalled
                    // as well makes later moveCamera calls keep the zoom produced by this fit.
                    mMapLoaded = true;
                    isCameraInstalled = true;
                }
            }
        });
    }

    /**
     * All three overloads fit the camera to the caller's builder rather than to the stored
     * markers; the builder must hold at least one point.
     */
    public void animateToBounds(LatLngBounds.Builder builder, int padding) {
        if (mapFragment != null && mapFragment.getMap() != null && mMapLoaded)
            mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
    }

    /**
     * Prefers mGoogleMap without waiting for mMapLoaded; the fragment path waits for it.
     */
    public void animateToBounds(LatLngBounds.Builder builder, int left, int top, int right, int bottom) {
        if (mGoogleMap != null) {
            mGoogleMap.setPadding(left, top, right, bottom);
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
        } else if (mapFragment != null && mapFragment.getMap() != null && mMapLoaded) {
            mapFragment.getMap().setPadding(left, top, right, bottom);
            mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
        }
    }

    public void animateToBounds(LatLngBounds.Builder builder) {
        if (mapFragment != null && mapFragment.getMap() != null && mMapLoaded)
            mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
    }


    /**
     * Unlike moveCamera, this does not check mMapLoaded, so it can animate before the loaded
     * callback has run.
     */
    public void moveToCurrentLocation() {
        if (lastLocation != null && mapFragment != null) {
            mapFragment.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(getCameraPosition(lastLocation)));
        }
    }


    /**
     * eta is the route's arrival time passed through TimeUtils.getExtendedTimeInMinutes; distance
     * is the route's distance as parsed.
     */
    public interface OnEtaChangeListener {
        void onEtaChange(long eta, long distance);
    }

    public void calculateEta(@NonNull List<GeoPoint> mPointList, @RouteProvider.UrlGenerator.TrafficModel int currentMode,
                             @NonNull OnEtaChangeListener listener) {
        // A single null point ends the call silently, with no request and no listener call.
        for (GeoPoint point : mPointList) {
            if (point == null) return;
        }

        // Always asks for a driving route, whatever mode other calls use. getSearchData runs on
        // the caller's thread, so fewer than two points throws IllegalArgumentException here.
        RouteProvider.SearchData data = getSearchData(mPointList, RouteProvider.SearchData.TravelMode.Driving);
        data.setTrafficModel(currentMode);
        // The route is fetched on a new thread and the listener runs on the main thread. A null
        // route produces no callback, and errors are only printed and logged.
        createRoute(data)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        route -> {
                            if (route != null) {
                                listener.onEtaChange(TimeUtils.getExtendedTimeInMinutes(
                                        route.getEstimatedArrivalTime()), route.getDistance());
                            }
                        },
                        e -> {
                            e.printStackTrace();
                            if (!TextUtils.isEmpty(e.getMessage())) {
                                Log.e(TAG, e.getMessage());
                            }
                        });
    }


    public void buildRoute(@NonNull List<GeoPoint> mPointList, @NonNull RouteProvider.SearchData.TravelMode mode, @NonNull String routeName, @NonNull PolylineOptions polyLineOptions) {
        // The null here selects the Action1 overload, since a boolean parameter cannot take null.
        buildRoute(mPointList, mode, routeName, polyLineOptions, null);
    }

    public void buildRoute(@NonNull List<GeoPoint> mPointList,
                           @NonNull RouteProvider.SearchData.TravelMode mode,
                           @NonNull String routeName,
                           @NonNull PolylineOptions polyLineOptions,
                           boolean showTrafficInside) {
        buildRoute(mPointList, mode, routeName, polyLineOptions, null, showTrafficInside, null);
    }

    public void buildRoute(@NonNull List<GeoPoint> mPointList,
                           @NonNull RouteProvider.SearchData.TravelMode mode,
                           @NonNull String routeName,
                           @NonNull PolylineOptions polyLineOptions,
                           @Nullable Action1<Route> callback) {
        buildRoute(mPointList, mode, routeName, polyLineOptions, callback, false, null);
    }

    public void buildRoute(@NonNull List<GeoPoint> mPointList,
                           @NonNull RouteProvider.SearchData.TravelMode mode,
                           @NonNull String routeName,
                           @NonNull PolylineOptions polyLineOptions,
                           @Nullable Action1<Route> callback,
                           boolean showTrafficInside,
                           List<PatternItem> patternList) {
        // The search data is built synchronously, so a list of fewer than two points throws in the
        // caller rather than reaching onError.
        Observable<Pair<Route, PolylineOptions>> observable = createRoute(getSearchData(mPointList, mode), showTrafficInside)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(route -> {
                    if (route != null) {
                        Log.d(TAG, "Get route for " + routeName + ": " + route.getDistance());
                        // Copies only color, width and z-index from the caller's options; their
                        // points and other settings are ignored, and the route supplies the
                        // geometry.
                        PolylineOptions options = new PolylineOptions();
                        options.color(polyLineOptions.getColor());
                        options.width(polyLineOptions.getWidth());
                        options.zIndex(polyLineOptions.getZIndex());
                        options.addAll(route.getPointsList());
                        return Observable.just(Pair.create(route, options));
                    }
                    // A null route becomes a null item, which the subscriber treats as "nothing to
                    // draw".
                    return Observable.just(null);
                });

        observable.subscribe(
                pair -> {
                    // A missing route is emitted as a null pair
                    PolylineOptions options = pair != null ? pair.second : null;
                    if (options != null) {
                        Log.d(TAG, "Added " + routeName + " to the map");
                        // Drawing under an existing routeName updates that polyline's points,
                        // color and width, but keeps its original z-index and pattern.
                        addPolylineOnMap(options, routeName, patternList);
                    } else {
                        Log.d(TAG, "There is a problem with added " + routeName + " to the map");
                    }
                    // The callback runs only for a non-null route, after drawing, on the main
                    // thread.
                    if (pair != null && pair.first != null && callback != null) {
                        callback.call(pair.first);
                    }
                },
                e -> Log.e(TAG, "Error in fetching route!", e));
    }

    /**
     * The first point becomes the start, the last becomes the end, and any points between become
     * waypoints in order. For example, A, B, C, D gives start A, end D and waypoints [B, C]; with
     * exactly two points, no waypoints are set.
     */
    public static RouteProvider.SearchData getSearchData(List<GeoPoint> mPointList, RouteProvider.SearchData.TravelMode mode) {
        if (mPointList.size() < 2) {
            throw new IllegalArgumentException("Should be 2 or more points");
        }
        RouteProvider.SearchData data = new RouteProvider.SearchData();
        data.setStart(mPointList.get(0).getLatLng());
        data.setEnd(mPointList.get(mPointList.size() - 1).getLatLng());
        if (mPointList.size() > 2) {
            List<GeoPoint> points = mPointList.subList(1, mPointList.size() - 1);
            List<LatLng> wayPoints = new ArrayList<>();
            for (GeoPoint point : points) {
                wayPoints.add(point.getLatLng());
            }
            data.setWaypoints(wayPoints);
        }
        data.setTravelMode(mode);
        return data;
    }


    /**
     * A null key draws nothing. Drawing does not wait for mMapLoaded, and mGoogleMap is used
     * before the fragment's map.
     */
    public void addPolylineOnMap(PolylineOptions polylineOptions, String key, List<PatternItem> patternList) {
        Polyline polyline;
        if (key != null) {
            polyline = polylineDatas.get(key);
            if (mGoogleMap != null) {
                plotPolyLineOnGoogleMap(polylineOptions, key, mGoogleMap, polyline, patternList);
            } else if (mapFragment != null && mapFragment.getMap() != null) {
                plotPolyLineOnGoogleMap(polylineOptions, key, mapFragment.getMap(), polyline, patternList);
            }
        }
    }

    /**
     * A key with no polyline gets a new one, with the optional pattern, and is recorded. An
     * existing polyline gets only new points, color and width, so a new pattern or z-index has no
     * effect on it.
     */
    private void plotPolyLineOnGoogleMap(PolylineOptions polylineOptions, String key,
                                         GoogleMap map, Polyline polyline,
                                         List<PatternItem> patternList) {
        if (polyline == null) {
            polyline = map.addPolyline(polylineOptions);
            if (patternList != null) {
                polyline.setPattern(patternList);
            }
            polylineDatas.put(key, polyline);
        } else {
            polyline.setPoints(polylineOptions.getPoints());
            polyline.setColor(polylineOptions.getColor());
            polyline.setWidth(polylineOptions.getWidth());
        }
    }

    public void removePolylineFromMap(String key) {
        // When no map is available, the entry stays in polylineDatas.
        if (mGoogleMap == null && (mapFragment == null || mapFragment.getMap() == null)) return;
        if (key != null) {
            Polyline polyline = polylineDatas.remove(key);
            if (polyline != null) polyline.remove();
        }
    }

    private Observable<Route> createRoute(RouteProvider.SearchData searchData) {
        return createRoute(searchData, false);
    }

    /**
     * defer delays routeProvider.getRoute until subscription, so it runs on the subscribeOn
     * thread. With Observable.just alone, the request would run at once on the caller's thread,
     * and an exception from getRoute would not reach onError.
     */
    private Observable<Route> createRoute(RouteProvider.SearchData searchData, boolean showTrafficInside) {
        return Observable.defer(() -> Observable.just(routeProvider.getRoute(searchData, showTrafficInside)));
    }

    /**
     * The first move, or any move before zoomToAllMarkers' callback, uses the default position and
     * sets the flag. After that, the current zoom, bearing and tilt are kept and only the target
     * changes.
     */
    private CameraPosition getCameraPosition(LatLng latLng) {
        CameraPosition cameraPosition;
        if (mapFragment != null && mapFragment.getMap() != null && isCameraInstalled) {
            cameraPosition = CameraPosition
                    .builder(mapFragment.getMap().getCameraPosition())
                    .target(latLng)
                    .build();
        } else {
            cameraPosition = getDefaultCameraPosition(latLng);
            isCameraInstalled = true;
        }
        return cameraPosition;
    }

    private CameraPosition getDefaultCameraPosition(LatLng latLng) {
        return CameraPosition
                .builder()
                .target(latLng)
                .bearing(0)
                .tilt(0)
                .zoom(12)
                .build();
    }

    @Override
    public void onNewCurrentLatLng(LatLng latLng) {
        Log.d(TAG, latLng.toString());
        // The camera moves before lastLocation is updated. moveCamera also requires mMapLoaded, so
        // early fixes are only stored.
        if (followCurrentLocation && mapFragment != null && mapFragment.getMap() != null) {
            moveCamera(latLng);
        }

        lastLocation = latLng;

        if (currentLocationListener != null) {
            currentLocationListener.onNewCurrentLatLng(latLng);
        }
    }

    @Override
    public void onNewCurrentLocation(Location location) {
    }

    @Override
    public void getLastLocation(LatLng lastLatLng) {

    }
}
