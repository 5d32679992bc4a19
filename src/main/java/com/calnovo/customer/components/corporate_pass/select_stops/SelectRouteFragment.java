/*
 * Runs the corporate pass route-selection screen, which has a horizontal list of candidate routes,
 * a map showing the selected route's pickup and drop stops joined by its path, and a next button.
 * It is the passive view of SelectRoutePresenter. newInstance packs the arguments that the
 * presenter reads back through getBundle, list and button clicks are forwarded to the presenter,
 * and the presenter pushes text, list data and the selected route back through the SelectRouteView
 * methods. Drawing depends on the asynchronous map callback, so a route that arrives before the
 * map is ready is parked in pendingRoute and drawn from that callback.
 */
package com.calnovo.customer.components.corporate_pass.select_stops;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.calnovo.customer.R;
import com.calnovo.customer.api2.internal.models.LatLng;
import com.calnovo.customer.async.BaseSubscriber;
import com.calnovo.customer.components.BaseRoboFragment;
import com.calnovo.customer.components.corporate_pass.adapters.RouteDetailAdapter;
import com.calnovo.customer.components.corporate_pass.widgets.ErrorDialog;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.customer.models.corporate_pass.RouteDetail;
import com.calnovo.customer.models.corporate_pass.SelectStopsData;
import com.calnovo.customer.utils.BitmapCache;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.entity.Stop;
import com.calnovo.map.ExtendedMapFragment;
import com.calnovo.utils.MapUtils;
import com.calnovo.utils.ProgressDialogFactory;
import com.calnovo.widget.ToastFactory;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

import rx.Observable;

@SuppressWarnings("CyclicClassDependency")
public class SelectRouteFragment extends BaseRoboFragment<SelectRouteView, SelectRoutePresenter>
        implements SelectRouteView {

    private static final String TAG = "SelectRouteFragment";

    @InjectView(R.id.list)
    private RecyclerView list;

    @Inject
    private Provider<SelectRoutePresenter> presenter;

    @Inject
    private RouteDetailAdapter adapter;

    @InjectView(R.id.button)
    private Button button;

    private Dialog dialog;

    @InjectView(R.id.enroll_before)
    private TextView enrollBefore;

    @InjectView(R.id.route_name)
    private TextView routeName;

    @InjectView(R.id.place_title)
    private TextView placeTitle;

    private BitmapCache bitmapCache;
    private ExtendedMapFragment mapFragment;
    /**
     * Markers currently drawn on the map, read by zoomToAllMarkers to compute the camera bounds;
     * each successful draw empties it and refills it with the pickup marker, then the drop marker.
     */
    private List<Marker>        markers     = new ArrayList<>();

    private GoogleMap googleMap;

    /**
     * Set only while googleMap is still null; each early call overwrites it, so only the latest
     * route is drawn, and the map callback resets it to null after drawing. pendingIsHomeToOffice
     * travels with it.
     */
    private RouteDetail pendingRoute;
    private boolean     pendingIsHomeToOffice;

    /**
     * The four argument keys must match the ones SelectRoutePresenter.attachView reads; isPickup
     * becomes the presenter's isHomeToOffice flag, and a null route makes the presenter load no
     * routes.
     */
    @NonNull
    public static SelectRouteFragment newInstance(@NonNull final SelectStopsData selectStopsData,
                                                  @Nullable final SelectStopsContent.Route route, @NonNull final String
                                                          placeTitle,
                                                  final boolean isPickup) {
        final SelectRouteFragment fragment = new SelectRouteFragment();
        final Bundle args = new Bundle();
        args.putParcelable("select_stops_data", selectStopsData);
        args.putParcelable("route", route);
        args.putString("place_title", placeTitle);
        args.putBoolean("is_pickup", isPickup);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public SelectRoutePresenter createPresenter() {
        return presenter.get();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_corporate_pass_select_route, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list.setAdapter(adapter);
        list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,
                false));
        list.setItemAnimator(new DefaultItemAnimator());
        // The presenter moves the selected flag on the RouteDetail objects first, then the whole
        // list is rebound so both the old and the new selection redraw with their updated state.
        adapter.setOnItemClickListener((itemView, position) -> {
            getPresenter().onRouteSelectClick(position);
            adapter.notifyDataSetChanged();
        });
        button.setOnClickListener(v -> getPresenter().onNextButtonClick());
        // Created before any marker is generated and cleared in onDestroy; the marker builders
        // store the latest bitmaps under the keys "pickup" and "drop".
        bitmapCache = new BitmapCache(getContext());

        mapFragment = (ExtendedMapFragment) getChildFragmentManager().findFragmentById(R.id.mapRegion);
        // The map arrives asynchronously; if showRoutePath ran earlier, the parked route is drawn
        // now and the slot is reset to null so it is not drawn a second time.
        mapFragment.getMapAsync(googleMap -> {
            this.googleMap = googleMap;
            if (pendingRoute != null) {
                showRoutePath(pendingRoute, pendingIsHomeToOffice);
                pendingRoute = null;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bitmapCache.clear();
    }

    @Override
    public void showLoading() {
        // The progress dialog is built lazily on the first call and then reused; hideLoading only
        // dismisses it, so later calls show the same instance again.
        if (dialog == null) {
            dialog = ProgressDialogFactory.showSimpleProgressDialog(getContext());
        }
        dialog.show();
    }

    @Override
    public void hideLoading() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @NonNull
    @Override
    public Bundle getBundle() {
        // These are the arguments set by newInstance, which the presenter reads when it attaches.
        return getArguments();
    }

    @Override
    public void showEnrollTip(@NonNull String enrollBeforeText) {
        enrollBefore.setText(enrollBeforeText);
    }

    @Override
    public void showRouteDetails(@NonNull List<RouteDetail> routeList) {
        adapter.swapData(routeList);
    }

    @Override
    public void showRoute(@NonNull RouteDetail data, boolean isHomeToOffice) {
        // The name updates at once, even when the map drawing below has to wait for the map.
        routeName.setText(data.getName());
        showRoutePath(data, isHomeToOffice);
    }

    @SuppressWarnings("unchecked")
    private void showRoutePath(@NonNull final RouteDetail data, final boolean isHomeToOffice) {
        // Until the map is ready, the latest route is kept and drawn from the map callback.
        if (googleMap == null) {
            pendingRoute = data;
            pendingIsHomeToOffice = isHomeToOffice;
            return;
        }
        // A route with no path points, such as an entry with nothing to draw, wipes the previous
        // markers and polyline and draws nothing new.
        if (data.getRoutePath().isEmpty()) {
            googleMap.clear();
            return;
        }

        // loadMapData builds the marker and path options; onNext then replaces everything on the
        // map with them and fits the camera to the new markers.
        subscribe(loadMapData(data, isHomeToOffice)
                .compose(ObservableUtils.applyIoSchedulers())
                .subscribe(new BaseSubscriber<MapData>() {
                    @Override
                    public void onError(final Throwable e) {
                        super.onError(e);
                        Log.e(TAG, "Error loading markers", e);
                    }

                    @Override
                    public void onNext(final MapData mapData) {
                        // Clearing both the map and the list first means markers holds exactly the
                        // two new stops when zoomToAllMarkers reads it.
                        googleMap.clear();
                        markers.clear();
                        markers.add(googleMap.addMarker(mapData.pickupMarker));
                        markers.add(googleMap.addMarker(mapData.dropMarker));
                        googleMap.addPolyline(mapData.routePath);
                        zoomToAllMarkers();
                    }
                }));
    }

    @NonNull
    private Observable<MapData> loadMapData(@NonNull final RouteDetail data, final boolean
            isHomeToOffice) {
        // defer postpones rendering the marker bitmaps until subscription, so the work runs on the
        // scheduler set by ObservableUtils.applyIoSchedulers instead of at call time.
        return Observable.defer(() -> {
            MarkerOptions pickupMarker = generatePickupMarker(data.getPickup());
            MarkerOptions dropMarker = generateDropMarker(data.getDestination());
            PolylineOptions routePath = generateRoutePath
                    (data.getRoutePath());

            return Observable.just(new MapData(pickupMarker, dropMarker,
                    routePath));
        });
    }

    /**
     * Carries the three option objects built in loadMapData over to onNext, where they are added
     * to the map.
     */
    private static class MapData {

        MarkerOptions pickupMarker;
        MarkerOptions dropMarker;
        PolylineOptions routePath;

        public MapData(@NonNull final MarkerOptions pickupMarker,
                       @NonNull final MarkerOptions dropMarker,
                       @NonNull final PolylineOptions routePath) {
            this.pickupMarker = pickupMarker;
            this.dropMarker = dropMarker;
            this.routePath = routePath;
        }

    }

    /**
     * The bounds cover the two stop markers only, not the polyline points. It is called only after
     * both markers are added, so the builder always has points to build from.
     */
    private void zoomToAllMarkers() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (Marker marker : markers) {
            builder.include(marker.getPosition());
        }

        LatLngBounds bounds = builder.build();

        showLatLngBounds(bounds);
    }

    private void showLatLngBounds(final LatLngBounds bounds) {

        // If the map view is gone or its tree observer is no longer alive, no camera move is
        // scheduled.
        if (mapFragment != null && mapFragment.getView() != null && mapFragment.getView()
                .getViewTreeObserver().isAlive()) {
            // Animate only once the map view has been laid out, so the bounds can be fitted
            mapFragment.getView().getViewTreeObserver().addOnGlobalLayoutListener(new
                    ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on the first layout pass so the camera animates
                    // once per draw; API levels below 16 only offer the older method name.
                    if (Build.VERSION.SDK_INT < 16) {
                        mapFragment.getView().getViewTreeObserver().removeGlobalOnLayoutListener
                                (this);
                    } else {
                        mapFragment.getView().getViewTreeObserver().removeOnGlobalLayoutListener
                                (this);
                    }
                    // Fits the bounds with 50 pixels of padding in a 600 ms animation, with no
                    // completion callback.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50), 600,
                            null);
                }
            });
        }
    }

    @NonNull
    private PolylineOptions generateRoutePath(@NonNull final List<LatLng> routePath) {
        final PolylineOptions polylineOptions = new PolylineOptions();
        // Drawn in the pumpkin colour at width 7, with z-index 1 to set its stacking order against
        // other map overlays.
        polylineOptions.color(getResources().getColor(R.color.orange_pumpkin));
        polylineOptions.zIndex(1.0f);
        polylineOptions.width(7.0f);
        for (final LatLng latLng : routePath) {
            // Null points are skipped, so the line joins the remaining points directly.
            if (latLng != null) {
                polylineOptions.add(new com.google.android.gms.maps.model.LatLng(latLng
                        .getLatitude(),
                        latLng.getLongitude()));
            }
        }
        return polylineOptions;
    }

    @NonNull
    private MarkerOptions generateDropMarker(@NonNull final Stop stop) {
        // The old "drop" entry is replaced by a bitmap inflated from marker_drop with the stop's
        // code passed in, and the same bitmap becomes the marker icon.
        bitmapCache.remove("drop");
        final Bitmap dropMarkerBitmap = MapUtils.createBitmapFromView(getContext(), R.layout
                .marker_drop, stop.getCode());
        bitmapCache.put("drop", dropMarkerBitmap);

        return new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(dropMarkerBitmap))
                .position(stop.getLatLng())
                .visible(true);
    }

    @NonNull
    private MarkerOptions generatePickupMarker(@NonNull final Stop stop) {
        // Same scheme as the drop marker, using marker_pickup and the "pickup" cache key.
        bitmapCache.remove("pickup");
        final Bitmap pickupMarkerBitmap = MapUtils.createBitmapFromView(getContext(), R.layout
                .marker_pickup, stop
                .getCode());
        bitmapCache.put("pickup", pickupMarkerBitmap);

        return new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(pickupMarkerBitmap))
                .position(stop.getLatLng())
                .visible(true);
    }

    @Override
    public void showPlaceTitle(@NonNull String pickupTitle) {
        placeTitle.setText(pickupTitle);
    }

    @Override
    public void showError(@NonNull String errorMessage) {
        ToastFactory.showErrorToast(getContext(), errorMessage);
    }

    @Override
    public void showGeneralErrorPopup(@NonNull String title, @NonNull String errorMessage) {
        // A new dialog is built on each call.
        ErrorDialog errorDialog = new ErrorDialog(getContext());
        errorDialog.setTitle(title);
        errorDialog.setMessage(errorMessage);
        errorDialog.show();
    }

    @Override
    public void goToNextScreen() {
        // Navigation is left to the host activity; if it is not a SwipeableActivity, the tap does
        // nothing.
        if (getActivity() instanceof SwipeableActivity) {
            ((SwipeableActivity) getActivity()).onNextButtonClick();
        }
    }
}
