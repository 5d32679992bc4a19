/*
 * Shows a map above a bottom panel that holds one of two listing fragments, picking the mode from
 * the launching intent. If the intent carries a bundle with a route, it loads that route's stops,
 * draws them as a polyline and adds the stop listing fragment. Otherwise it reads origin and
 * destination points and texts, fetches suggested itineraries, and either adds the pair listing
 * fragment or hands over to a route activity when nothing comes back. Network data and map loading
 * can finish in either order, so the flags mapLoaded and mAllStopLoaded let whichever finishes
 * last do the drawing. Marker fields hold the markers on the map so that each update can remove
 * the previous one.
 */
package com.calnovo.customer.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.inject.Inject;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.fragments.ItinerariesPairListingFragment;
import com.calnovo.customer.fragments.ItinerariesStopListingFragment;
import com.calnovo.customer.interfaces.HomePressedCallback;
import com.calnovo.customer.models.Itinerary;
import com.calnovo.customer.models.SuggestedItineraries;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;
import com.calnovo.customer.utils.PixelUtils;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.entity.RouteNew;
import com.calnovo.entity.Stop;
import com.calnovo.navigation.GeoPoint;
import com.calnovo.navigation.MapNavigationController;
import com.calnovo.navigation.RouteProvider;
import com.calnovo.utils.MapUtils;
import com.calnovo.widget.ToastFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Hosts a MapView whose lifecycle calls are forwarded by hand, and acts as the home-button
 * callback for the header widget in search mode.
 */
@ContentView(R.layout.activity_itineraries_stop_selection)
public class ItinerariesStopSelectionActivity extends BaseCustomerMapActivity implements HomePressedCallback {

    /**
     * Log tag used by the map and route drawing methods.
     */
    public static String TAG = "ItineraryStopSelectAct.";
    @InjectView(R.id.header_widget)
    private HeaderWidget mHeaderWidget;
    @InjectView(R.id.close)
    private ImageView closeButton;
    @Inject
    private Api mApi;
    @Inject
    private MapNavigationController mMapNavigationController = null;
    @InjectView(R.id.itinerary_maps)
    private MapView mMapView;
    @InjectView(R.id.rl_loading)
    private RelativeLayout mLoading;
    @InjectView(R.id.tv_loading_message)
    private TextView mLoadingMessage;
    @InjectView(R.id.ll_map_container)
    private LinearLayout mapContainer;
    @InjectView(R.id.fragment_container)
    private FrameLayout fragmentContainer;
    @Inject
    private PreferencesStorage mPreferencesStorage = null;
    @Inject
    private AnalyticsProvider mAnalyticsProvider = null;
    @InjectView(R.id.progress_bar)
    private ProgressBar progressBar;
    @InjectView(R.id.progress_bar_container)
    private LinearLayout progressBarContainer;
    @InjectView(R.id.map_zoom_btn)
    private ImageView mapZoomButton;
    /**
     * Reference to this activity, used as the Context inside lambdas and the anonymous marker
     * listener.
     */
    private ItinerariesStopSelectionActivity itinerariesStopSelectionActivity;
    private LatLng originLatLng;
    private LatLng destinationLatLng;
    private String originString;
    private String destinationString;
    /**
     * Makes searchStops ignore new calls until the current request's onCompleted or onError clears
     * it.
     */
    private boolean mSearchInProgress;
    private SuggestedItineraries mSuggestedItineraries;
    /**
     * Total of upcoming, completed and no-trip itineraries, recomputed on each result.
     */
    private int mSuggestedItinirariesCount;
    /**
     * Read from the intent, defaulting to false; when true, an info popup opens before the pair
     * listing fragment is added.
     */
    private boolean displayRedirectPopup;
    private GoogleMap mGoogleMap;

    private ItinerariesPairListingFragment itinerariesPairListingFragment;
    /**
     * Cleared when a stop request starts and set when its result arrives; the map-loaded callback
     * reads it to draw the route when the stops arrived first.
     */
    private boolean mAllStopLoaded;
    /**
     * Null until drawBusRoute first runs, then rebuilt from mStops on each call.
     */
    private List<GeoPoint> busRoute;
    /**
     * Set only by the map-loaded callback; drawBusRoute puts markers on the map and moves the
     * camera only after this is true.
     */
    private boolean mapLoaded;
    public static String BUS_ROUTE_NAME = "busRoute";
    /**
     * Current stop markers for pickup and destination; each is replaced and removed on the next
     * update of its kind.
     */
    private Marker pickUpMarker;
    private Marker destinationMarker;
    /**
     * Origin and destination pins shown in search mode, kept apart from the stop markers.
     */
    private Marker sourceMarker;
    private Marker dropMarker;
    private MarkerOptions pickUpMarkerOption;
    private MarkerOptions destinationMarkerOption;
    private MarkerOptions sourceMarkerOption;
    private MarkerOptions dropMarkerOption;

    /**
     * Replaced as a whole by the stop request result; its order sets the polyline order and the
     * indexes used by updateStopMarker.
     */
    public List<Stop> mStops = new ArrayList<>();
    /**
     * Intrinsic size of the pickup marker drawable, set in the map-loaded callback and 0 before
     * it; used as map padding so that markers near the edge stay visible.
     */
    private int width;
    private int height;
    /***
     * Bounds used to fit the bus route into the camera
     **/
    private LatLngBounds.Builder bounds;
    private ItinerariesStopListingFragment itinerariesStopListingFragment;
    private RouteNew route;
    /**
     * Either 0 or R.string.no_itineraries, set per result in onNext and checked in onCompleted to
     * decide whether to redirect.
     */
    private int resultsTitle;
    public static String ITINERARIES_FRAGMENT = "ItinerariesFragment";
    /**
     * Set from outside through setZoomAllowed; while false, the zoom button does nothing.
     */
    private boolean zoomAllowed;
    /**
     * Screen height in pixels, the base for the expanded panel height of 66 percent.
     */
    private int heightScreen;
    /**
     * Lets only the first subscription switch the loading text to the best-trips message.
     */
    private boolean firstEntry = true;
    /**
     * Read from the route bundle and passed on to the stop listing fragment.
     */
    private boolean isVoteToUnlock;

    /**
     * Sets up the panel height, the map and the close button; reading the intent here can start a
     * network request before the map exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        itinerariesStopSelectionActivity = this;
        // Runs before getMapAsync, so results may arrive before onMapReady; the flags checked in
        // drawBusRoute and the map-loaded callback cover both orders.
        readIntentData();

        mapZoomButton.setOnClickListener(v -> mapZoomFlip());
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Panel height example: on a 1920 px screen, 1920 × 0.66 = 1267.2, and the int cast
        // truncates it to 1267 px.
        heightScreen = outMetrics.heightPixels;

        if (mAnalyticsProvider != null)
            mAnalyticsProvider.logOpenScreenEvent(" Itineraries Stop Selection");

        // The panel is pinned to the bottom and starts at two thirds of the screen height, leaving
        // the top third for the map.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (heightScreen * 0.66));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        fragmentContainer.setLayoutParams(params);

        try {
            // MapView needs onCreate before any other lifecycle call or getMapAsync.
            mMapView.onCreate(savedInstanceState);
        } catch (Exception e) {
            Log.e(TAG, "Unable to initialize MapView!", e);
            // showing an error toast is required as, app is not able to load map
            ToastFactory.showErrorToast(this, R.string.error_init_maps, Toast.LENGTH_LONG);
            finish();
        }

        // Requests the GoogleMap; onMapReady is called back with it once it is ready.
        mMapView.getMapAsync(this);

        closeButton.setVisibility(View.VISIBLE);
        // The close icon ends the activity directly, with no back-press analytics.
        closeButton.setOnClickListener((View view) -> {
            finish();
        });

    }

    /**
     * Toggles the list in whichever fragment is present, then sizes the panel from the visibility
     * that results: 66 percent of the screen when the list shows, or the fragment's base height
     * when it is hidden. Afterwards it animates the camera to the route bounds with the same
     * padding the map-loaded callback uses.
     */
    public void mapZoomFlip() {
        if (!zoomAllowed) {
            return;
        }
        // Logged on every allowed tap, before the mode is known.
        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.ROUTE_LIST_MAP_EXPAND);
        if (itinerariesStopListingFragment != null) {
            itinerariesStopListingFragment.setStopListVisibility();
            // The fragment has just toggled the list, so this visibility is the new state, not the
            // old one.
            if (itinerariesStopListingFragment.getStopListViewVisibility() == View.VISIBLE) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (heightScreen * 0.66));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                fragmentContainer.setLayoutParams(params);
            } else {
                int height = getBaseHeight();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                fragmentContainer.setLayoutParams(params);
            }


            // Padding: marker width on both sides, marker height plus 10 dp on top, and base
            // height plus 80 dp at the bottom; the stop listing branch does not check the size of
            // busRoute first.
            mMapNavigationController.animateToBounds(bounds, width, height + PixelUtils.dpToPx(ItinerariesStopSelectionActivity.this, 10), width, getBaseHeight() + PixelUtils.dpToPx(ItinerariesStopSelectionActivity.this, 80));

        } else if (itinerariesPairListingFragment != null) {
            itinerariesPairListingFragment.flipListViewContainerVisibility();
            if (itinerariesPairListingFragment.getStopListViewVisibility() == View.VISIBLE) {
                // The two-column preference only picks which analytics event variant is logged.
                if (mPreferencesStorage.getTwoColumn()) {
                    mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTIONS_2C_MAP_EXTEND);
                } else {
                    mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTIONS_1C_MAP_EXTEND);
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (heightScreen * 0.66));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                fragmentContainer.setLayoutParams(params);

            } else {
                int height = getBaseHeight();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                fragmentContainer.setLayoutParams(params);
            }
            // A bounds built from fewer than two route points is not used for the camera
            // animation.
            if (busRoute.size() >= 2) {
                mMapNavigationController.animateToBounds(bounds, width, height + PixelUtils.dpToPx(ItinerariesStopSelectionActivity.this, 10), width, getBaseHeight() + PixelUtils.dpToPx(ItinerariesStopSelectionActivity.this, 80));

            }
        }
    }

    private void flipMapButton() {
    }

    /**
     * Asks whichever fragment exists for the pickup stop image URL, trying the stop listing
     * fragment first; returns null with no fragment, and the marker click handler then opens
     * nothing.
     */
    private String getPickupUrl() {
        if (itinerariesStopListingFragment != null) {
            return itinerariesStopListingFragment.getPickupUrl();
        } else if (itinerariesPairListingFragment != null) {
            return itinerariesPairListingFragment.getPickupUrl();
        } else {
            return null;
        }
    }

    private String getDestinationUrl() {
        if (itinerariesStopListingFragment != null) {
            return itinerariesStopListingFragment.getDestinationUrl();
        } else if (itinerariesPairListingFragment != null) {
            return itinerariesPairListingFragment.getDestinationUrl();
        } else {
            return null;
        }
    }

    /**
     * Bottom panel height when the list is collapsed, taken from the active fragment; 0 before
     * either fragment is added.
     */
    private int getBaseHeight() {
        if (itinerariesStopListingFragment != null) {
            return itinerariesStopListingFragment.getBaseHeight();
        } else if (itinerariesPairListingFragment != null) {
            return itinerariesPairListingFragment.getBaseHeight();
        } else
            return 0;
    }

    public void setZoomAllowed(boolean zoomAllowed) {
        this.zoomAllowed = zoomAllowed;
    }

    public boolean isZoomAllowed() {
        return zoomAllowed;
    }

    /**
     * Fetches every stop of the route on a new thread and handles the result on the main thread,
     * showing the progress bar while it runs. The result is stored, attached to the route, drawn,
     * and then the stop listing fragment is added.
     */
    private void loadAllStops() {
        mAllStopLoaded = false;
        subscribe(mApi.getStopPointApi()
                .getStopListForRoute(route.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> showProgressBar())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new NetworkSubscriber<List<Stop>>(this, false) {

                    @Override
                    public void onCompleted() {
                        // The progress bar is hidden on both completion and error, so it never
                        // stays up after the request ends.
                        hideProgressBar();
                        super.onCompleted();


                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgressBar();
                        super.onError(e);
                    }

                    @Override
                    public void onNext(List<Stop> mStops) {
                        mAllStopLoaded = true;
                        // The parameter hides the field, so the qualified this is needed to store
                        // the list in the activity.
                        ItinerariesStopSelectionActivity.this.mStops = mStops;
                        route.setAllStops(mStops);
                        Log.d("stop size stop:::", "" + mStops.size());

                        // Draws the polyline now; markers and the camera wait for map loading, and
                        // the map-loaded callback redraws because mAllStopLoaded is now true.
                        drawBusRoute();
                        // Only adds the fragment if none exists yet, so a repeated result does not
                        // stack fragments.
                        loadItinerariesStopListingFragment();

                    }

                })
        );
    }

    /**
     * Adds the pair listing fragment once, under the same tag and container the stop listing
     * fragment uses, then gives it the last suggested itineraries.
     */
    private void loadItinerariesPairListingFragment() {
        if (itinerariesPairListingFragment == null) {
            itinerariesPairListingFragment = new ItinerariesPairListingFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, itinerariesPairListingFragment, ITINERARIES_FRAGMENT);
            // Allowing state loss lets the commit go through even when this runs from an async
            // callback after the activity state has been saved.
            ft.commitAllowingStateLoss();
            itinerariesPairListingFragment.setSuggestedItiniraries(mSuggestedItineraries);
        }
    }

    private void loadItinerariesStopListingFragment() {
        if (itinerariesStopListingFragment == null) {
            itinerariesStopListingFragment = new ItinerariesStopListingFragment();
            // The route and vote flag are set before the fragment is attached.
            itinerariesStopListingFragment.setRoute(route,isVoteToUnlock);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, itinerariesStopListingFragment, ITINERARIES_FRAGMENT);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE, whatever the parameter is called.
     */
    public void setMapZoomButtomVisibility(int gone) {
        mapZoomButton.setVisibility(gone);
    }

    /**
     * Puts circle markers on the first and last route points; they are not stored in fields, so
     * removeRouteAndMarkerFromMap leaves them on the map. Requires a non-empty busRoute.
     */
    public void setMarkerOnMap() {
        MarkerOptions markerOptionSourceRoute = new MarkerOptions().position(busRoute.get(0).getLatLng()).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_circle_big));
        mGoogleMap.addMarker(markerOptionSourceRoute);
        MarkerOptions markerOptionsDestinationRoute = new MarkerOptions().position(busRoute.get(busRoute.size() - 1).getLatLng()).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_circle_big));
        mGoogleMap.addMarker(markerOptionsDestinationRoute);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Every MapView lifecycle call is forwarded from the matching activity callback.
        mMapView.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The map is torn down before the activity's own teardown.
        mMapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Draws the bus route through all loaded stops of the route
     */
    public void drawBusRoute() {

        // Rebuilt from the current mStops on each call, so a new stop list replaces the old route.
        busRoute = createBusRoute();

        PolylineOptions poAVL = new PolylineOptions();
        poAVL.color(ContextCompat.getColor(this, R.color.blue));
        poAVL.zIndex(0f);
        poAVL.width(12.0f);

        // Two or more points build a named driving route that can later be removed by the same
        // name; a single point matches neither branch and leaves any existing polyline in place.
        if (busRoute.size() >= 2) {
            mMapNavigationController.buildRoute(busRoute, RouteProvider.SearchData.TravelMode.Driving, BUS_ROUTE_NAME, poAVL, true);
        } else if (busRoute.size() == 0) {
            mMapNavigationController.removePolylineFromMap(BUS_ROUTE_NAME);
        }

        // Before map loading finishes, markers and the camera are left for the map-loaded
        // callback.
        if (mapLoaded) {

            // Only search mode has origin and destination points to pin.
            if (itinerariesPairListingFragment != null) {

                updateLocationMarker(true, originLatLng);
                updateLocationMarker(false, destinationLatLng);

            }
            adjustMapBounds();
        }

    }

    /**
     * Adds every route point to the bounds builder created in onMapReady; the builder is not reset
     * here, so repeated calls keep or widen the area. With two or more points it moves the camera,
     * then adds end circles in route mode or animates with explicit padding in search mode. Does
     * nothing while busRoute is null.
     */
    public void adjustMapBounds() {
        Log.d(TAG, "adjustMapBounds");
        if (busRoute != null) {

            for (int i = 0; i < busRoute.size(); ++i) {
                bounds.include(busRoute.get(i).getLatLng());
            }

            if (busRoute.size() >= 2) {
                // Zero extra padding here; the padding set on the map in the map-loaded callback
                // still applies.
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 0));
                if (itinerariesPairListingFragment == null) {
                    setMarkerOnMap();
                } else {
                    mMapNavigationController.animateToBounds(bounds, width, height + PixelUtils.dpToPx(ItinerariesStopSelectionActivity.this, 10), width, getBaseHeight() + PixelUtils.dpToPx(ItinerariesStopSelectionActivity.this, 80));
                }
            }
        }
    }

    /**
     * Returns an empty list when mStops is null, which makes drawBusRoute remove the polyline.
     */
    private List<GeoPoint> createBusRoute() {

        List<GeoPoint> busRoute = new ArrayList<>();
        if (mStops != null) {

            for (int i = 0; i < mStops.size(); i++) {
                busRoute.add(generateTransitPoint(mStops.get(i)));
            }
        } else {
            Log.d(TAG, "stops points are null for this route");
        }
        return busRoute;
    }

    /**
     * Each point gets the same blue color as the polyline.
     */
    private GeoPoint generateTransitPoint(Stop stop) {
        return new GeoPoint(new LatLng(stop.getLat(), stop.getLng()), ContextCompat.getColor(this, R.color.blue));
    }

    /**
     * Position -1 means the selection was cleared and only removes the old marker. For example,
     * position 3 with pickup true puts a pickup marker at mStops.get(3) labelled with its code.
     */
    public void updateStopMarker(int position, boolean pickup) {
        Stop stop = null;
        if (position != -1) {
            stop = mStops.get(position);
        }

        if (stop != null) {
            updateStopMarker(pickup, stop.getName(), stop.getLatLng(), stop.getCode());
        } else {
            removeOldMarkerFromMap(pickup);
        }
    }

    /**
     * Removing first keeps at most one pickup and one destination marker. The title marks the kind
     * for the click listener, and the icon is a bitmap drawn from a layout with the stop code. An
     * analytics event is logged on each call.
     */
    public void updateStopMarker(boolean pickup, String stopName, LatLng stopLatLng, String stopCode) {
        removeOldMarkerFromMap(pickup);
        if (pickup) {
            pickUpMarkerOption = new MarkerOptions().title(getString(R.string.pickup_marker_title)).position(stopLatLng).icon(BitmapDescriptorFactory.fromBitmap(MapUtils.createBitmapFromView(ItinerariesStopSelectionActivity.this, R.layout.marker_pickup_small, stopCode)));
            pickUpMarker = mGoogleMap.addMarker(pickUpMarkerOption);
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.ROUTE_LIST_SELECT_START_STOP);

        } else {
            destinationMarkerOption = new MarkerOptions().title(getString(R.string.destination_marker_title)).position(stopLatLng).icon(BitmapDescriptorFactory.fromBitmap(MapUtils.createBitmapFromView(ItinerariesStopSelectionActivity.this, R.layout.marker_drop_small, stopCode)));
            destinationMarker = mGoogleMap.addMarker(destinationMarkerOption);
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.ROUTE_LIST_SELECT_END_STOP);
        }
    }

    /**
     * Replaces the origin or destination pin; these pins are separate from the stop markers and
     * are not cleared by removeRouteAndMarkerFromMap.
     */
    public void updateLocationMarker(boolean origin, LatLng location) {

        removeOldPointerFromMap(origin);
        if (origin) {
            sourceMarkerOption = new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromResource(R.drawable.origin_pin_half));
            sourceMarker = mGoogleMap.addMarker(sourceMarkerOption);
        } else {
            dropMarkerOption = new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromResource(R.drawable.destination_pin_half));
            dropMarker = mGoogleMap.addMarker(dropMarkerOption);
        }

    }


    /**
     * The removed marker stays in its field, so a later removal calls remove on it again.
     */
    private void removeOldPointerFromMap(boolean origin) {
        if (origin) {
            if (sourceMarker != null) {
                sourceMarker.remove();
            }
        } else {
            if (dropMarker != null) {
                dropMarker.remove();
            }
        }
    }

    private void removeOldMarkerFromMap(boolean pickup) {
        if (pickup) {
            if (pickUpMarker != null) {
                pickUpMarker.remove();
            }

        } else {
            if (destinationMarker != null) {
                destinationMarker.remove();
            }
        }
    }

    /**
     * Small progress bar used only for the route stop request, apart from the full loading
     * overlay.
     */
    private void showProgressBar() {
        progressBarContainer.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBarContainer.setVisibility(View.GONE);
    }

    /**
     * The presence of the "bundle" extra picks the mode: a route bundle starts the stop request,
     * and otherwise the four origin and destination extras start an itinerary search.
     */
    private void readIntentData() {

        Intent intent = getIntent();
        Bundle b = intent.getBundleExtra("bundle");

        if (b != null) {
            // When the bundle is present, a route is expected in it, since its code is read right
            // away.
            route =b.getParcelable("route");
            isVoteToUnlock= b.getBoolean("is_vote_to_unlock");

            // The header shows the route code, or a fixed fallback title when the code is empty.
            mHeaderWidget.initialize(this,
                    "single_mode", true,
                    !TextUtils.isEmpty(route.getCode()) ? route.getCode() : "ITINERARIES",
                    true);

            // Tints the indeterminate spinner green before the request that shows it starts.
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.MULTIPLY);
            loadAllStops();
        } else {

            originLatLng = intent.getParcelableExtra("origin_lat_lng");
            destinationLatLng = intent.getParcelableExtra("destination_lat_lng");
            originString = intent.getStringExtra("origin_display_text");
            destinationString = intent.getStringExtra("destination_display_text");
            displayRedirectPopup = intent.getBooleanExtra("display_redirect_popup", false);

            // All four extras are required; if any is missing, no search runs and the header is
            // not initialized.
            if (originLatLng != null && destinationLatLng != null && originString != null && destinationString != null) {
                searchStops(originLatLng, originString, destinationLatLng, destinationString);
                // Only this mode passes the activity as the home-pressed callback.
                mHeaderWidget.initialize(this,
                        "single_mode",
                        true,
                        "",
                        true,
                        this);
            }
        }
    }


    /**
     * Shows the overlay with the default message and starts the request; a call made while one is
     * running returns at once.
     */
    private void searchStops(LatLng origin, final String originText, LatLng destination, final String destinationText) {
        if (mSearchInProgress) {
            return;
        }
        mSearchInProgress = true;
        showLoading(0);

        processResultsFromServer(origin, destination);

    }

    /**
     * A message id of 0 or less shows the default nearest-stops text; the overlay stays visible
     * until hideLoading.
     */
    private void showLoading(@StringRes int messageId) {
        if (messageId > 0) {
            mLoadingMessage.setText(messageId);
        } else {
            mLoadingMessage.setText(R.string.fetching_nearest_stops);
        }
        mLoading.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        MyWebengage.trackScreen("Routes: Detail");

    }

    /**
     * Get the nearest stops and the itineraries from server observable
     */
    private void processResultsFromServer(LatLng originLatLng, LatLng destinationLatLng) {
        // Fetches suggested itineraries on the computation scheduler and handles them on the main
        // thread. onNext stores each result and logs analytics. onCompleted then either redirects
        // or shows the pair listing, and both paths log a search_trip event with a status code.
        subscribe(mApi.getStopPointApi()
                .getSuggestedItineraries(originLatLng.latitude, originLatLng.longitude, destinationLatLng.latitude, destinationLatLng.longitude)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> {
                    // Only the first subscription swaps in the best-trips message.
                    if (firstEntry) {
                        firstEntry = false;
                        showLoading(R.string.loading_best_trips);
                    }
                })
                .subscribe(new NetworkSubscriber<SuggestedItineraries>(this, true) {

                    @Override
                    public void onCompleted() {
                        hideLoading();
                        mSearchInProgress = false;

                        // Relies on onNext having set resultsTitle; an empty result of all three
                        // lists redirects.
                        if (resultsTitle == R.string.no_itineraries) {
                            //If no data then redirect to old route finder directly
                            String origin = originString.equals(getString(R.string.go_to_pin)) ? getString(R.string.your_place_template, "origin") : originString;
                            String destination = destinationString.equals(getString(R.string.go_to_pin)) ? getString(R.string.your_place_template, "destination") : destinationString;
                            Intents.openNewRouteActivity(ItinerariesStopSelectionActivity.this.mContext, origin, originLatLng, destination, destinationLatLng, true);
                            // Finishing means Back from the route activity does not return to this
                            // empty screen.
                            finish();

                        } else {
                            if (displayRedirectPopup) {

                                // The popup opens on top, and the pair listing fragment is still
                                // added beneath it.
                                Intent i = new Intent(ItinerariesStopSelectionActivity.this, GenericPopup.class);
                                i.putExtra("popup_resource", R.layout.new_popup_dialog);
                                i.putExtra("btn_yes", true);
                                i.putExtra("yes_btn_txt", getResources().getString(R.string.ok));
                                i.putExtra("btn_no", false);
                                i.putExtra("title", getResources().getString(R.string.info_title));
                                i.putExtra("mess", getResources().getString(R.string.no_route_found_redirecting_toast));
                                startActivity(i);

                            }
                            loadItinerariesPairListingFragment();
                        }

                        Bundle bundle = new Bundle();
                        // Logged as 200 on every completion, whatever the result held.
                        bundle.putInt("server_status_code", 200);
                        MyFirebaseAnalaytics.logEvent(getApplicationContext(), "search_trip", bundle);

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        hideLoading();
                        mSearchInProgress = false;
                        Bundle bundle = new Bundle();
                        // Logged as 404 for any error, not only for a not-found response.
                        bundle.putInt("server_status_code", 404);
                        MyFirebaseAnalaytics.logEvent(getApplicationContext(), "search_trip", bundle);
                    }

                    @Override
                    public void onNext(SuggestedItineraries suggestedItineraries) {
                        // doOnSubscribe has already cleared firstEntry by now, so each result,
                        // including the first, sets the refreshing message; onCompleted hides the
                        // overlay.
                        if (!firstEntry) {
                            showLoading(R.string.refreshing_trips);
                        }
                        mSuggestedItineraries = suggestedItineraries;
                        // For example, 2 upcoming, 1 completed and 0 no-trip itineraries give a
                        // count of 3.
                        mSuggestedItinirariesCount = mSuggestedItineraries.getUpcomingItineraries().size() + mSuggestedItineraries.getCompletedItineraries().size() + mSuggestedItineraries.getNoTripsItineraries().size();
                        // Reset for each result, so a later non-empty result clears an earlier
                        // no-itineraries state.
                        resultsTitle = 0;
                        List<Itinerary> upcoming = suggestedItineraries.getUpcomingItineraries();
                        List<Itinerary> completed = suggestedItineraries.getCompletedItineraries();
                        List<Itinerary> noTrip = suggestedItineraries.getNoTripsItineraries();
                        if (upcoming.size() == 0 && completed.size() == 0 && noTrip.size() == 0) {
                            resultsTitle = R.string.no_itineraries;
                        }
                        if (upcoming.size() > 0) {
                            HashMap<Analytics.Parameter, String> parameterStringMap = new HashMap<>();
                            // Total walk to the pickup stop and from the drop stop for the first
                            // upcoming itinerary, in the units the model returns.
                            double walkingTime = upcoming.get(0).getPickupStopWalkTime() + upcoming.get(0).getDestinationStopWalkTime();
                            // The bucket is rounded down, so the range starts at a multiple of
                            // ten. For example, 15 minutes gives 1.0 and the string
                            // "10.0-20.0".
                            double walkingBucket = Math.floor(walkingTime / 10.0);
                            // An exact multiple opens a new range: 30 gives 3.0 and "30.0-40.0".
                            parameterStringMap.put(Analytics.Parameter.BEST_WALKING_TIME, String.valueOf(walkingBucket * 10.0) + "-" + (walkingBucket + 1.0) * 10.0);
                            if (mPreferencesStorage.getTwoColumn()) {
                                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTIONS_2C_DISPLAY_WITH_UPCOMING_TRIPS,parameterStringMap);
                            } else {
                                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTIONS_1C_DISPLAY_WITH_UPCOMING_TRIPS,parameterStringMap);
                            }

                        } else {
                            if (mPreferencesStorage.getTwoColumn()) {
                                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTIONS_2C_DISPLAY_WITH_NO_UPCOMING_TRIPS);
                            } else {
                                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTIONS_1C_DISPLAY_WITH_NO_UPCOMING_TRIPS);
                            }

                        }
                    }
                })
        );
    }

    private void hideLoading() {
        mLoading.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // While the vote-to-unlock view is showing, Back goes to the fragment and the activity
        // stays open.
        if (itinerariesStopListingFragment != null && itinerariesStopListingFragment.getVoteToUnlockContainerVisibility() == View.VISIBLE) {
            itinerariesStopListingFragment.onBackPressed();
        } else {
            // The back event is logged only in search mode; then the activity finishes as usual.
            if (itinerariesPairListingFragment != null) {
                if (mPreferencesStorage.getTwoColumn()) {
                    mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTIONS_2C_BACK);
                } else {
                    mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTIONS_1C_BACK);
                }
            }
            super.onBackPressed();
        }

    }

    public LatLng getOrigin() {
        return originLatLng;
    }

    /**
     * The header home button acts like Back, including the analytics and the vote-to-unlock
     * handling.
     */
    @Override
    public void onHomePressed() {
        onBackPressed();
    }

    /**
     * Clears the stop markers and the route polyline; the origin and destination pins and the end
     * circles remain.
     */
    public void removeRouteAndMarkerFromMap() {
        removeOldMarkerFromMap(true);
        removeOldMarkerFromMap(false);
        mMapNavigationController.removePolylineFromMap(BUS_ROUTE_NAME);
    }

    /**
     * Stores the map and hands it to the navigation controller, then defers sizing and drawing to
     * the map-loaded callback.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        mGoogleMap = googleMap;
        // adjustMapBounds depends on this builder, and it runs only after map loading, which
        // follows this assignment.
        bounds = new LatLngBounds.Builder();
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);

        mMapNavigationController.setGoogleMap(mGoogleMap);
        mGoogleMap.setOnMapLoadedCallback(() -> {
            Log.d(TAG, "setOnMapLoadedCallback");
            // The controller keeps its own loaded flag, so both are set together.
            mapLoaded = true;
            mMapNavigationController.mMapLoaded = true;
            Drawable markerDrawable = getResources().getDrawable(R.drawable.marker_pickup);
            // The pickup marker size sets the map padding so that markers at the bounds edge are
            // not clipped.
            height = markerDrawable.getIntrinsicHeight();
            width = markerDrawable.getIntrinsicWidth();

            // Uses the fragment base height at this moment; it is 0 if no fragment has been added
            // yet.
            mGoogleMap.setPadding(width, height + PixelUtils.dpToPx(itinerariesStopSelectionActivity, 10), width, getBaseHeight() + PixelUtils.dpToPx(itinerariesStopSelectionActivity, 80));

            // Covers the case where the stops arrived before the map finished loading.
            if (mAllStopLoaded) {
                drawBusRoute();
            }

            // In search mode busRoute may still be null here, and adjustMapBounds then leaves the
            // camera alone.
            if (itinerariesPairListingFragment != null) {
                updateLocationMarker(true, originLatLng);
                updateLocationMarker(false, destinationLatLng);
                adjustMapBounds();
            }

        });

        mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Only titled markers react; the origin, destination and end-circle markers have
                // no title.
                if (marker.getTitle() != null) {
                    if (marker.getTitle().equals(getString(R.string.pickup_marker_title)) || marker.getTitle().equals(getString(R.string.destination_marker_title))) {
                        if (itinerariesPairListingFragment != null) {
                            if (mPreferencesStorage.getTwoColumn()) {
                                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTIONS_2C_TAP_STOP_ICON);
                            } else {
                                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGESTIONS_1C_TAP_STOP_ICON);
                            }
                        }
                    }
                    // Tapping a stop marker opens its image when the active fragment gives a URL.
                    if (marker.getTitle().equals(getString(R.string.pickup_marker_title))) {
                        String pickUrl = getPickupUrl();
                        if (pickUrl != null) {
                            Intents.openShowImageActivity(itinerariesStopSelectionActivity, pickUrl);
                        }

                    } else if (marker.getTitle().equals(getString(R.string.destination_marker_title))) {
                        String dropUrl = getDestinationUrl();
                        if (dropUrl != null) {
                            Intents.openShowImageActivity(itinerariesStopSelectionActivity, dropUrl);
                        }
                    }
                }

                // Returning true consumes every tap, so the map does not center on the marker or
                // open its info window.
                return true;
            }
        });

    }
}
