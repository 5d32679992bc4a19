/*
 * Runs one step of a signup flow where the user gives a home or work location and the chosen
 * address and coordinates are written into the host activity's Profile. Typed text passes through
 * a 300 ms debounced Rx subscription into country-filtered Google Places autocomplete requests.
 * Frozen predictions fill a popup list, and tapping a row fetches that place's details by id into
 * the shared place field. A map screen reached after a location-permission check can also supply
 * the place. The isPlaceSelected flag is shared by the text stream, the row click, the prefill and
 * the map result, so the text change caused by setText after a selection does not start a new
 * search. Next accepts only a place with nonzero coordinates, then updates the profile and asks
 * the activity to advance.
 */
package com.calnovo.customer.fragments.signuprevampfragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBufferResponse;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.signuprevamp.ProfileVerificationActivity;
import com.calnovo.customer.rx.RxEditText;
import com.calnovo.customer.rx.RxOnTextChanged;
import com.calnovo.customer.utils.PermissionsUtils;
import com.calnovo.entity.Profile;
import com.calnovo.models.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import roboguice.fragment.RoboFragment;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class GenericLocationFragment extends RoboFragment {

    /**
     * Values expected for type; the chosen one is also inserted into the header and error strings
     * through String.format.
     */
    public static final String LOCATION_HOME = "Home";
    public static final String LOCATION_WORK = "Work";
    private static final String TAG = "GenericLocationFragment";
    /**
     * Bundle key read in setArguments; a missing key leaves type empty, so no prefill happens and
     * onResume logs the work event.
     */
    public static final String LOCATION_TYPE = "type";
    private static final int LOCATION_PERMISSIONS_REQUEST = 3;

    private ProfileVerificationActivity mActivity;
    private GeoDataClient mGeoDataClient;
    private EditText location;
    private TextView error, headerText, mapSelection;
    private ImageView clear;
    private View bar;
    private GoogleApiClient googleApiClient;
    private List<AutocompletePrediction> autocompletePredictionList;
    private LocationsAdapter locationsAdapter;
    /**
     * Starts true so the first debounced emission, such as the one caused by the prefilled
     * address, is skipped instead of clearing place and searching.
     */
    private boolean isPlaceSelected = true;
    private boolean isBackEnabled, isNextEnabled, isKeyboardClose;
    private FloatingActionButton next;
    private String type = "";
    /**
     * The selection Next validates. It is cleared by the clear button and by each new search, and
     * stays null after a row tap until getPlace's details arrive.
     */
    private Place place;

    private PermissionsUtils.PermissionListener permissionListener;

    private RecyclerView popUp;
    private CardView popUpView;

    /**
     * Passed to PermissionsUtils.checkPermission on each map tap and lowered by one on every
     * denial, so repeated denials change the value it receives.
     */
    private int permissionCounter = 2;
    @Inject
    private LoginPreferences loginPreferences = null;
    /**
     * Passed to getFullText; the results are converted with toString or String.valueOf, so only
     * the plain text is used.
     */
    private static final CharacterStyle STYLE_NORMAL = new StyleSpan(Typeface.NORMAL);

    /**
     * Copies the arguments into fields as soon as they are set, so setViews can read them in
     * onCreateView; absent keys default to an empty type and false flags.
     */
    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if (args != null) {
            type = args.getString(LOCATION_TYPE, "");
            isBackEnabled = args.getBoolean("previous_enabled", false);
            isNextEnabled = args.getBoolean("next_enabled", false);
            isKeyboardClose = args.getBoolean("keyboard_close", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returns no view when the fragment is not attached. The views must be bound by
        // initializeVariables before setViews and attachListeners touch them.
        if (getActivity() != null) {
            View v = inflater.inflate(R.layout.fragment_location, container, false);
            initializeVariables(v);
            setViews();
            attachListeners();
            mActivity.showKeyBoard();
            location.requestFocus();
            return v;
        }
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a ProfileVerificationActivity, or this cast throws; the fragment relies
        // on it for the profile, the shared Next button, the API client and the Rx subscription
        // bookkeeping.
        mActivity = (ProfileVerificationActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unsubscribes while mActivity is still set, because the field is nulled on the next line.
        mActivity.unsubscribe(subscription);
        mActivity = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restores Next, which the open popup hides, before the fragment leaves the screen.
        hidePopup();
    }

    private void attachListeners() {
        location.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                bar.setAlpha(0.6f);
            } else {
                bar.setAlpha(1);
            }
        });

        Observable<String> observable = RxEditText.onTextChange(new RxOnTextChanged(location) {
            @Override
            public void onTextChanged(String text) {
                // Runs on every raw change, before the debounce: the error is cleared at once, and
                // emptying the field hides the popup without waiting for onNext.
                resetError();
                if (text.length() > 0) {
                    clear.setVisibility(View.VISIBLE);
                } else {
                    clear.setVisibility(View.GONE);
                    hidePopup();
                }
            }
        });


        mapSelection.setOnClickListener(v -> {
            // Disabled until a denial path or onActivityResult re-enables it, so repeated taps
            // cannot stack permission requests or map screens.
            mapSelection.setEnabled(false);
            PermissionsUtils.checkPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION, permissionCounter , permissionListener);
        });

        // Debounce passes on only the last value after 300 ms without change; typing "p", "pa",
        // "par" quickly yields one onNext("par").
        subscription = observable.debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String s) {
                        // Example: after typing, isPlaceSelected is false, so "par" (3 characters)
                        // clears place and requests predictions, while "pa" only hides the popup.
                        if (!isPlaceSelected) {
                            if (s.length() > 2) {
                                place = null;
                                getPredictions(s);
                            } else {
                                hidePopup();
                            }
                        }
                        // Reset after every emission, so a selection skips exactly one debounced
                        // value and later typing searches again.
                        isPlaceSelected = false;
                    }
                });
        mActivity.subscribe(subscription);

        clear.setOnClickListener(v -> {
            // Clearing place makes validation fail until a new choice. The emptied text then hides
            // the popup both immediately and again after the debounce.
            place = null;
            Log.d(TAG, "attachListeners: ");
            hidePopup();
            location.setText("");
        });

        next.setOnClickListener(v -> {
            hidePopup();
            // Disabled at once against double taps and re-enabled only when validation fails.
            next.setEnabled(false);
            if (validateLocation()) {
                Profile profile = mActivity.getProfile();
                // A type that is neither Home nor Work leaves the profile unchanged but still
                // advances.
                if (type.equals(LOCATION_HOME)) {
                    profile.setHomeLocation(place.getAddress());
                    profile.setHomeLatitude(String.valueOf(place.getLocation().latitude));
                    profile.setHomeLongitude(String.valueOf(place.getLocation().longitude));
                } else if (type.equals(LOCATION_WORK)) {
                    profile.setWorkLocation(place.getAddress());
                    profile.setWorkLatitude(String.valueOf(place.getLocation().latitude));
                    profile.setWorkLongitude(String.valueOf(place.getLocation().longitude));
                }
                if (isKeyboardClose) {
                    ProfileVerificationActivity.hideSoftKeyboard(mActivity);
                    // Waits 600 ms after hiding the keyboard; the null check covers the fragment
                    // being detached during the wait, since onDetach clears mActivity.
                    new Handler().postDelayed(() -> {
                        if (mActivity != null) {
                            mActivity.moveToNextFragment();
                        }
                    }, 600);
                } else {
                    mActivity.moveToNextFragment();
                }
            } else {
                next.setEnabled(true);
                showError();
            }
        });

    }

    Subscription subscription;

    /**
     * The popup and the activity's shared Next button are kept mutually exclusive: one is shown
     * while the other is gone.
     */
    private void showPopup() {
        popUpView.setVisibility(View.VISIBLE);
        next.setVisibility(View.GONE);
    }

    private void hidePopup() {
        popUpView.setVisibility(View.GONE);
        next.setVisibility(View.VISIBLE);
    }

    private boolean validateLocation() {
        // Both coordinates must be nonzero, so a place at exactly 0.0 latitude or longitude is
        // rejected the same way as a missing place.
        return place != null && place.getLocation() != null && place.getLocation().latitude != 0 && place.getLocation().longitude != 0;
    }

    private void getPredictions(String query) {
        // Restricts results to the country given by the first two characters of the stored
        // country, uppercased (e.g. "us" gives "US"); a value shorter than two characters makes
        // substring throw.
        AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                .setCountry(loginPreferences.getCountry().substring(0, 2).toUpperCase()).build();
        GenericLocationFragment fragment = GenericLocationFragment.this;
        // Responses are not matched to the query that caused them, so whichever arrives last fills
        // the list. Failures are only logged.
        mGeoDataClient.getAutocompletePredictions(query, null, typeFilter).addOnSuccessListener(autocompletePredictionBufferResponse -> {
            setSugesstionList(fragment.getAutoCompleteList(autocompletePredictionBufferResponse));
            Log.d(TAG, autocompletePredictionBufferResponse.toString());
            // Released only after getAutoCompleteList has frozen every item, so the list stays
            // usable once the buffer is freed.
            autocompletePredictionBufferResponse.release();
        }).addOnFailureListener(e -> Log.d(TAG, e.toString()));
    }

    private void setSugesstionList(List<AutocompletePrediction> autocompletePredictions) {
        this.autocompletePredictionList = autocompletePredictions;
        // A null or empty result hides the popup and leaves the adapter data unchanged.
        if (autocompletePredictionList == null || autocompletePredictionList.size() < 1) {
            hidePopup();
        } else {
            updateData();
            // isPlaceSelected is true between a selection and the next debounced emission; a
            // response landing in that window refreshes the list but keeps it hidden.
            if (!isPlaceSelected) {
                showPopup();
            }
        }
    }

    interface ClickListener {
        /**
         * pose is the adapter position captured when the row was bound.
         */
        void onClick(AutocompletePrediction prediction, int pose);
    }

    private void updateData() {
        if (locationsAdapter != null) {
            // The adapter holds the same list reference as the fragment, so each result swaps it
            // in whole and redraws every row.
            locationsAdapter.data = autocompletePredictionList;
            locationsAdapter.notifyDataSetChanged();
        }
    }

    private List<AutocompletePrediction> getAutoCompleteList(AutocompletePredictionBufferResponse response) {
        List<AutocompletePrediction> items = new ArrayList<>();
        for (int i = 0; i < response.getCount(); i++) {
            // freeze returns a copy that does not depend on the response buffer, which
            // getPredictions releases right after this loop.
            items.add(response.get(i).freeze());
        }
        return items;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The client belongs to the activity; it is connected on every resume and disconnected in
        // onPause only if it is connected.
        googleApiClient.connect();
        // Any type other than Home, including an empty one, logs the work event.
        if (type.equals(LOCATION_HOME)) {
            MyWebengage.logEvent("Home Work: Home Location Screen Open");
        } else {
            MyWebengage.logEvent("Home Work: Work Location Screen Open");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    private void setViews() {
        Profile profile = mActivity.getProfile();
        // Prefill requires the stored latitude and longitude strings to parse with Double.valueOf
        // whenever the address is non-empty, or this throws.
        if (!TextUtils.isEmpty(type)) {
            if (type.equals(LOCATION_HOME)) {
                isPlaceSelected = true;
                if (!TextUtils.isEmpty(profile.getHomeLocation())) {
                    location.setText(profile.getHomeLocation());
                    // The stored address is used as id, name and address, matching the argument
                    // order getPlace uses.
                    place = new Place(profile.getHomeLocation(),
                            new LatLng(Double.valueOf(profile.getHomeLatitude()),
                                    Double.valueOf(profile.getHomeLongitude())),
                            profile.getHomeLocation(),
                            profile.getHomeLocation());
                }
            } else if (type.equals(LOCATION_WORK)) {

                isPlaceSelected = true;
                if (!TextUtils.isEmpty(profile.getWorkLocation())) {
                    location.setText(profile.getWorkLocation());
                    place = new Place(profile.getWorkLocation(),
                            new LatLng(Double.valueOf(profile.getWorkLatitude()),
                                    Double.valueOf(profile.getWorkLongitude())),
                            profile.getWorkLocation(),
                            profile.getWorkLocation());
                }
            }
        }
        bar.setEnabled(true);
        error.setVisibility(View.GONE);
        clear.setVisibility(View.GONE);
        // Example: type "Home" fills the placeholder in the header format string.
        headerText.setText(String.format(getString(R.string.where_is_your_generic_located), type));
        if (isNextEnabled) {
            next.setVisibility(View.VISIBLE);
            // Next becomes visible at once but is enabled only after 800 ms.
            next.postDelayed(()->next.setEnabled(true), 800);
        } else {
            next.setVisibility(View.GONE);
            next.setEnabled(false);
        }

        if (isBackEnabled) {
            mActivity.showPrevious();
        } else {
            mActivity.hidePrevious();
        }
        location.requestFocus();
    }

    private void showError() {
        // Disabling the bar marks the error state; resetError reverses it on the next text change.
        bar.setEnabled(false);
        error.setText(String.format(getString(R.string.please_enter_your_generic_location), type));
        error.setVisibility(View.VISIBLE);
    }

    private void resetError() {
        bar.setEnabled(true);
        error.setVisibility(View.GONE);
    }

    private void initializeVariables(View v) {
        location = (EditText) v.findViewById(R.id.gl_et);
        error = (TextView) v.findViewById(R.id.gl_error_message);
        mapSelection = (TextView) v.findViewById(R.id.gl_map_selection);
        clear = (ImageView) v.findViewById(R.id.gl_clear);
        bar = v.findViewById(R.id.gl_bar);
        headerText = (TextView) v.findViewById(R.id.gl_textView);
        popUp = (RecyclerView) v.findViewById(R.id.popup_list);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.item_seperator));
        popUpView = (CardView) v.findViewById(R.id.popup_view);
        // The adapter starts with the still-null list, and getItemCount treats that as zero rows.
        locationsAdapter = new LocationsAdapter(autocompletePredictionList, (prediction, pose) -> {
            // The flag is set before setText, so the text change that setText causes is skipped
            // instead of clearing the place getPlace is about to fill.
            isPlaceSelected = true;
            location.setText(String.valueOf(prediction.getFullText(GenericLocationFragment.STYLE_NORMAL)));
            getPlace(prediction);
            hidePopup();
        });
        popUp.setLayoutManager(new LinearLayoutManager(mActivity));
        popUp.setAdapter(locationsAdapter);
        popUp.addItemDecoration(dividerItemDecoration);
        next = mActivity.getNext();
        googleApiClient = mActivity.getGeoApiClient();
        mGeoDataClient = Places.getGeoDataClient(mActivity);

        // PermissionsUtils reports the state of the permission through these callbacks; a request
        // started here is answered in onRequestPermissionsResult, and the settings sheet is
        // answered in onActivityResult.
        permissionListener = new PermissionsUtils.PermissionListener() {
            @Override
            public void onPermissionNotAsked(String permission) {
                requestPermissions(new String[]{permission}, LOCATION_PERMISSIONS_REQUEST);
            }

            @Override
            public void onPermissionGranted(String permission) {
                // The current place, if any, is handed to the map screen; its result returns
                // through onActivityResult with MAP_LOCATION_ACTIVITY_REQUEST_CODE.
                if (place != null) {
                    Intents.openMapSelectionScreen(mActivity, GenericLocationFragment.this, type, place);
                } else {
                    Intents.openMapSelectionScreen(mActivity, GenericLocationFragment.this, type, null);
                }
            }

            @Override
            public void onPermissionDenied(String permission) {
                permissionCounter--;
                mapSelection.setEnabled(true);
            }

            @Override
            public void onPermissionForeverDenied(String permission) {
                mapSelection.setEnabled(true);
                PermissionsUtils.showPermissionSheet(mActivity, GenericLocationFragment.this, permission);
            }
        };
    }

    private void getPlace(AutocompletePrediction prediction) {
        // Asynchronous: until success, place remains null, so tapping Next right after a row tap
        // fails validation and shows the error.
        mGeoDataClient.getPlaceById(prediction.getPlaceId()).addOnFailureListener((e) -> {
            Log.d(TAG, "onFailure: ");
            e.printStackTrace();
        }).addOnSuccessListener(placeBufferResponse -> {
            if (placeBufferResponse != null && placeBufferResponse.getCount() > 0) {
                // Only the first returned place is used. The flag is set when the row is tapped,
                // not here once details arrive.
                com.google.android.gms.location.places.Place place = placeBufferResponse.get(0);
                // Converts the Play Services place into the app's Place with id, coordinates, name
                // and address.
                this.place = new Place(place.getId(), place.getLatLng(), String.valueOf(place.getName()), String.valueOf(place.getAddress()));
            }
            if (placeBufferResponse != null) {
                // Released after its first entry has been copied into the app's Place.
                placeBufferResponse.release();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSIONS_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Treated as granted only when the first result is PERMISSION_GRANTED; an
                    // empty array counts as a denial.
                    permissionListener.onPermissionGranted(permissions[0]);
                } else {
                    permissionListener.onPermissionDenied(permissions.length > 0 ? permissions[0] : Manifest.permission.ACCESS_FINE_LOCATION);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // place picked on the map selection screen
            case Intents.MAP_LOCATION_ACTIVITY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // With RESULT_OK the result Intent is read without a null check; the place
                    // comes from its "PLACE" extra.
                    Bundle result = data.getExtras();
                    if (result != null) {
                        place = result.getParcelable("PLACE");
                        if (place != null) {
                            // Set before setText for the same reason as in the row click: the
                            // resulting text change must not clear the picked place.
                            isPlaceSelected = true;
                            location.setText(place.getAddress());
                        }
                    }
                }
                // Re-enabled whatever the result code, which ends the disabled period begun by the
                // map tap.
                mapSelection.setEnabled(true);
                break;
            case PermissionsUtils.PERMISSION_SHEET_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // A positive result from the permission sheet is handled like a grant and
                    // opens the map screen.
                    permissionListener.onPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                break;
        }
    }

    class LocationsAdapter extends RecyclerView.Adapter<LocationsAdapter.LocationsViewHolder> {
        private List<AutocompletePrediction> data;
        private ClickListener clickListener;

        LocationsAdapter(List<AutocompletePrediction> data, ClickListener clickListener) {
            this.data = data;
            this.clickListener = clickListener;
        }

        @NonNull
        @Override
        public LocationsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new LocationsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull LocationsViewHolder holder, int position) {
            // Called only for positions below getItemCount, so data is non-null here.
            holder.onBind(data.get(position), position);
        }

        @Override
        public int getItemCount() {
            if (data != null) {
                return data.size();
            }
            return 0;
        }

        class LocationsViewHolder extends RecyclerView.ViewHolder {

            LocationsViewHolder(View itemView) {
                super(itemView);
            }

            void onBind(AutocompletePrediction data, int position) {
                LinearLayout cl = (LinearLayout) itemView.findViewById(R.id.item_location_cl);
                TextView text = (TextView) itemView.findViewById(R.id.item_location_text);
                // The listener is replaced on every bind, so a recycled row always reports its
                // current prediction and position.
                cl.setOnClickListener(v -> clickListener.onClick(data, position));
                text.setText(data.getFullText(STYLE_NORMAL).toString());
            }
        }
    }
}
