/*
 * Lets the user pick a location, either by panning a map under a fixed centre pin or by choosing a
 * search suggestion, and returns it as a Place holding the coordinates and address. onCreate
 * checks the location permission, reads the intent, wires the views, asks for one current-location
 * fix and loads the map, then pre-fills any place passed in. Camera callbacks turn the map centre
 * into an address through the Geocoder, and the text box feeds debounced queries to the Places
 * autocomplete service. The fields selectedLatLng and selectedAddress are shared by all these
 * paths, are cleared whenever the camera starts moving, and are what the done button sends back.
 */
package com.calnovo.customer.activities.signuprevamp;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBufferResponse;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.location.places.PlaceBufferResponse;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.BaseCustomerMapActivity;
import com.calnovo.customer.rx.RxEditText;
import com.calnovo.customer.rx.RxOnTextChanged;
import com.calnovo.customer.utils.SingleShotLocationProvider;
import com.calnovo.models.Place;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The activity registers itself for each camera event and the map-loaded callback, and those drive
 * the pin animations and the address lookups.
 */
public class MapLocationSelectActivity extends BaseCustomerMapActivity
        implements OnMapReadyCallback
        , GoogleMap.OnCameraMoveCanceledListener
        , GoogleMap.OnCameraMoveStartedListener
        , GoogleMap.OnCameraIdleListener
        , GoogleMap.OnCameraMoveListener
        , GoogleMap.OnMapLoadedCallback {

    /**
     * Intent extra key for the screen's location type; its value fills the header text and chooses
     * the analytics event and the pin's enabled state.
     */
    public static final String LOCATION_TYPE = "type";
    public static final String LOCATION_HOME = "Home";
    public static final String LOCATION_WORK = "Office";
    /**
     * Style handed to getFullText so suggestion text is built with normal, unbolded spans.
     */
    private static final CharacterStyle STYLE_NORMAL = new StyleSpan(Typeface.NORMAL);
    /**
     * Key used both to read a starting place from the intent and to put the chosen place into the
     * result.
     */
    public static final String PLACE = "PLACE";
    private static final String TAG = "MapLocationSelectActivity";
    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";
    /**
     * Saved MapView state restored from savedInstanceState, or null on a fresh start.
     */
    private Bundle mapViewBundle;
    /**
     * True while the suggestion list covers the map; it changes how clear and back behave.
     */
    private boolean isListOpen;
    private EditText locationText;
    private TextView locationHeader;
    private FloatingActionButton done;
    private ImageView back, clear;
    private String locationHeaderInput;
    private View locationPin, locationPulse, mapMask, listMask;
    private GoogleApiClient googleApiClient;
    private GeoDataClient mGeoDataClient;
    private RecyclerView locationRecyclerView;
    private List<AutocompletePrediction> autocompletePredictionList;
    private LocationsAdapter locationsAdapter;
    /**
     * Where the map first centres: the intent's place if given, otherwise the first location fix.
     */
    private LatLng initialLatlng;
    private GoogleMap googleMap;
    /**
     * Set only once the map has finished loading; camera moves are skipped until then.
     */
    private boolean mapReady;
    private Animation pulseAnimation, pinPickAnimation, pinDropAnimation;
    /**
     * True until the first camera idle, so the initial positioning reveals the map rather than
     * animating the pin.
     */
    private boolean initialAnimation = true;
    private MapView mapView;
    private TextView poweredByGoogle;
    @Inject
    private LoginPreferences loginPreferences;
    /**
     * When true, the next debounced text change is ignored, so text set after a selection does not
     * start a new search; each emission resets it to false.
     */
    private boolean isPlaceSelected = true;
    /**
     * Chosen coordinates, kept in step with selectedAddress; both become null while the camera
     * moves or when a place lookup fails.
     */
    private LatLng selectedLatLng;
    private String selectedAddress;
    /**
     * Starting place read from the intent extras, or null.
     */
    private Place place;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_location_select);
        // finish only marks the activity to close; the setup calls below still run either way.
        checkLocationPermission();
        getIntentData();
        initializeVariables(savedInstanceState);
        setViews();
        attachListeners();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachListeners() {
        // Captured so the lambdas and anonymous classes below can reach the activity's fields and
        // methods.
        final MapLocationSelectActivity activity = this;
        done.setOnClickListener(v -> {

            // A null address means the camera moved, a lookup failed, or nothing was found, so
            // there is no location to return yet.
            if (selectedAddress != null ) {
                // The result carries only coordinates and the address text; the two other
                // constructor arguments stay null.
                Place address = new Place(null,selectedLatLng,null,selectedAddress);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putParcelable(PLACE, address);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.hold, R.anim.anim_slide_out_right);

            } else {
                Toasty.error(activity, "Please select a valid location").show();
            }
        });


        // Gaining focus, whether by tapping or otherwise, opens the suggestion list over the map.
        locationText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == locationText && hasFocus) {
                    showList();
                }

            }
        });
        locationText.setOnClickListener(v -> activity.textBoxFocus());

        // The clear icon follows the text at once, while the search below waits for 300 ms of
        // typing to pause.
        subscribe(RxEditText.onTextChange(new RxOnTextChanged(locationText) {
            @Override
            public void onTextChanged(String text) {
                if (text.length() > 0)
                    clear.setVisibility(View.VISIBLE);
                else
                    clear.setVisibility(View.INVISIBLE);
            }
        })
                .debounce(300, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(String s) {
                        if (!isPlaceSelected) {
                            // Three or more characters start a search; "ab" only resets the list
                            // to its hidden placeholder, while "abc" calls getPredictions.
                            if (s.length() > 2) {
                                getPredictions(s);
                            } else {
                                locationsAdapter.hideNoLocation();
                                poweredByGoogle.setVisibility(View.GONE);
                            }
                        }
                        // Resetting here means a selection suppresses just the one emission that
                        // follows it.
                        isPlaceSelected = false;
                    }
                }));

        // Clearing with the list open keeps the last selection, so back can restore its text; with
        // the list closed the selection is dropped as well.
        clear.setOnClickListener(v -> {
            activity.locationText.setText("");
            activity.locationText.setHint(R.string.enter_location);
            if (!activity.isListOpen) {
                selectedLatLng = null;
                selectedAddress = null;
            }
        });

        // Back leaves without a place, giving RESULT_CANCELED and an empty intent.
        back.setOnClickListener(v -> {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            overridePendingTransition(R.anim.hold, R.anim.anim_slide_out_right);
        });
    }

    /**
     * Reverses showList: the map takes gestures again and the done button returns.
     */
    private void hideList() {
        done.setVisibility(View.VISIBLE);
        isListOpen = false;
        locationRecyclerView.setVisibility(View.GONE);
        poweredByGoogle.setVisibility(View.GONE);
        listMask.setVisibility(View.GONE);
        mapView.setFocusable(true);
        mapView.setEnabled(true);
        if (googleMap != null)
            googleMap.getUiSettings().setScrollGesturesEnabled(true);
    }

    /**
     * While the list is open the map is disabled and cannot scroll, and done is hidden so no
     * half-entered search can be submitted.
     */
    private void showList() {
        isListOpen = true;
        done.setVisibility(View.GONE);
        locationRecyclerView.setVisibility(View.VISIBLE);
        poweredByGoogle.setVisibility(View.VISIBLE);
        listMask.setVisibility(View.VISIBLE);
        mapView.setFocusable(false);
        mapView.setEnabled(false);
        if (googleMap != null)
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
    }

    private void setViews() {
        // The string resource is a format whose argument is the type from the intent, such as
        // Office.
        locationHeader.setText(String.format(getString(R.string.locating_your_address), locationHeaderInput));
        locationText.setHint(getString(R.string.fetching_your_current_location));
        // Only the Office type puts the pin view into its disabled state; every other type,
        // including none, leaves it enabled.
        if (Objects.equals(locationHeaderInput, LOCATION_WORK)) {
            locationPin.setEnabled(false);
        } else {
            locationPin.setEnabled(true);
        }
        // Moving focus to the header keeps the text box from opening the list as soon as the
        // screen appears.
        locationText.clearFocus();
        locationHeader.requestFocus();
        // A place passed in is taken as already chosen, and setting initialLatlng here stops the
        // location fix from re-centring the map.
        if (place != null) {
            locationText.setText(place.getAddress());
            initialLatlng = place.getLocation();
            selectedAddress = place.getAddress();
            selectedLatLng = place.getLocation();
            isPlaceSelected = true;
        }

        // The screen always starts with the list closed and the map usable.
        hideList();
    }

    /**
     * Without fine location permission the screen closes straight away with the slide-out
     * animation.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            finish();
            overridePendingTransition(R.anim.hold, R.anim.anim_slide_out_right);
        }
    }

    @SuppressLint("MissingPermission")
    private void initializeVariables(Bundle savedInstanceState) {
        back = findViewById(R.id.back_btn);
        locationText = findViewById(R.id.location_text);
        locationHeader = findViewById(R.id.location_header);
        done = findViewById(R.id.done);
        clear = findViewById(R.id.clear);
        locationPin = findViewById(R.id.location_pin);
        locationPulse = findViewById(R.id.location_pulse);
        mapMask = findViewById(R.id.map_mask);
        listMask = findViewById(R.id.list_mask);
        poweredByGoogle = findViewById(R.id.poweredBy);

        final MapLocationSelectActivity activity = this;
        // Only the first fix is used, and only when no place came from the intent;
        // setGoogleMapInitial also waits for the map to load.
        SingleShotLocationProvider.requestSingleUpdate(this, coordinates -> {
            if (activity.initialLatlng == null) {
                activity.initialLatlng = new LatLng(coordinates.latitude, coordinates.longitude);
                setGoogleMapInitial();
            }
        });

        // The client is managed against this activity, and onResume and onPause connect and
        // disconnect it.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, null)
                .addApi(Places.GEO_DATA_API)
                .build();

        // Autocomplete and place-detail lookups go through this client.
        mGeoDataClient = Places.getGeoDataClient(this);

        locationRecyclerView = findViewById(R.id.list_recyclerView);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);

        dividerItemDecoration.setDrawable(this.getResources().getDrawable(R.drawable.item_seperator));

        // Tapping a suggestion writes its full text into the box, looks up its coordinates, closes
        // the list, and drops focus and the keyboard.
        locationsAdapter = new LocationsAdapter(autocompletePredictionList, (prediction, index) -> {
            locationText.setText(String.valueOf(prediction.getFullText(STYLE_NORMAL)));
            getPlace(prediction);
            activity.hideList();
            activity.textBoxFocusReset();
        });
        locationRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        locationRecyclerView.setAdapter(locationsAdapter);
        locationRecyclerView.addItemDecoration(dividerItemDecoration);


        mapView = findViewById(R.id.mapView);
        // Reset first so a fresh start passes null to the MapView.
        mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }
        mapView.onCreate(mapViewBundle);
        // onMapReady is called back once the map object exists.
        mapView.getMapAsync(this);
    }

    /**
     * Calls made before the map has loaded are dropped, not queued.
     */
    private void setLocationOnMap(LatLng latLng) {
        if (mapReady)
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
    }

    /**
     * Opens the list and moves focus into the text box, which lets the keyboard come up for
     * typing.
     */
    public void textBoxFocus() {
        showList();
        locationHeader.clearFocus();
        locationText.requestFocus();
    }

    public void textBoxFocusReset() {
        locationHeader.requestFocus();
        locationText.clearFocus();
        hideSoftKeyboard(this);
    }

    /**
     * Hides the keyboard using the window token of whichever view has focus in the activity.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Asks for the place behind a suggestion's id; success sets the selection and pans the map
     * there, and failure clears the selection.
     */
    private void getPlace(AutocompletePrediction prediction) {
        final MapLocationSelectActivity activity = this;
        mGeoDataClient.getPlaceById(prediction.getPlaceId()).addOnFailureListener(e -> {
            Log.d(TAG, "onFailure: ");
            e.printStackTrace();
            activity.selectedLatLng = null;
            activity.selectedAddress = null;
        }).addOnSuccessListener((PlaceBufferResponse response) -> {
            // Only the first returned place is used.
            if (response != null && response.getCount() > 0) {
                com.google.android.gms.location.places.Place place = response.get(0);
                activity.selectedLatLng = place.getLatLng();
                activity.setLocationOnMap(selectedLatLng);
                activity.selectedAddress = String.valueOf(place.getAddress());
                // Marks the selection so the next debounced text change does not search again.
                activity.isPlaceSelected = true;
            }
            // The buffer is released after use, and also when it held no places.
            if (response != null)
                response.release();
        });
    }

    private void getPredictions(String query) {

        // Results are limited to one country, taken as the first two letters of the stored country
        // value in upper case.
        AutocompleteFilter autocompleteFilter = new AutocompleteFilter.Builder().setCountry(loginPreferences.getCountry().substring(0, 2).toUpperCase()).build();
        final MapLocationSelectActivity activity = this;
        mGeoDataClient
                .getAutocompletePredictions(query, null, autocompleteFilter)
                .addOnSuccessListener(response -> {
                    // The predictions are frozen into a list before the buffer is released on the
                    // next line, so they stay readable afterwards.
                    activity.setSugesstionList(activity.getAutoCompleteList(response));
                    Log.d(TAG, response.toString());
                    response.release();
                })
                .addOnFailureListener(e -> Log.d(TAG, e.toString()));
    }

    /**
     * An empty or null list shows the no-results row; otherwise the rows are replaced.
     */
    private void setSugesstionList(List<AutocompletePrediction> list) {
        autocompletePredictionList = list;
        if (autocompletePredictionList != null && autocompletePredictionList.size() > 0) {
            updateData();

        } else {
            updateNoResultsFound();
        }
    }

    private void updateNoResultsFound() {
        // Setting data to null makes getItemCount substitute a single "No Results found..."
        // placeholder.
        locationsAdapter.data = null;
        locationsAdapter.notifyDataSetChanged();
        // The attribution appears only while the list mask is up, which is while the list is open.
        if (listMask.getVisibility() == View.VISIBLE) {
            poweredByGoogle.setVisibility(View.VISIBLE);
        }
    }

    private void updateData() {
        if (locationsAdapter != null) {
            locationsAdapter.data = autocompletePredictionList;
            locationsAdapter.notifyDataSetChanged();
            if (listMask.getVisibility() == View.VISIBLE) {
                poweredByGoogle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each prediction is frozen into a copy that does not depend on the response buffer.
     */
    private List<AutocompletePrediction> getAutoCompleteList(AutocompletePredictionBufferResponse results) {
        List<AutocompletePrediction> list = new ArrayList<>();
        for (int i = 0; i < results.getCount(); i++) {
            list.add(results.get(i).freeze());
        }
        return list;
    }

    private void getIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A missing type gives an empty string, which is neither Home nor Office.
                locationHeaderInput = extras.getString(LOCATION_TYPE, "");

                place = extras.getParcelable(PLACE);

            }
        }
    }

    /**
     * The animation is built on first use and reused; fill-after holds its final frame.
     */
    private void startLocationPulse() {
        if (pulseAnimation == null) {
            pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_pulse_effect);
            pulseAnimation.setFillAfter(true);
        }
        locationPulse.setVisibility(View.VISIBLE);
        locationPulse.startAnimation(pulseAnimation);
    }

    /**
     * Clearing the animation and hiding the view stops the pulse while the pin is lifted or the
     * screen is paused.
     */
    private void stopLocationPulse() {
        locationPulse.clearAnimation();
        locationPulse.setVisibility(View.GONE);
    }

    /**
     * Lifts the pin while the camera moves; it is loaded once, eases out and keeps its end
     * position until dropPin.
     */
    private void pickUpPin() {
        if (pinPickAnimation == null) {
            pinPickAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_pin_pick_up);
            pinPickAnimation.setInterpolator(new DecelerateInterpolator());
            pinPickAnimation.setFillAfter(true);
        }
        locationPin.startAnimation(pinPickAnimation);
    }

    /**
     * Drops the pin back when the camera settles or a move is cancelled; it speeds up as it falls.
     */
    private void dropPin() {
        if (pinDropAnimation == null) {
            pinDropAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_pin_drop);
            pinDropAnimation.setInterpolator(new AccelerateInterpolator());
            pinDropAnimation.setFillAfter(true);
        }
        locationPin.startAnimation(pinDropAnimation);
    }

    /**
     * Uncovers the map the first time the camera comes to rest.
     */
    private void showMapWithAnimation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The reveal circle grows from the middle of the map; on a 1080 by 1920 view it starts
            // at 540, 960.
            int cx = mapView.getMeasuredWidth() / 2;
            int cy = mapView.getMeasuredHeight() / 2;

            // Half the larger of the map width and the mask height; with the sizes above this is
            // 960.
            int finalRadius = Math.max(mapView.getWidth(), mapMask.getHeight()) / 2;

            Animator anim =
                    ViewAnimationUtils.createCircularReveal(mapView, cx, cy, 0, finalRadius);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The mask hides as soon as the reveal begins, so the growing circle of map
                    // shows through.
                    mapMask.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            anim.setDuration(500);
            anim.start();
        } else {
            // On older versions there is no circular reveal, so the mask is hidden and its alpha
            // faded over the same 500 ms.
            mapMask.setVisibility(View.GONE);
            mapMask.animate().alpha(0.0f).setDuration(500).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The event name follows the type from the intent; anything other than Office is logged as
        // Home.
        if (Objects.equals(locationHeaderInput, LOCATION_WORK)) {
            MyWebengage.logEvent("Home Work: Work Map Screen Open");
        } else {
            MyWebengage.logEvent("Home Work: Home Map Screen Open");
        }

        mapView.onResume();
        // Each resume restarts the pulse under the pin, and onPause stops it again.
        startLocationPulse();
        googleApiClient.connect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    protected void onPause() {
        // The MapView is paused before the superclass, then the pulse stops and the client
        // disconnects if it is connected.
        mapView.onPause();
        super.onPause();
        stopLocationPulse();
        if (googleApiClient.isConnected())
            googleApiClient.disconnect();
    }

    @Override
    public void onBackPressed() {
        // With the list open, back only closes it and puts the text back to the last selected
        // address, which may be null.
        if (!isListOpen)
            super.onBackPressed();
        else {
            hideList();
            locationText.setText(selectedAddress);
        }
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // MapView state is nested in its own bundle under MAP_VIEW_BUNDLE_KEY, and
        // initializeVariables reads it back.
        Bundle bundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY);
        if (bundle == null) {
            bundle = new Bundle();
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, bundle);
        }
        mapView.onSaveInstanceState(bundle);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        this.googleMap = googleMap;
        // The map is only marked ready once it has loaded; see onMapLoaded.
        this.googleMap.setOnMapLoadedCallback(this);
    }

    /**
     * Both the map load and the first location fix call this method; only the later of the two
     * passes the check and positions the map.
     */
    private void setGoogleMapInitial() {
        if (initialLatlng != null && mapReady)
            setGoogleMap(initialLatlng, false);
    }

    @SuppressLint("MissingPermission")
    private void setGoogleMap(LatLng source, boolean animate) {
        // Tilt is turned off and the device location dot is turned on.
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.setMyLocationEnabled(true);
        // The camera listeners are set before the camera is positioned, so this first positioning
        // can already reach them.
        googleMap.setOnCameraMoveCanceledListener(this);
        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnCameraMoveListener(this);
        // Both branches use zoom 16; the only caller passes false, so the camera jumps without
        // animation.
        if (animate)
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(source, 16));
        else
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(source, 16));
        // The address bar is filled right away for the starting point, without waiting for the
        // camera to settle.
        setAddressBar(source);
    }

    /**
     * Looks up at most one address for the point and uses its first address line for the text box
     * and the selection.
     */
    private void setAddressBar(LatLng source) {
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(this, Locale.getDefault());
        try {
            addresses = geocoder.getFromLocation(source.latitude, source.longitude, 1);
            // A null or empty result or an IOException leaves the text, selectedLatLng and
            // selectedAddress as they were.
            if (addresses != null && addresses.size() > 0) {
                String address = addresses.get(0).getAddressLine(0);
                locationText.setText(address);
                selectedLatLng = new LatLng(source.latitude, source.longitude);
                selectedAddress = address;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A cancelled move still settles the pin back into place.
     */
    @Override
    public void onCameraMoveCanceled() {
        Log.d(TAG, "onCameraMoveCanceled: ");
        dropPin();
    }

    @Override
    public void onCameraMoveStarted(int i) {
        Log.d(TAG, "onCameraMoveStarted: ");
        // Any camera move makes the old selection stale, so done will refuse until a new address
        // is found.
        selectedLatLng = null;
        selectedAddress = null;
        // During the first positioning the text, pulse and pin are left alone; afterwards the box
        // shows an identifying hint and the pin lifts.
        if (!initialAnimation) {
            locationText.setText("");
            locationText.setHint(R.string.identifying_location);
            stopLocationPulse();
            pickUpPin();
        }
    }

    @Override
    public void onCameraIdle() {
        Log.d(TAG, "onCameraIdle: ");
        // The first idle reveals the map and turns the flag off, and later idles restart the pulse
        // and drop the pin.
        if (initialAnimation) {
            showMapWithAnimation();
            initialAnimation = false;
        } else {
            startLocationPulse();
            dropPin();
        }
        // Every idle, the first included, looks up the address at the map centre and fills the
        // selection from it.
        setAddressBar(googleMap.getCameraPosition().target);
    }

    @Override
    public void onCameraMove() {
        Log.d(TAG, "onCameraMove: ");
    }

    @Override
    public void onMapLoaded() {
        // From here on setLocationOnMap can move the camera, and the initial positioning may run
        // if a location is already known.
        mapReady = true;
        setGoogleMapInitial();
    }

    /**
     * Shows suggestions, plus a single placeholder row when there are none; a row whose place id
     * is null counts as the placeholder.
     */
    class LocationsAdapter extends RecyclerView.Adapter<LocationsAdapter.BaseViewHolder> {
        private static final int TYPE_NO_LOCATION = 0;
        private static final int TYPE_LOCATION = 1;
        private List<AutocompletePrediction> data;
        private ClickListener clickListener;

        LocationsAdapter(List<AutocompletePrediction> data, ClickListener listener) {
            this.data = data;
            clickListener = listener;
        }

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_NO_LOCATION) {
                return new NoLocationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location_not_found, parent, false));
            } else {
                return new LocationsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location_map, parent, false));
            }

        }

        @Override
        public int getItemViewType(int position) {
            // Real predictions carry a place id, while both placeholder rows return null, so they
            // get the no-location layout.
            if (data.get(position).getPlaceId() == null)
                return TYPE_NO_LOCATION;
            else
                return TYPE_LOCATION;
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder parentHolder, int position) {
            parentHolder.onBind(data.get(position), position);
        }

        /**
         * When data is null, a placeholder with the text "No Results found..." is put in and
         * counted, so the list shows one row.
         */
        @Override
        public int getItemCount() {
            if (data != null)
                return data.size();
            else {
                data = new ArrayList<>();
                data.add(new AutocompletePrediction() {
                    @Override
                    public CharSequence getPrimaryText(@Nullable CharacterStyle characterStyle) {
                        return null;
                    }

                    @Override
                    public CharSequence getSecondaryText(@Nullable CharacterStyle characterStyle) {
                        return null;
                    }

                    @Override
                    public CharSequence getFullText(@Nullable CharacterStyle characterStyle) {
                        return "No Results found...";
                    }

                    @Nullable
                    @Override
                    public List<Integer> getPlaceTypes() {
                        return null;
                    }

                    @Override
                    public AutocompletePrediction freeze() {
                        return null;
                    }

                    @Override
                    public boolean isDataValid() {
                        return false;
                    }

                    @Nullable
                    @Override
                    public String getPlaceId() {
                        return null;
                    }
                });
                return data.size();
            }

        }

        /**
         * Swaps in a placeholder whose full text is null; NoLocationViewHolder hides that row, so
         * the list looks empty without being null.
         */
        public void hideNoLocation() {
            data = new ArrayList<>();
            data.add(new AutocompletePrediction() {
                @Override
                public CharSequence getPrimaryText(@Nullable CharacterStyle characterStyle) {
                    return null;
                }

                @Override
                public CharSequence getSecondaryText(@Nullable CharacterStyle characterStyle) {
                    return null;
                }

                @Override
                public CharSequence getFullText(@Nullable CharacterStyle characterStyle) {
                    return null;
                }

                @Nullable
                @Override
                public List<Integer> getPlaceTypes() {
                    return null;
                }

                @Override
                public AutocompletePrediction freeze() {
                    return null;
                }

                @Override
                public boolean isDataValid() {
                    return false;
                }

                @Nullable
                @Override
                public String getPlaceId() {
                    return null;
                }
            });
            notifyDataSetChanged();
        }

        /**
         * Lets the adapter bind both row kinds through one onBind call.
         */
        abstract class BaseViewHolder extends RecyclerView.ViewHolder {
            public BaseViewHolder(@NonNull View itemView) {
                super(itemView);
            }

            abstract void onBind(AutocompletePrediction prediction, int index);

        }

        class LocationsViewHolder extends BaseViewHolder {

            LocationsViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void onBind(AutocompletePrediction prediction, int index) {
                LinearLayout container = itemView.findViewById(R.id.item_location_cl);
                TextView textView = itemView.findViewById(R.id.item_location_text);
                // The click hands the bound prediction and its position to the listener given to
                // the adapter.
                container.setOnClickListener(v -> getAdapter().clickListener.onClick(prediction, index));
                textView.setText(prediction.getFullText(STYLE_NORMAL).toString());
            }

            private LocationsAdapter getAdapter() {
                return LocationsAdapter.this;
            }
        }

        class NoLocationViewHolder extends BaseViewHolder {
            NoLocationViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void onBind(AutocompletePrediction prediction, int index) {
                // A null full text means the hidden placeholder from hideNoLocation, and any other
                // text shows the no-results row.
                if (prediction.getFullText(STYLE_NORMAL) == null)
                    itemView.setVisibility(View.GONE);
                else
                    itemView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Callback for a tapped suggestion, giving the prediction and its row index.
     */
    interface ClickListener {
        void onClick(AutocompletePrediction prediction, int index);
    }
}
