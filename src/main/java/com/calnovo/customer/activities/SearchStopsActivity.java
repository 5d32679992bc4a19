/*
 * Lets the user pick a pickup or destination stop from a searchable list and a clustered map, and
 * returns the chosen Stop to the caller in the "choice" extra with RESULT_OK. Stops come either
 * from the "stops" extra or from the API. totalCurrStops holds the full set and currentStops the
 * filtered view. The list adapter and the map cluster items both read currentStops. Each edit of
 * the search field refilters currentStops in place, then refreshes the list, the suggest-route
 * footer and the markers. The map is configured only after the stops are known, and location
 * updates start from the map callback to move the user marker.
 */
package com.calnovo.customer.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.inject.Inject;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.entity.Stop;
import com.calnovo.navigation.CurrentLocationListener;
import com.calnovo.navigation.LocationProvider;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.widget.ToastFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Serves as its own search-text watcher, its own click handler for the zoom, close and up-arrow
 * controls, and its own receiver of location updates.
 */
@ContentView(R.layout.activity_search_stops)
public class SearchStopsActivity extends BaseCustomerActivity implements TextWatcher, View.OnClickListener
        , CurrentLocationListener {

    private static final String TAG = SearchStopsActivity.class.getSimpleName();

    @InjectView(R.id.pickup_list)
    private ListView listView;

    @InjectView(R.id.lin_search)
    private LinearLayout lin_search;
    @InjectView(R.id.lin_map)
    private ViewGroup lin_map;

    @InjectView(R.id.lin_search_result)
    private LinearLayout lin_search_result;

    @InjectView(R.id.lin_close)
    private LinearLayout lin_close;

    @InjectView(R.id.lin_up_arrow)
    private LinearLayout lin_up_arrow;

    @InjectView(R.id.img_search)
    private ImageView imageIcon;

    @Inject
    private Api api = null;

    @InjectView(R.id.search_address)
    private EditText search;

    private PickupAdapter adapter;
    /**
     * The filtered list. The same instance is handed to the adapter, so filtering clears and
     * refills it rather than reassigning it, and the list view sees each change after
     * notifyDataSetChanged.
     */
    private List<Stop> currentStops;
    /**
     * The unfiltered stops. They are never mutated here, so an empty query can restore
     * currentStops from them.
     */
    private List<Stop> totalCurrStops;

    @Inject
    private Analytics analytics;

    /**
     * The stop passed in as "choice", or null. When set, the map opens centred on it and the
     * automatic zoom to the user is skipped. Destination fetching also uses its id.
     */
    private Stop mPreset;
    /**
     * Chooses the header title, the analytics parameter and which API call loads the stops. It
     * stays false when the "is_pickup" extra is absent.
     */
    private boolean isPickup;
    /**
     * The last search text, passed to NewRouteActivity as "new_src_suggestion" when the footer is
     * tapped.
     */
    private String userSrcInput = null;

    @InjectView(R.id.suggest_route_footer)
    private LinearLayout suggestRoute;

    @InjectView(R.id.img_zoom)
    private ImageView zoomBtn;

    @InjectView(R.id.img_up_arrow)
    private ImageView upArrowBtn;

    @InjectView(R.id.header)
    private HeaderWidget headerWidget;

    private GoogleMap map;

    private ClusterManager<StopItem> clusterManager;

    /**
     * True while the map fills the screen with the search panel and results hidden.
     */
    private boolean isMapExtend = false;
    /**
     * Cleared after the first camera move to the user's position, or up front when a preset stop
     * centres the map instead.
     */
    private boolean isNeedFirstZoom = true;
    /**
     * Cache of rendered marker icons. The keys are StopItems, whose equality uses position, name
     * and code, so items rebuilt for the same stop find the same entry. Weak references let a
     * bitmap be reclaimed, and the renderer then draws it again.
     */
    private Map<StopItem, WeakReference<Bitmap>> markersBitmap = new ConcurrentHashMap<>();

    /**
     * Gaining focus slides the map away so the results have room and shows a back icon. Losing
     * focus slides the map back, hides the keyboard and restores the search icon.
     */
    private View.OnFocusChangeListener myEditTextFocus = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                animateMap(false);
                imageIcon.setImageResource(R.drawable.ic_back_white);
            } else {
                animateMap(true);
                InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(search.getWindowToken(), 0);
                imageIcon.setImageResource(R.drawable.search_icon);
            }
        }

        // For slide-in the map is made visible at animation start so the slide is seen. For
        // slide-out it is hidden only at animation end, so the slide plays out first, and the
        // close button then appears.
        private void animateMap(boolean in) {
            int animationResId = in ? R.anim.slide_in : R.anim.slide_out;
            Animation animation = AnimationUtils.loadAnimation(SearchStopsActivity.this,
                    animationResId);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (in) {
                        lin_map.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!in) {
                        lin_map.setVisibility(View.GONE);
                        lin_close.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            lin_map.startAnimation(animation);
        }
    };

    private LatLng userLocation;
    private Marker userMarker;

    @Inject
    private LoginPreferences mLoginPreferences;

    @Inject
    private LocationProvider locationProvider;

    @Inject
    private AnalyticsProvider analyticsProvider;

    @InjectView(R.id.rl_loading)
    private RelativeLayout mLoading;

    @InjectView(R.id.tv_loading_message)
    private TextView mLoadingMessage;

    @InjectView(R.id.current_location)
    private ImageView currentLocation;

    /**
     * Searches only the filtered currentStops, in order. The first stop whose id equals the given
     * id is chosen. If none matches, nothing happens.
     */
    private void selectStop(String id) {
        for (Stop stop : currentStops) {
            if (stop.getId().equals(id)) {
                selectStop(stop);
                break;
            }
        }
    }

    /**
     * The cast selects the Parcelable overload of putExtra. Analytics logs the stop name under
     * PICKUP or DESTINATION depending on isPickup, then the result is set and the activity
     * finishes.
     */
    private void selectStop(Stop stop) {
        Intent intent = new Intent();
        intent.putExtra("choice", (Parcelable) stop);
        String stopName = stop.getName();
        if (isPickup) {
            analytics.logEvent(Analytics.Event.SELECT_NEW_STOPS, Analytics.Parameter.PICKUP, stopName);
        } else {
            analytics.logEvent(Analytics.Event.SELECT_NEW_STOPS, Analytics.Parameter.DESTINATION, stopName);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!NetworkUtils.isConnected(this)) {
            finish();
        }
        if (analyticsProvider != null) {
            analyticsProvider.startLogOpenScreen("Search stops");
            analyticsProvider.logOpenScreenEvent("Search Stops");
        }

        // Both extras are read before initStops, because loading the stops depends on isPickup and
        // mPreset.
        if (getIntent().getExtras() != null && getIntent().hasExtra("is_pickup")) {
            isPickup = getIntent().getBooleanExtra("is_pickup", false);
        }

        if (getIntent().getExtras() != null) {
            mPreset = getIntent().getParcelableExtra("choice");
        }

        // The adapter must exist before initStops, since configureStops hands it the stop list.
        adapter = new PickupAdapter(this);
        initStops();

        // Seeds the user position so initCluster can centre the map before any update arrives.
        // This may be null.
        userLocation = locationProvider.getLastLocation();

        if (isPickup) {
            headerWidget.initialize(this, "single_mode", true,
                    getString(R.string.search_stops_pickup_title_label));
        } else {
            headerWidget.initialize(this, "single_mode", true,
                    getString(R.string.search_stops_destination_title_label));
        }

        zoomBtn.setOnClickListener(this);
        setupFooter();
        upArrowBtn.setOnClickListener(this);
        lin_up_arrow.setVisibility(View.GONE);

        lin_close.setVisibility(View.GONE);
        lin_close.setOnClickListener(this);

        // The text is cleared before the watcher is attached, so startup triggers no filtering.
        // Clearing focus keeps the map shown.
        search.setText("");
        search.addTextChangedListener(this);
        search.setOnFocusChangeListener(myEditTextFocus);
        search.clearFocus();

        // Moves to the latest known fix at zoom 16. The tap does nothing without a fix or before
        // the map is ready.
        currentLocation.setOnClickListener((v) -> {
            LatLng lastLocation = locationProvider.getLastLocation();
            if (lastLocation != null && map != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLocation, 16.0f));
            }
        });
    }

    /**
     * Runs once the stops are known, either directly from initStops or after a fetch completes. It
     * binds the list, then requests the map asynchronously. The map callback sets the camera and
     * listeners, starts location updates and builds the clusters.
     */
    private void configureStops() {
        adapter.setStopsList(currentStops);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(cityListListener);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maps_fragment);

        if (mapFragment != null) {
            mapFragment.getMapAsync((GoogleMap googleMap) -> {
                SearchStopsActivity.this.map = googleMap;

                if (mPreset != null) {
                    // Disabling the first zoom keeps later location updates from pulling the
                    // camera off the preset stop.
                    isNeedFirstZoom = false;
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(mPreset.getLatLng(), 15.0f));
                }

                map.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
                map.setOnMapClickListener((latLng) -> {
                    // A tap on the map while the search panel is showing enlarges the map to full
                    // screen.
                    if (!isMapExtend && lin_search.getVisibility() == View.VISIBLE) {
                        expandMap();
                    }
                });
                // initCluster later installs the cluster manager as the marker click listener in
                // place of this one.
                map.setOnMarkerClickListener((marker) -> {
                    if (TextUtils.isEmpty(marker.getId())) {
                        return false;
                    } else {
                        selectStop(marker.getId());
                        return true;
                    }
                });
                // Updates start only after the map exists, because onNewCurrentLatLng places and
                // moves a marker on it.
                locationProvider.requestLocationUpdates(SearchStopsActivity.this);

                // Add clusters when the map has been set up
                initCluster();
            });
        }
    }

    /**
     * Stops passed in the "stops" extra take precedence, and the list and map are configured at
     * once. If that extra is missing or cannot be read, the stops are fetched for the preferred
     * city instead.
     */
    private void initStops() {
        try {
            if (getIntent().getExtras() != null
                    && getIntent().hasExtra("stops")) {
                totalCurrStops = getIntent().getExtras().getParcelableArrayList("stops");
            }
        } catch (Exception e) {
            // Unreadable extras: fall back to fetching the stops
        }
        if (totalCurrStops != null) {
            // A copy, so in-place filtering of currentStops never changes totalCurrStops.
            currentStops = new ArrayList<>(totalCurrStops);
            configureStops();
        } else {
            String city = mLoginPreferences.getPreferredCity();
            fetchAllStops(city, isPickup);
        }
    }

    /**
     * Pickups are requested by city name and destinations by the preset stop's id. Both requests
     * show the loading overlay on subscribe and store each result in onNext. They configure the
     * list and map only in onCompleted, so that happens once with the final result. On error they
     * hide the overlay and show a retry toast.
     */
    private void fetchAllStops(String cityName, boolean isPickUp) {
        if (isPickUp) {
            Subscription subscription = api.getStopPointApi()
                    .getPickups(cityName)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(() -> showLoading(R.string.loading_stops))
                    .subscribe(new NetworkSubscriber<ArrayList<Stop>>(this) {
                        @Override
                        public void onCompleted() {
                            hideLoading();
                            configureStops();
                        }

                        @Override
                        public void onError(Throwable e) {
                            hideLoading();
                            ToastFactory.showErrorToast(SearchStopsActivity.this,
                                    R.string.no_stops_retry);
                            super.onError(e);
                        }

                        @Override
                        public void onNext(ArrayList<Stop> stops) {
                            totalCurrStops = stops;
                            currentStops = new ArrayList<>(totalCurrStops);
                        }
                    });
            subscribe(subscription);
        } else {
            // Destinations are keyed by the preset stop, so this branch needs a "choice" extra.
            Subscription subscription = api.getStopPointApi()
                    .getDestinations(mPreset.getId())
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(() -> showLoading(R.string.loading_stops))
                    .subscribe(new NetworkSubscriber<ArrayList<Stop>>(this) {
                        @Override
                        public void onCompleted() {
                            hideLoading();
                            configureStops();
                        }

                        @Override
                        public void onError(Throwable e) {
                            hideLoading();
                            ToastFactory.showErrorToast(SearchStopsActivity.this,
                                    R.string.no_stops_retry);
                            super.onError(e);
                        }

                        @Override
                        public void onNext(ArrayList<Stop> stops) {
                            totalCurrStops = stops;
                            currentStops = new ArrayList<>(totalCurrStops);
                        }
                    });
            subscribe(subscription);
        }
    }

    private void showLoading(@StringRes int message) {
        mLoadingMessage.setText(message);
        mLoading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mLoading.setVisibility(View.GONE);
    }

    /**
     * Null positions are ignored. The user marker is created on the first fix and moved on every
     * one after. The camera zooms to the user at 16 just once, and only when the map is ready and
     * no preset stop is set.
     */
    @Override
    public void onNewCurrentLatLng(LatLng position) {
        if (position != null) {
            userLocation = position;
            if (userMarker == null) {
                addUserMarker();
            }
            userMarker.setPosition(userLocation);
            if (isNeedFirstZoom && map != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 16.0f));
                isNeedFirstZoom = false;
            }
        }
    }

    /**
     * The position indexes currentStops, the same list the adapter displays, so it matches the
     * tapped row even after filtering.
     */
    private AdapterView.OnItemClickListener cityListListener = (parent, view, position, id) -> {
        Stop selected = currentStops.get(position);
        selectStop(selected);
    };

    /**
     * Shows each stop's name and code in a row. It keeps the list given to setStopsList without
     * copying it, so setStopsList must be called before the list view asks for a count. Item ids
     * are simply positions.
     */
    public static class PickupAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<Stop> stops;

        public PickupAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return stops.size();
        }

        public void setStopsList(List<Stop> stops) {
            this.stops = stops;
        }

        @Override
        public Stop getItem(int position) {
            return stops.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused, and only inflated when none is supplied.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_pickup_list, parent, false);
            }
            TextView name = (TextView) convertView.findViewById(R.id.pickup_name);
            TextView code = (TextView) convertView.findViewById(R.id.pickup_code);
            Stop stop = stops.get(position);
            name.setText(stop.getName());
            code.setText(stop.getCode());

            return convertView;
        }
    }

    /**
     * Sets up the suggest-route footer, which starts hidden. afterTextChanged shows it when a
     * search matches no stop. Tapping it opens NewRouteActivity with the last typed text.
     */
    private void setupFooter() {

        suggestRoute.setOnClickListener((v) -> {
            Intent intent = new Intent(SearchStopsActivity.this, NewRouteActivity.class);
            intent.putExtra("new_src_suggestion", userSrcInput);
            startActivity(intent);
        });

        TextView textView8 = (TextView) suggestRoute.findViewById(R.id.textView8);
        textView8.setText(getString(R.string.search_stops_suggest_route_we_are_not_there));

        TextView textView10 = (TextView) suggestRoute.findViewById(R.id.textView10);
        textView10.setText(getString(R.string.route_list_request_new_route).toUpperCase());

        suggestRoute.setVisibility(View.GONE);
    }

    /**
     * Filtering runs here, on the main thread, after every edit of the search field.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        unsubscribeFromAll();

        String str = search.getText().toString();
        boolean flag = false;

        // An empty query restores every stop.
        if (TextUtils.isEmpty(str)) {
            if (currentStops != null) {
                currentStops.clear();
                currentStops.addAll(totalCurrStops);
            }
            adapter.notifyDataSetChanged();
        } else {
            // A stop matches when its name, code and landmark joined together, with null parts
            // skipped, contain the query, ignoring case. For example, name "Central Park", code
            // "CP1" and landmark null give "central parkcp1". The query "parkcp" then matches,
            // because the joined text spans the boundary between name and code.
            if (currentStops != null) {
                currentStops.clear();
                for (int i = 0; i < totalCurrStops.size(); i++) {
                    String selectedMachinOption = "";
                    Stop stop = totalCurrStops.get(i);
                    if (stop != null) {
                        if (stop.getName() != null) {
                            selectedMachinOption += stop.getName();
                        }
                        if (stop.getCode() != null) {
                            selectedMachinOption += stop.getCode();
                        }
                        if (stop.getLandmark() != null) {
                            selectedMachinOption += stop.getLandmark();
                        }
                        boolean isContain = selectedMachinOption.toLowerCase()
                                .contains(str.toLowerCase());
                        if (isContain) {
                            currentStops.add(stop);
                        }
                    }
                }
                // The footer flag is set only when a non-empty query matches no stop at all.
                flag = (currentStops != null && currentStops.size() == 0);
            }
            adapter.notifyDataSetChanged();
        }

        userSrcInput = str;
        if (flag) {
            suggestRoute.setVisibility(View.VISIBLE);
        } else {
            suggestRoute.setVisibility(View.GONE);
        }
        // Keeps the map markers in step with the filtered list.
        updateMarkers();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Only request code 1234 is handled. A grant is passed to the superclass, and a denial or an
     * empty result opens the permission screen. Other request codes go nowhere.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == 1234) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            } else {
                Intents.openPermissionActivity(this);
            }
        }
    }

    /**
     * Wraps the context with Calligraphy so inflated text views use the configured fonts.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * The close button clears the search text, and through afterTextChanged that restores the full
     * list and markers.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.img_zoom:
                if (!isMapExtend) {
                    expandMap();
                } else {
                    reduceMap();
                }
                break;
            case R.id.lin_close:
                search.setText("");
                break;
            case R.id.lay_search:
                lin_close.setVisibility(View.GONE);
                search.clearFocus();
                break;
            case R.id.img_up_arrow:
                // Shows the search panel again like reduceMap, but leaves the zoom button icon
                // unchanged.
                isMapExtend = false;
                lin_search.setVisibility(View.VISIBLE);
                lin_search_result.setVisibility(View.VISIBLE);
                lin_up_arrow.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the search panel and results so the map fills the screen, and swaps the zoom icon to
     * zoom-out.
     */
    private void expandMap() {
        isMapExtend = true;
        zoomBtn.setImageResource(R.drawable.zoomout);
        lin_search.setVisibility(View.GONE);
        lin_search_result.setVisibility(View.GONE);
        lin_up_arrow.setVisibility(View.VISIBLE);
    }

    private void reduceMap() {
        isMapExtend = false;
        zoomBtn.setImageResource(R.drawable.zoomin);
        lin_search.setVisibility(View.VISIBLE);
        lin_search_result.setVisibility(View.VISIBLE);
        lin_up_arrow.setVisibility(View.GONE);
    }

    /**
     * Runs inside the map callback once the map is ready. It clears the map, then centres on the
     * user at zoom 16 when the position is known. It then builds the cluster manager, wires it to
     * the camera and marker events, and adds the stop markers.
     */
    private void initCluster() {
        map.clear();

        if (userLocation != null) {
            CameraUpdate zoom = CameraUpdateFactory.newLatLng(userLocation);
            CameraUpdate zoomTo = CameraUpdateFactory.zoomTo(16f);
            map.moveCamera(zoom);
            map.animateCamera(zoomTo);
        }

        // clusterManager must be assigned before StopRenderer is built, because the renderer's
        // constructor passes this field to its superclass.
        clusterManager = new ClusterManager<>(this, map);
        clusterManager.setRenderer(new StopRenderer());
        // Returning false lets the map's default handling run. The first tap on a stop only marks
        // its title as expanded, so its name shows. A second tap on the same item selects the
        // stop. Items with an empty name are never selected.
        clusterManager.setOnClusterItemClickListener((item) -> {
            if (item.name.length() == 0) return false;
            if (!item.titleExpanded) {
                item.titleExpanded = true;
                return false;
            } else {
                selectStop(item.getId());
                return false;
            }
        });
        // Camera changes let the manager recluster as the zoom changes. Marker taps are routed
        // through it to the listener above.
        map.setOnCameraChangeListener(clusterManager);
        map.setOnMarkerClickListener(clusterManager);

        updateMarkers();
    }

    /**
     * Adds the marker once, and only when a position is known. Later fixes move the existing
     * marker.
     */
    private void addUserMarker() {
        if (userLocation != null && userMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions().title("")
                    .position(userLocation)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.user));
            userMarker = map.addMarker(markerOptions);
        }
    }

    /**
     * Does nothing until initCluster has created the manager. It then rebuilds every item from
     * currentStops, skipping nulls, and calls cluster() to redraw.
     */
    private void updateMarkers() {
        if (clusterManager != null) {
            clusterManager.clearItems();
            addUserMarker();
            if (currentStops != null) {
                for (Stop stop : currentStops) {
                    if (stop == null) continue;
                    clusterManager.addItem(new StopItem(stop.getId(), stop.getLat(), stop.getLng(),
                            stop.getName(), stop.getCode()));
                }
            }
            clusterManager.cluster();
        }
    }

    /**
     * One map item per stop. equals and hashCode use position, name and code, but not id or
     * titleExpanded, so an item rebuilt for the same stop is an equal key in markersBitmap.
     */
    public class StopItem implements ClusterItem {
        private final String id;
        private final LatLng position;
        private final String name;
        private final String code;
        /**
         * Per-item tap state. Items recreated by updateMarkers start unexpanded again.
         */
        private boolean titleExpanded;

        public StopItem(String id, double lat, double lng, String name, String code) {
            this.id = id;
            position = new LatLng(lat, lng);
            this.name = name;
            this.code = code;
            titleExpanded = false;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StopItem stopItem = (StopItem) o;

            if (!position.equals(stopItem.position)) return false;
            if (name != null ? !name.equals(stopItem.name) : stopItem.name != null) return false;
            return !(code != null ? !code.equals(stopItem.code) : stopItem.code != null);

        }

        @Override
        public int hashCode() {
            int result = position.hashCode();
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (code != null ? code.hashCode() : 0);
            return result;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Draws each stop as an icon showing its code, built from a single inflated view that
     * IconGenerator reuses. Finished icons are cached in markersBitmap.
     */
    private class StopRenderer extends DefaultClusterRenderer<StopItem> {
        private final IconGenerator iconGenerator = new IconGenerator(getApplicationContext());
        private final View stopView;
        private final TextView stopName;

        public StopRenderer() {
            super(getBaseContext(), map, clusterManager);
            stopView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.custom_marker, null);
            stopName = (TextView) stopView.findViewById(R.id.marker_name);
            // With no background, the icon is only the custom view.
            iconGenerator.setContentView(stopView);
            iconGenerator.setBackground(null);
        }

        @Override
        protected void onBeforeClusterItemRendered(StopItem item, MarkerOptions markerOptions) {
            // A cache miss means there is no entry, or the weak reference has been cleared. The
            // shared view then gets this item's code and a new bitmap is made and stored.
            WeakReference<Bitmap> bitmapWeakReference = markersBitmap.get(item);
            if (bitmapWeakReference == null || bitmapWeakReference.get() == null) {
                stopName.setText(item.code);

                Bitmap b = iconGenerator.makeIcon();
                WeakReference<Bitmap> newReference = new WeakReference<>(b);

                markersBitmap.put(item, newReference);

                // The icon and the stop-name title are applied only while the bitmap is
                // unrecycled. Otherwise the default marker icon stays.
                if (!b.isRecycled()) {
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(b)).title(item.name);
                }
            } else {
                Bitmap b = bitmapWeakReference.get();
                if (!b.isRecycled()) {
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(b)).title(item.name);
                }
            }
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render as a cluster only when it holds more than two stops.
            return cluster.getSize() > 2;
        }

    }

    /**
     * Optionally clears the map first. Each cached bitmap still alive is then recycled and its
     * reference cleared, and finally the cache is emptied.
     */
    private void recycleBitmaps(boolean clearMap) {
        if (map != null && clearMap) {
            map.clear();
        }
        if (markersBitmap != null) {
            for (WeakReference<Bitmap> bitmapWeakReference : markersBitmap.values()) {
                Bitmap b = bitmapWeakReference.get();
                if (b != null) {
                    b.recycle();
                    bitmapWeakReference.clear();
                }
            }
            markersBitmap.clear();
        }
    }

    /**
     * Positions arrive through onNewCurrentLatLng instead, so this callback does nothing.
     */
    @Override
    public void onNewCurrentLocation(Location location) {

    }

    @Override
    public void getLastLocation(LatLng latLng) {

    }

    /**
     * Location updates stop before the cluster items are cleared. The map is cleared before the
     * cached marker bitmaps are recycled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        headerWidget.onDestroy();

        analyticsProvider.endLogOpenScreen();

        locationProvider.stopLocationUpdates(this);
        if (clusterManager != null) {
            clusterManager.clearItems();
        }

        recycleBitmaps(true);
    }
}
