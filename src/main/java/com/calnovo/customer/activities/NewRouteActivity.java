/*
 * Collects a rider's request for a new route: a pickup and a destination chosen from a Places
 * autocomplete list, plus an outbound and a return time of day, all gathered into one NewRoute
 * object. onCreate seeds that object from optional intent extras and wires the widgets. The place
 * click listeners and setTime fill it in as the user acts, and the request button checks it and
 * sends it through the stop-point API. A success opens a popup for a result, and its return closes
 * this screen. The GoogleApiClient built in initGooglePlaces is connected in onStart and
 * disconnected in onStop.
 */
package com.calnovo.customer.activities;

import android.app.ActionBar;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Places;
import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.constants.CityConfig;
import com.calnovo.customer.models.NewRoute;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.MenuUtility;
import com.calnovo.customer.widgets.CalnoVoProgressBar;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.PlacesAutoCompleteAdapter;
import com.calnovo.widget.ToastFactory;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

@ContentView(R.layout.activity_new_route)
public class NewRouteActivity extends BaseCustomerActivity implements GoogleApiClient.OnConnectionFailedListener {

    static final String TAG = NewRouteActivity.class.getSimpleName();

    /**
     * Request code for the success popup; onActivityResult matches it to decide when to close this
     * screen.
     */
    private static final int REQUEST_CODE_INFO = 1989;

    @InjectView(R.id.ll_root_container)
    LinearLayout mRootContainer;

    /**
     * Intent extra key; only its presence is checked, not its value, and it switches the title and
     * button to the no-route-found wording and shows the explanation text.
     */
    public static final String NO_ROUTE_FOUND = "no_route_found";

    @Inject
    private Api mApi;

    /**
     * True when opened from the menu; the header widget receives the negated value.
     */
    @InjectExtra(optional = true, value = "is_from_menu")
    private boolean mIsFromMenu = false;

    @Inject
    AnalyticsProvider mAnalyticsProvider;

    @InjectView(R.id.tv_title)
    private TextView mTitle;

    @InjectView(R.id.no_route_tv)
    private TextView noRouteTV;

    @InjectView(R.id.tv_forward_time)
    private TextView mForwardTime;

    @InjectView(R.id.ll_forward_time_container)
    private LinearLayout mForwardTimeContainer;

    @InjectView(R.id.tv_reverse_time)
    private TextView mReverseTime;

    @InjectView(R.id.ll_reverse_time_container)
    private LinearLayout mReverseTimeContainer;

    /**
     * The request being built, filled from intent extras, place selections and, at submit, the two
     * timestamps. Typing into the text fields alone never changes it.
     */
    NewRoute mNewRoute = new NewRoute();

    /**
     * One dialog serves both legs; mIsForwardTimeBeingSet tells setTime which pair of fields the
     * picked value belongs to.
     */
    private TimePickerDialog mTimePickerDialog;

    private Calendar mForwardCalendar;

    /**
     * Assigned by the container click handlers just before the dialog opens, so it must be set
     * before show() or the pick lands on the wrong leg.
     */
    private boolean mIsForwardTimeBeingSet;

    private Calendar mReverseCalendar;

    @InjectView(R.id.btn_request)
    private Button mRequestButton;

    @InjectView(R.id.hw_toolbar)
    private HeaderWidget mHeaderWidget;

    @InjectView(R.id.actv_pickup)
    AutoCompleteTextView mPickup;

    @InjectView(R.id.actv_destination)
    AutoCompleteTextView mDestination;

    @Inject
    PlacesAutoCompleteAdapter mAdapter;
    /**
     * Text from the suggestion extras, put into the fields with setTextKeepState; stays null when
     * the extra is absent.
     */
    private String mPrevUserSrcSearch;
    private String mPrevUserDestSearch;
    public static final String NEW_SRC_SUGGESTION = "new_src_suggestion";
    public static final String NEW_DEST_SUGGESTION = "new_dest_suggestion";

    /**
     * Keys for optional coordinate extras; each is read only if present, so a missing one leaves
     * that NewRoute coordinate unset by this screen.
     */
    public static final String NEW_SRC_LAT = "src_lat";
    public static final String NEW_SRC_LNG = "src_lng";
    public static final String NEW_DEST_LAT = "dest_lat";
    public static final String NEW_DEST_LNG = "dest_lng";

    @InjectView(R.id.pb_activity)
    private CalnoVoProgressBar mLoading;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Hour and minute actually submitted; they start at the DateUtils hour and minute at the end
     * of onCreate and change only through setTime.
     */
    private int mForwardMinutes;
    private int mForwardHour;
    private int mReverseMinutes;
    private int mReverseHour;

    @Inject
    private LoginPreferences mLoginPreferences;

    @Inject
    private PreferencesStorage mPreferencesStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mAnalyticsProvider != null) {
            mAnalyticsProvider.logOpenScreenEvent("New Route");
        }
        // Each name extra both prefills the model and is kept for the text fields, which are
        // filled only after initGooglePlaces has attached the adapter.
        if (getIntent().hasExtra(NEW_SRC_SUGGESTION)) {
            mPrevUserSrcSearch = getIntent().getStringExtra(NEW_SRC_SUGGESTION);
            mNewRoute.setPickupName(mPrevUserSrcSearch);
        }
        if (getIntent().hasExtra(NEW_DEST_SUGGESTION)) {
            mPrevUserDestSearch = getIntent().getStringExtra(NEW_DEST_SUGGESTION);
            mNewRoute.setDestinationName(mPrevUserDestSearch);
        }
        if (getIntent().hasExtra(NEW_SRC_LAT)) {
            double srcLat = getIntent().getDoubleExtra(NEW_SRC_LAT, 0);
            mNewRoute.setPickupLatitude(srcLat);
        }
        if (getIntent().hasExtra(NEW_SRC_LNG)) {
            double srcLng = getIntent().getDoubleExtra(NEW_SRC_LNG, 0);
            mNewRoute.setPickupLongitude(srcLng);
        }
        if (getIntent().hasExtra(NEW_DEST_LAT)) {
            double destLat = getIntent().getDoubleExtra(NEW_DEST_LAT, 0);
            mNewRoute.setDestinationLatitude(destLat);
        }
        if (getIntent().hasExtra(NEW_DEST_LNG)) {
            double destLng = getIntent().getDoubleExtra(NEW_DEST_LNG, 0);
            mNewRoute.setDestinationLongitude(destLng);
        }

        mAnalyticsProvider.startLogOpenScreen("New route request");
        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGEST_ROUTES_SCREEN_DISPLAY);

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.hide();
        }

        // The city comes from login preferences, the same value initGooglePlaces uses for the
        // autocomplete bounds.
        mNewRoute.setCity(mLoginPreferences.getPreferredCity());

        mHeaderWidget.initialize(this, "single_mode", !mIsFromMenu, MenuUtility.MenuItem.REQUEST_ROUTE);
        mTitle.setText(R.string.new_route_title_label);

        mRequestButton.setText(R.string.new_route_btn_label);

        if (getIntent().hasExtra(NO_ROUTE_FOUND)) {
            mTitle.setText(R.string.no_route_found_header);
            mRequestButton.setText(R.string.request_route_button);
            noRouteTV.setVisibility(View.VISIBLE);
        } else {
            noRouteTV.setVisibility(View.GONE);
        }


        // The analytics and Webengage events are logged after submitNewRoute returns, on every
        // tap, whatever the outcome of its checks.
        mRequestButton.setOnClickListener(view -> {
            submitNewRoute();
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGEST_ROUTES_TAP_ON_SUGGEST);
            logNewRouteRequestWebengageEvent();
        });

        initGooglePlaces();

        // Pickup text is set after the adapter is attached, and the adapter is then notified.
        if (mPrevUserSrcSearch != null) {
            mPickup.setTextKeepState(mPrevUserSrcSearch);
            mAdapter.notifyDataSetChanged();
        }

        if (mPrevUserDestSearch != null) {
            mDestination.setTextKeepState(mPrevUserDestSearch);
        }

        // Separate calendars keep each leg's last pick, which preselects the dialog the next time
        // that leg is opened.
        mForwardCalendar = DateUtils.getCalender();

        mReverseCalendar = DateUtils.getCalender();

        // The final false argument gives a 12-hour picker; the callback routes the pick to
        // setTime, and the initial time is replaced on each opening by showTimePickerDialog.
        mTimePickerDialog = new TimePickerDialog(this, R.style.CalnoVoDatePickerDialogTheme, (timePicker, i, i2) -> setTime(i, i2), mForwardCalendar.get(Calendar.HOUR_OF_DAY), mForwardCalendar.get(Calendar.MINUTE), false);

        mForwardTimeContainer.setOnClickListener(view -> {
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGEST_ROUTES_SET_STARTING_TIME);
            mIsForwardTimeBeingSet = true;
            showTimePickerDialog(mForwardCalendar);
        });

        mReverseTimeContainer.setOnClickListener(view -> {
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGEST_ROUTES_SET_RETURNING_TIME);
            mIsForwardTimeBeingSet = false;
            showTimePickerDialog(mReverseCalendar);
        });

        // Without a pick, the submitted times are these DateUtils values, while the two labels
        // keep their layout text.
        mForwardHour = mReverseHour = DateUtils.getHour();

        mForwardMinutes = mReverseMinutes = DateUtils.getMin();
    }

    /**
     * Each attribute is added only when its source is non-null; the times come from the labels'
     * text, not from the submitted hour and minute fields.
     */
    private void logNewRouteRequestWebengageEvent() {
        Map<String, Object> attributes = new HashMap<String, Object>();

        if (mNewRoute.getPickupName() != null) {
            attributes.put("pick_up_stop", mNewRoute.getPickupName().toString());
        }
        if (mNewRoute.getDestinationName() != null) {
            attributes.put("drop_stop", mNewRoute.getDestinationName().toString());
        }
        if (mForwardTime.getText() != null) {
            attributes.put("start_time", mForwardTime.getText().toString());
        }
        if (mReverseTime.getText() != null) {
            attributes.put("return_time", mReverseTime.getText().toString());
        }

        MyWebengage.logEvent("New Route Request: Success", attributes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Close the screen once the success popup is dismissed
        if (requestCode == REQUEST_CODE_INFO) {
            // Any result code closes the screen, including a cancel.
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mGoogleApiClient is non-null here because onCreate builds it in initGooglePlaces before
        // onStart runs.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        // Disconnects before super.onStop, the reverse of connecting after super.onStart.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHeaderWidget.onDestroy();
        // Ends the screen timing begun by startLogOpenScreen in onCreate.
        mAnalyticsProvider.endLogOpenScreen();
    }

    /**
     * Checks both names, converts both hour and minute pairs into timestamps on the model, then
     * sends it; the progress bar replaces the button while the call runs. Example: an empty pickup
     * name shows the pickup warning and returns before any timestamp is set or any request sent.
     */
    private void submitNewRoute() {
        if (TextUtils.isEmpty(mNewRoute.getPickupName())) {
            ToastFactory.showWarningToast(this, R.string.input_pickup_name);
            return;
        }
        if (TextUtils.isEmpty(mNewRoute.getDestinationName())) {
            ToastFactory.showWarningToast(this, R.string.input_destination_name);
            return;
        }

        // Timestamps are written at submit rather than when picked, so the model carries the
        // latest picks at send time.
        int forwardTimestamp = DateUtils.createTimestamp(mForwardHour, mForwardMinutes);
        mNewRoute.setForwardTimestamp(forwardTimestamp);

        int reverseTimestamp = DateUtils.createTimestamp(mReverseHour, mReverseMinutes);
        mNewRoute.setReverseTimestamp(reverseTimestamp);

        // Callbacks arrive on the main thread because of observeOn, so the view changes inside
        // them are on the UI thread; doOnSubscribe runs on the subscribing thread, here the click
        // handler's.
        subscribe(mApi.getStopPointApi().requestNewRoute(mNewRoute)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> {
                    mLoading.setVisibility(View.VISIBLE);
                    mRequestButton.setVisibility(View.INVISIBLE);
                })
                .subscribe(new Subscriber<NewRoute.Response>() {
                    @Override
                    public void onCompleted() {
                        mLoading.setVisibility(View.INVISIBLE);
                        mRequestButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastFactory.showErrorToast(NewRouteActivity.this, R.string.network_error);
                        mLoading.setVisibility(View.INVISIBLE);
                        mRequestButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(NewRoute.Response newRouteResponse) {
                        // The popup uses REQUEST_CODE_INFO, so dismissing it finishes this screen;
                        // the button is restored by onCompleted, not here.
                        showPopup(getResources().getString(R.string.new_route_success), REQUEST_CODE_INFO);
                        mPreferencesStorage.setRequestRouteDisplayCount(3);
                    }
                }));
    }

    private void logNewRouteOpenWebengageEvent() {
        MyWebengage.logEvent("New Route Request: Open");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, not only the first open.
        logNewRouteOpenWebengageEvent();
    }

    /**
     * Builds the Places client, hands it and the preferred city's bounds to the injected adapter,
     * and attaches that adapter and the click listeners to both fields. The listener fields
     * already exist because field initializers run before onCreate.
     */
    private void initGooglePlaces() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .enableAutoManage(this, this)
                .build();
        mAdapter.setGoogleApiClient(mGoogleApiClient);
        mAdapter.setLatLngBounds(CityConfig.getFor(mLoginPreferences.getPreferredCity()).getLatLngBounds());
        AutocompleteFilter autocompleteFilter = new AutocompleteFilter.Builder()
                .build();
        mAdapter.setAutoCompleteFilter(autocompleteFilter);

        mPickup.setOnItemClickListener(mPickupResultClickListener);
        mDestination.setOnItemClickListener(mDestinationResultClickListener);

        // One adapter serves both fields; each listener asks it for the place at the clicked
        // position.
        mPickup.setAdapter(mAdapter);
        mDestination.setAdapter(mAdapter);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A resolvable error shows the Play services dialog; the no-connection toast is shown in
        // every case, resolvable or not.
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionResult.getErrorCode())) {
            GooglePlayServicesUtil.showErrorDialogFragment(connectionResult.getErrorCode(), this, 0);
        }
        ToastFactory.showErrorToast(this, R.string.no_internet_connection);
    }

    private void showPopup(String message, int requestCode) {

        // Opens GenericPopup with a single OK button and no cancel, sliding in from the bottom;
        // its result returns to onActivityResult under the given request code.
        Intent intent = new Intent(this, GenericPopup.class);

        intent.putExtra("btn_yes", true);
        intent.putExtra("yes_btn_txt", this.getBaseContext().getString(R.string.refer_ok));
        intent.putExtra("btn_no", false);
        intent.putExtra("title", this.getBaseContext().getString(R.string.popup_feed_rait_pos_title));
        intent.putExtra("mess", message);
        intent.putExtra("is_cancel", false);

        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);

    }


    /**
     * Resets the shared dialog to the chosen leg's saved time before showing, so it does not open
     * on the other leg's value.
     */
    private void showTimePickerDialog(Calendar cal) {
        mTimePickerDialog.updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        mTimePickerDialog.show();
    }

    /**
     * Stores the pick in the leg chosen by mIsForwardTimeBeingSet, moves that leg's calendar,
     * relabels it and turns the label black. Example: return tapped, 9:30 picked, so mReverseHour
     * is 9, mReverseMinutes 30, and mReverseCalendar moves to 9:30 on its own date.
     */
    private void setTime(int hourOfDay, int minute) {

        if (mIsForwardTimeBeingSet) {
            mForwardHour = hourOfDay;
            mForwardMinutes = minute;

            mForwardCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mForwardCalendar.set(Calendar.MINUTE, minute);
            mForwardTime.setText(DateUtils.timeToString12Hour(mForwardCalendar.getTime()));
            mForwardTime.setTextColor(ContextCompat.getColor(this, R.color.black));
        } else {
            mReverseHour = hourOfDay;
            mReverseMinutes = minute;

            mReverseCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mReverseCalendar.set(Calendar.MINUTE, minute);
            mReverseTime.setText(DateUtils.timeToString12Hour(mReverseCalendar.getTime()));
            mReverseTime.setTextColor(ContextCompat.getColor(this, R.color.black));
        }
    }

    /**
     * The clicked suggestion is resolved through the adapter's callback; only there are the pickup
     * name and coordinates written, after which focus moves to the root container and the dropdown
     * closes.
     */
    private AdapterView.OnItemClickListener mPickupResultClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adatper, View v, int position, long l) {
            mAdapter.getSelectedPlace(position, place -> {
                Log.d(TAG, place.toString());
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGEST_ROUTES_SELECT_ORIGIN);
                mNewRoute.setPickupName(place.getDescription());
                mNewRoute.setPickupLatitude(place.getLatLng().latitude);
                mNewRoute.setPickupLongitude(place.getLatLng().longitude);
                mRootContainer.requestFocus();
                mPickup.dismissDropDown();
            });
        }
    };

    /**
     * Same flow as the pickup listener, writing the destination fields instead.
     */
    private AdapterView.OnItemClickListener mDestinationResultClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adatper, View v, int position, long l) {
            mAdapter.getSelectedPlace(position, place -> {
                Log.d(TAG, place.toString());
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.SUGGEST_ROUTES_SELECT_DESTINATION);
                mNewRoute.setDestinationName(place.getDescription());
                mNewRoute.setDestinationLatitude(place.getLatLng().latitude);
                mNewRoute.setDestinationLongitude(place.getLatLng().longitude);
                mRootContainer.requestFocus();
                mDestination.dismissDropDown();
            });
        }
    };

}
