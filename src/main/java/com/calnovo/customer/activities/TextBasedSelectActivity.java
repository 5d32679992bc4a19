/*
 * Lets a customer pick a pickup or destination point by typing a query, tapping a suggestion or
 * recent pick, tapping a saved home or work entry, using the current location, or choosing on a
 * map in StopPickerActivity. Typed text drives the place adapter's filter. A tapped suggestion is
 * resolved by place ID through the Places GeoDataApi, and sendResult packs the place, address,
 * coordinates and display text into the result intent and closes the screen. Home and work come
 * from the stored profile; picking new ones updates the profile locally and then sends it to the
 * server. The GoogleApiClient connects in onStart and disconnects in onStop, and the adapter only
 * gets the client once it is connected.
 */
package com.calnovo.customer.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.PlaceArrayAdapter;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.constants.CityConfig;
import com.calnovo.customer.models.MapLocation;
import com.calnovo.customer.models.PlaceParcelable;
import com.calnovo.customer.utils.AddressSelectorUtils;
import com.calnovo.customer.widgets.MapStateListener;
import com.calnovo.customer.widgets.CalnoVoProgressBar;
import com.calnovo.entity.Profile;
import com.calnovo.navigation.CurrentLocationListener;
import com.calnovo.navigation.LocationProvider;
import com.calnovo.widget.ToastFactory;

import java.util.ArrayList;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Serves as its own Google API connection and failure listener, as the current-location listener
 * for the injected provider, and as the place adapter's loading callback, so the adapter drives
 * the search spinner and the results card.
 */
@ContentView(R.layout.activity_text_based_select)
public class TextBasedSelectActivity extends BaseCustomerActivity implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks, CurrentLocationListener, PlaceArrayAdapter.LoadingCallback {
    /**
     * Request code checked in onActivityResult; on RESULT_OK the API client is reconnected if it
     * is not already connected.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    private static final String TAG = "TextBasedSelectActivity";

    private static final long INTERVAL = 5 * 1000; /* 5 secs */
    private static final long FASTEST_INTERVAL = 2000; /* 2 sec */

    @InjectView(R.id.outer_layout)
    private RelativeLayout outerLayout;
    /**
     * Set from the "pickup" extra; true hides choose-on-map, changes the search hint and makes
     * sendResult report PICKUP_RESULT instead of DESTINATION_RESULT.
     */
    private boolean mPickupExtra;
    /**
     * Defaults to true when the extra is absent; false hides the current-location row.
     */
    private boolean mDisplayDestExtra;
    @Inject
    private Api mApi = null;
    @Inject
    private LoginPreferences mLoginPreferences = null;
    @Inject
    private PreferencesStorage mPreferencesStorage = null;
    @Inject
    private AnalyticsProvider mAnalyticsProvider = null;
    @Inject
    private LocationProvider locationProvider = null;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private GoogleMap mMap;
    private MapStateListener mMapStateListener;
    private boolean mDestinationExtra;
    @InjectView(R.id.et_search)
    private EditText etSearch;
    @InjectView(R.id.cv_search_bar)
    private CardView searchBar;
    @InjectView(R.id.result_list)
    private ListView resultList;
    private PlaceArrayAdapter mPlaceArrayAdapter;
    @InjectView(R.id.location_container)
    private CardView locationContainer;
    @InjectView(R.id.cv_result)
    private CardView cvResult;
    @InjectView(R.id.cv_user_location)
    private CardView cvUserLocation;
    @InjectView(R.id.home_selector)
    private LinearLayout homeSelector;
    @InjectView(R.id.work_selector)
    private LinearLayout workSelector;
    /**
     * Null until a valid saved or newly picked home exists; while null, tapping the home row opens
     * the picker instead of returning a result, and search hides the row.
     */
    private String homeLocation;
    private String workLocation;
    private LatLng homeLatLng;
    private LatLng workLatLng;
    /**
     * Read once from storage in onCreate; home and work edits are written into this object, saved
     * locally and then sent to the server.
     */
    private Profile customerProfile;
    @InjectView(R.id.home_tv)
    private TextView homeTV;
    @InjectView(R.id.work_tv)
    private TextView workTV;
    @InjectView(R.id.edit_home_icon)
    private ImageView editHomeIcon;
    @InjectView(R.id.edit_work_icon)
    private ImageView editWorkIcon;
    @InjectView(R.id.choose_your_location)
    private LinearLayout chooseYourLocation;
    @InjectView(R.id.choose_on_map)
    private LinearLayout chooseOnMap;
    @InjectView(R.id.iv_clear)
    private ImageView clearText;
    private GoogleApiClient mGoogleApiClient;
    @InjectView(R.id.pb_bar)
    private CalnoVoProgressBar searchProgessBar;
    private InputMethodManager mInputMethodManager;
    @InjectView(R.id.rl_loading)
    private RelativeLayout mLoading;
    @InjectView(R.id.tv_loading_message)
    private TextView mLoadingMessage;
    /**
     * Stays null until the provider reports a non-null location; the current-location click
     * handler reads it when tapped.
     */
    private LatLng currentLatLng = null;

    private ArrayList<PlaceArrayAdapter.PlaceAutocomplete> resultsAll = new ArrayList<>();
    /**
     * Recent picks, most recent first, kept to at most five entries; onCreate replaces this empty
     * list with the stored history.
     */
    private ArrayList<PlaceArrayAdapter.PlaceAutocomplete> resultHistory = new ArrayList<>();

    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped item moves to the head of history before the detail lookup starts, so it
            // is saved even if the lookup fails.
            hideKeyboard();
            final PlaceArrayAdapter.PlaceAutocomplete item = mPlaceArrayAdapter.getItem(position);
            updateHistoryItem(item);
            final String placeId = String.valueOf(item.mPlaceId);
            Log.i(TAG, "Selected: " + item.toString());
            // Details arrive asynchronously in mUpdatePlaceDetailsCallback, which closes the
            // screen with the place on success.
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId);
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
            Log.i(TAG, "Fetching details for ID: " + item.mPlaceId);
        }
    };

    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // A failed status or an empty buffer leaves the screen open with only a log entry; the
            // buffer is still released.
            if (!places.getStatus().isSuccess() || places.getCount() == 0) {
                Log.e(TAG, "PlaceParcelable query did not complete. Error: " +
                        places.getStatus().toString());
                places.release();
                return;
            }
            PlaceParcelable place;
            // A place that cannot be wrapped leaves the user on this screen with a toast. The
            // buffer is released on every path.
            try {
                // Only the first place in the buffer is used.
                place = new PlaceParcelable(places.get(0));
                sendResult(place, null, null, null);
            } catch (IllegalStateException e) {
                ToastFactory.showErrorToast(TextBasedSelectActivity.this, "Error: Please retry or choose nearby location");
                places.release();
                return;
            }
            places.release();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mAnalyticsProvider != null) {
            mAnalyticsProvider.startLogOpenScreen("Text Based Select screen");
            mAnalyticsProvider.logOpenScreenEvent("Text Based Select Screen");
        }

        // Location updates start here only when fine or coarse permission is already granted;
        // otherwise the runtime request is made and updates start in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showPermissionAlert();
        } else
            locationProvider.requestLocationUpdates(this, LocationProvider.Accuracy.HIGH_ACCURACY);
        // Shows the Play Services error dialog and closes the screen when the services are
        // unavailable.
        if (!isGooglePlayServicesAvailable()) {
            finish();
        }
        // This activity is both the connection and the failure listener; the adapter receives the
        // client only in onConnected.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(LocationServices.API)
                .enableAutoManage(this, this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Autocomplete is limited to the bounds of the preferred city stored in login preferences.
        LatLngBounds latLngBounds = CityConfig.getFor(mLoginPreferences.getPreferredCity()).getLatLngBounds();
        mPlaceArrayAdapter = new PlaceArrayAdapter(this, this, latLngBounds, null);

        resultList.setAdapter(mPlaceArrayAdapter);

        // Until a location arrives, tapping current location only shows a fetching toast;
        // onNewCurrentLocation replaces this listener with one that returns the coordinates.
        chooseYourLocation.setOnClickListener(view -> {
            ToastFactory.showInfoToast(TextBasedSelectActivity.this, getString(R.string.fetching_your_location));

        });

        Intent intent = getIntent();
        mPickupExtra = intent.getBooleanExtra("pickup", false);
        mDisplayDestExtra = intent.getBooleanExtra("display_dest", true);
        if (mPickupExtra) {
            chooseOnMap.setVisibility(View.GONE);
            etSearch.setHint(getString(R.string.enter_pickup));
        } else {
            // Map picking is offered only for destinations; its result comes back through
            // onActivityResult under DESTINATION_RESULT.
            chooseOnMap.setOnClickListener(view -> {
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.MAP_DESTINATION_CHOOSE_ON_MAP);
                openStopPicker(getString(R.string.destination), Intents.DESTINATION_RESULT);
            });
        }

        // The results card stays hidden until the adapter reports at least one result.
        cvResult.setVisibility(View.GONE);
        customerProfile = mPreferencesStorage.getProfile();
        //Populating home details
        String homePlace = customerProfile.getHomeLocation();
        String homeLat = customerProfile.getHomeLatitude();
        String homeLong = customerProfile.getHomeLongitude();
        // Home is shown only when the saved text and coordinates pass validation and both
        // coordinates parse as doubles; otherwise the edit icon is hidden and homeLocation stays
        // null.
        if (AddressSelectorUtils.checkAddressValidation(homePlace, homeLat, homeLong)) {
            try {
                double latitude = Double.parseDouble(homeLat);
                double longitude = Double.parseDouble(homeLong);
                LatLng latLng = new LatLng(latitude, longitude);
                setHomeDetails(homePlace, latLng);
            } catch (NumberFormatException e) {
                editHomeIcon.setVisibility(View.INVISIBLE);
            }
        } else
            editHomeIcon.setVisibility(View.INVISIBLE);


        //Populating work details
        String workPlace = customerProfile.getWorkLocation();
        String workLat = customerProfile.getWorkLatitude();
        String workLong = customerProfile.getWorkLongitude();
        // Same rules as home: failing validation or parsing hides the work edit icon and leaves
        // workLocation null.
        if (AddressSelectorUtils.checkAddressValidation(workPlace, workLat, workLong)) {
            try {
                double latitude = Double.parseDouble(workLat);
                double longitude = Double.parseDouble(workLong);
                LatLng latLng = new LatLng(latitude, longitude);
                setWorkDetails(workPlace, latLng);
            } catch (NumberFormatException e) {
                editWorkIcon.setVisibility(View.INVISIBLE);
            }
        } else
            editWorkIcon.setVisibility(View.INVISIBLE);

        // With a saved home, a tap returns its stored coordinates and text at once; without one,
        // it opens the picker to set home.
        homeSelector.setOnClickListener(view -> {
            if (homeLocation != null)
                sendResult(null, null, homeLatLng, homeLocation);
            else
                editHomeClicked();
        });

        editHomeIcon.setOnClickListener(view -> editHomeClicked());

        workSelector.setOnClickListener(view -> {
            if (workLocation != null)
                sendResult(null, null, workLatLng, workLocation);
            else
                editWorkClicked();
        });

        editWorkIcon.setOnClickListener(view -> editWorkClicked());

        // Clearing the text fires afterTextChanged with an empty query, which brings back the
        // home, work and location rows.
        clearText.setOnClickListener(view -> {
            etSearch.setText("");
            showKeyboard();
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String query = editable.toString();
                int len = query.length();
                // The clear icon shows for any non-empty text.
                if (len > 0)
                    clearText.setVisibility(View.VISIBLE);
                else
                    clearText.setVisibility(View.INVISIBLE);

                // Queries of three or more characters hide the location container and filter on
                // the lowercased text; shorter input restores every row and filters with an empty
                // query. For example "ho" shows every row, while "hom" keeps home visible because
                // "home" contains it.
                if (len >= 3) {
                    locationContainer.setVisibility(View.GONE);
                    query = query.toLowerCase();
                    // Row visibility is updated before filtering; rows hidden here come back only
                    // once the query drops below three characters.
                    checkAndUpdateUserLocationViews(query);
                    mPlaceArrayAdapter.getFilter().filter(query);
                } else {
                    locationContainer.setVisibility(View.VISIBLE);
                    homeSelector.setVisibility(View.VISIBLE);
                    workSelector.setVisibility(View.VISIBLE);
                    cvUserLocation.setVisibility(View.VISIBLE);
                    mPlaceArrayAdapter.getFilter().filter("");
                }
            }
        });

        resultList.setOnItemClickListener(mAutocompleteClickListener);

        if (!mDisplayDestExtra) {
            chooseYourLocation.setVisibility(View.GONE);
        }

        // Stored history replaces the empty initial list and is trimmed to five entries before the
        // adapter sees it.
        resultHistory = mPreferencesStorage.loadPlaceHistory();
        loadResultList();

        // With history present, touching outside the text field hides the keyboard; with none, the
        // keyboard is kept open.
        if (resultHistory.size() > 0) {
            setupUI(outerLayout);
        } else {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Walks the view tree depth first and gives every non-EditText view a touch listener that
     * hides the keyboard and returns false, so the touch still reaches the view's own handlers.
     */
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * A row is hidden when its location is unset or when neither its label nor its lowercased
     * address contains the query, which the caller has already lowercased. For example "wor" keeps
     * work visible by label match. The outer card hides only when both rows are gone.
     */
    private void checkAndUpdateUserLocationViews(String query) {
        if (homeLocation == null || (!"home".contains(query) && !homeLocation.toLowerCase().contains(query)))
            homeSelector.setVisibility(View.GONE);
        if (workLocation == null || (!"work".contains(query) && !workLocation.toLowerCase().contains(query)))
            workSelector.setVisibility(View.GONE);
        if ((homeSelector.getVisibility() == View.GONE) && (workSelector.getVisibility() == View.GONE))
            cvUserLocation.setVisibility(View.GONE);
    }

    /**
     * Trims from the end so the first five entries stay, then filters with an empty query so the
     * adapter lists the history.
     */
    private void loadResultList() {
        while (resultHistory.size() > 5)
            resultHistory.remove(resultHistory.size() - 1);
        mPlaceArrayAdapter.setHistoryList(resultHistory);
        mPlaceArrayAdapter.getFilter().filter("");
    }

    /**
     * Matches entries by toString, removes the first match and inserts the item at index 0, so
     * picking an item again moves it to the top without a duplicate. Example: [A,B,C,D,E] plus new
     * F gives [F,A,B,C,D,E], then trims to [F,A,B,C,D]. The list is saved before the adapter is
     * updated.
     */
    private void updateHistoryItem(PlaceArrayAdapter.PlaceAutocomplete item) {
        for (int i = 0; i < resultHistory.size(); i++) {
            if (resultHistory.get(i).toString().equals(item.toString())) {
                resultHistory.remove(i);
                break;
            }
        }
        resultHistory.add(0, item);
        while (resultHistory.size() > 5)
            resultHistory.remove(resultHistory.size() - 1);
        mPreferencesStorage.storePlaceHistory(resultHistory);
        mPlaceArrayAdapter.setHistoryList(resultHistory);
    }

    /**
     * Looks up the input method service once and reuses it.
     */
    private InputMethodManager getInputMethodManager() {
        if (mInputMethodManager == null)
            mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        return mInputMethodManager;
    }

    /**
     * Setting workLocation makes the work row return a result when tapped; the edit icon appears
     * so the address can be changed.
     */
    private void setWorkDetails(String workPlace, LatLng latLng) {
        workTV.setText(workPlace);
        editWorkIcon.setVisibility(View.VISIBLE);
        workLocation = workPlace;
        workLatLng = latLng;
    }

    /**
     * Setting homeLocation makes the home row return a result when tapped, and also lets home
     * match during search.
     */
    private void setHomeDetails(String homePlace, LatLng latLng) {
        homeTV.setText(homePlace);
        editHomeIcon.setVisibility(View.VISIBLE);
        homeLocation = homePlace;
        homeLatLng = latLng;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects on each start; onStop disconnects, so place lookups work only while the screen
        // is visible.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconnects if the client is not connected when the screen comes back to the front.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the screen timing that onCreate started.
        mAnalyticsProvider.endLogOpenScreen();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // Implementations of the GoogleApiClient callbacks, and GoogleApiClient.OnConnectionFailedListener
    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "Google Places API connected.");
        // The adapter gets the client only once it is connected; onConnectionSuspended sets it
        // back to null.
        mPlaceArrayAdapter.setGoogleApiClient(mGoogleApiClient);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "Google Places API connection failed with error code: " + connectionResult.getErrorCode());
        // Recoverable errors also show the Play Services resolution dialog; the error toast
        // appears in every case.
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionResult.getErrorCode())) {
            GooglePlayServicesUtil.showErrorDialogFragment(connectionResult.getErrorCode(), this, 0);
        }
        ToastFactory.showErrorToast(this, getString(R.string.play_services_error));
    }

    @Override
    public void onConnectionSuspended(int i) {
        mPlaceArrayAdapter.setGoogleApiClient(null);
        Log.e(TAG, "Google Places API connection suspended: " + i);
    }

    private void editHomeClicked() {
        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.MAP_ADD_HOME);
        openStopPicker(getString(R.string.corporate_pass_home), Intents.REQUEST_SELECT_HOME);
    }

    private void editWorkClicked() {
        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.MAP_ADD_WORK);
        openStopPicker(getString(R.string.corporate_pass_work), Intents.REQUEST_SELECT_WORK);
    }

    /**
     * The request code decides in onActivityResult whether the picked point becomes home, work or
     * the destination.
     */
    private void openStopPicker(String place_label, int requestCode) {
        Intent intent = new Intent(TextBasedSelectActivity.this, StopPickerActivity.class);
        intent.putExtra("place_label", place_label);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Returns true only for SUCCESS; any other status shows the error dialog for that status.
     */
    private boolean isGooglePlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            return true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
            return false;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only RESULT_OK picker results are forwarded; a cancelled picker leaves the screen
        // unchanged.
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case RESULT_OK:
                        Log.i(TAG, "User agreed to make required location settings changes.");
                        if (!mGoogleApiClient.isConnected())
                            mGoogleApiClient.connect();
                        break;
                    case RESULT_CANCELED:
                        Log.i(TAG, "User chose not to make required location settings changes.");
                        break;
                }
                break;
            case Intents.DESTINATION_RESULT:
                if (resultCode == RESULT_OK)
                    extractAndForwardData(data, Intents.DESTINATION_RESULT);
                break;
            case Intents.REQUEST_SELECT_HOME:
                if (resultCode == RESULT_OK) {
                    extractAndForwardData(data, Intents.REQUEST_SELECT_HOME);
                }
                break;
            case Intents.REQUEST_SELECT_WORK:
                if (resultCode == RESULT_OK) {
                    extractAndForwardData(data, Intents.REQUEST_SELECT_WORK);
                }
        }
    }

    /**
     * Reads a bundle stored under "place" that holds place, address and lat_long parcelables; a
     * missing bundle is ignored. Destination picks are returned at once, while home and work picks
     * are saved and the screen stays open.
     */
    private void extractAndForwardData(Intent data, int destinationRequest) {
        Bundle bundle = data.getBundleExtra("place");
        if (bundle == null) return;
        PlaceParcelable place = bundle.getParcelable("place");
        Address address = bundle.getParcelable("address");
        LatLng latLng = bundle.getParcelable("lat_long");
        if (!(destinationRequest == Intents.DESTINATION_RESULT)) {
            MapLocation location = new MapLocation();
            // Uses the place first, then the address, then the raw coordinates; only one of them
            // is set on the MapLocation.
            if (place != null)
                location.setPlace(place);
            else if (address != null)
                location.setAddress(address);
            else if (latLng != null)
                location.setLatLng(latLng);
            String displayText = location.getDisplayText();
            LatLng locationLatLng = location.getLatLng(true);

            if (destinationRequest == Intents.REQUEST_SELECT_HOME) {
                setHomeDetails(displayText, locationLatLng);
                customerProfile.setHomeLocation(displayText);
                customerProfile.setHomeLatitude(String.valueOf(locationLatLng.latitude));
                customerProfile.setHomeLongitude(String.valueOf(locationLatLng.longitude));
            } else if (destinationRequest == Intents.REQUEST_SELECT_WORK) {
                setWorkDetails(displayText, locationLatLng);
                customerProfile.setWorkLocation(displayText);
                customerProfile.setWorkLatitude(String.valueOf(locationLatLng.latitude));
                customerProfile.setWorkLongitude(String.valueOf(locationLatLng.longitude));
            }
            // The profile is saved to login preferences and storage before the server call, so the
            // local copy changes even if the update fails.
            mLoginPreferences.setProfile(customerProfile);
            mPreferencesStorage.setProfile(customerProfile);

            submitProfileUpdate(place, address, latLng);
        } else {
            sendResult(place, address, latLng, null);
        }
    }

    private void submitProfileUpdate(final PlaceParcelable place, final Address address, final LatLng latLng) {
        // The update is subscribed on the computation scheduler and reports on the main thread.
        // The loading overlay appears on subscribe and is hidden on completion or error, and the
        // returned profile is not used.
        subscribe(mApi.getCustomerApi().updateProfile(customerProfile)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> showLoading(R.string.updating_profile))
                .subscribe(new NetworkSubscriber<Profile>(this, true) {
                    @Override
                    public void onCompleted() {
                        hideLoading();
                        ToastFactory.showSuccessToast(TextBasedSelectActivity.this, R.string.profile_update);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        hideLoading();
                        Log.e(TAG, "" + e.getMessage(), e);
                    }

                    @Override
                    public void onNext(Profile profile) {}

                }));
    }

    private void hideLoading() {
        mLoading.setVisibility(View.GONE);
    }

    /**
     * Any resource id that is not above zero falls back to the updating-profile message.
     */
    private void showLoading(@StringRes int message) {
        if (message > 0) {
            mLoadingMessage.setText(message);
        } else {
            mLoadingMessage.setText(R.string.updating_profile);
        }
        mLoading.setVisibility(View.VISIBLE);
    }

    @Nullable
    protected Location getLastLocation() throws SecurityException {
        // Returns null unless the client is connected and not still connecting; callers must
        // handle null and the SecurityException declared for missing permission.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()
                && !mGoogleApiClient.isConnecting()) {
            return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        } else {
            return null;
        }
    }

    @Override
    public void getLastLocation(LatLng latLng) {

    }

    /**
     * Every extra is put into the intent even when it is null, so the receiver must check each
     * one. Coordinates go under "lat_lng", which differs from the "lat_long" key read from the
     * picker bundle.
     */
    private void sendResult(@Nullable PlaceParcelable place, @Nullable Address address,
                            @Nullable LatLng latLng, @Nullable String displayText) {

        Intent data = new Intent();
        data.putExtra("place", place);
        data.putExtra("address", address);
        data.putExtra("lat_lng", latLng);
        data.putExtra("display_text", displayText);
        // Pickup mode returns PICKUP_RESULT as the result code and every other mode returns
        // DESTINATION_RESULT, then the screen closes.
        if (mPickupExtra) {
            setResult(Intents.PICKUP_RESULT, data);
        } else {
            setResult(Intents.DESTINATION_RESULT, data);
        }
        finish();
    }

    /**
     * Joins the first address line with the second, separated by a comma, when
     * getMaxAddressLineIndex shows that a second line exists.
     */
    private static String setAddress(Address address) {
        String addressLine = address.getAddressLine(0);
        if (address.getMaxAddressLineIndex() >= 1)
            addressLine = addressLine + ", " + address.getAddressLine(1);
        return addressLine;
    }

    @Override
    public void hideSearchLoading() {
        // Puts the clear icon back in place of the search spinner.
        searchProgessBar.setVisibility(View.INVISIBLE);
        clearText.setVisibility(View.VISIBLE);
    }

    @Override
    public void loadNewResultsInAdapter(ArrayList<PlaceArrayAdapter.PlaceAutocomplete> results) {
        // Card visibility is set on the calling thread, while the adapter update and the height
        // recalculation are posted to the UI thread.
        if (results.size() > 0)
            cvResult.setVisibility(View.VISIBLE);
        else
            cvResult.setVisibility(View.GONE);
        runOnUiThread(() -> {
            mPlaceArrayAdapter.updateResults(results);
            setListViewHeightBasedOnChildren(resultList);
        });
    }

    /**
     * Sizes the list so every row shows without scrolling: each row is measured at most as wide as
     * the list with unbounded height, the heights are summed, and one divider is added between
     * each pair of rows. Example: three 48px rows with a 1px divider give 3*48 + 1*2 = 146.
     */
    public static void setListViewHeightBasedOnChildren(final ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) return;

        int widthMS = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);

        int totalheight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row is passed back as the convert view; only the row built for index 0
            // gets explicit layout params.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(listView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(widthMS, View.MeasureSpec.UNSPECIFIED);
            totalheight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalheight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);

    }

    @Override
    public void showSearchLoading() {
        // Shows the spinner in place of the clear icon while the adapter searches.
        searchProgessBar.setVisibility(View.VISIBLE);
        clearText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onNewCurrentLocation(Location location) {
        // A null location only shows a toast; the current-location tap still shows the fetching
        // message.
        if (location == null)
            ToastFactory.showErrorToast(mApp, R.string.unable_to_obtain_location);
        else {
            currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Each new fix replaces the listener, and currentLatLng is read at tap time, so the
            // latest fix is returned.
            chooseYourLocation.setOnClickListener(view -> sendResult(null, null, currentLatLng, null));
        }

    }

    @Override
    public void onNewCurrentLatLng(LatLng latLng) {

    }

    /**
     * Asks only for fine location under request code 1234, which onRequestPermissionsResult must
     * match; if the request throws, the app's permission screen opens instead.
     */
    private void showPermissionAlert() {
        try {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1234
            );
        } catch (Exception e) {
            Intents.openPermissionActivity(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 1234) {
            // Updates start only when the first result is granted; a denial or an empty result
            // array opens the permission screen instead.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                locationProvider.requestLocationUpdates(this, LocationProvider.Accuracy.HIGH_ACCURACY);
            } else {
                Intents.openPermissionActivity(this);
            }
        }
    }
}
