/*
 * Popup-styled screen where the customer picks a time and sends a timing request for the pickup
 * and destination stops passed in the intent. onCreate sizes the window and reads the extras: the
 * current time is the default, replaced by the given hour and minute when a cab id is present. It
 * then binds the views and sets up the time picker, whose minute spinner is narrowed to 15-minute
 * steps through a platform-internal view id; if that fails, the picker keeps 1-minute steps. The
 * time-changed listener converts spinner positions back into hour and minutes using the step in
 * use. Submitting sends a NewRoute through the API behind a progress dialog and finishes the
 * screen on completion.
 */
package com.calnovo.customer.activities;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.models.NewRoute;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.entity.Stop;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.ProgressDialogFactory;
import com.calnovo.widget.ToastFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for requesting new timing for a bus route
 * between the selected pickup and destination stops.
 * A request for an existing bus carries a "cabId"; a request suggesting
 * a new time comes without one.
 */
public class BusTimeRequestActivity extends BaseCustomerActivity {
    /**
     * Minutes per spinner step. The arithmetic assumes it divides 60; with 15 the spinner has
     * indices 0 to 3, labelled 00, 15, 30 and 45.
     */
    public static int TIME_PICKER_INTERVAL = 15;
    public static String CAB_ID = "cabId";
    public static String HOUR = "hour";
    public static String MINUTE = "minute";
    public static String SELECTED_STOP_DATA = "SelectedStopData";
    public static String SELECTED_PICKUP_STOP = "selectedPickUpStop";
    public static String SELECTED_DESTINATION_STOP = "selectedDestinationStop";
    private static final String TAG = BusTimeRequestActivity.class.getSimpleName();
    @Inject
    private Api api;
    @Inject
    private LoginPreferences loginPreferences;
    @Inject
    private AnalyticsProvider analyticsProvider;
    TimePicker timePicker;
    TextView headerTv, bodyTv, pickUpStopName, destinationStopName;
    String cabId = null;
    Button cancelButton, submitButton;
    int hour, minutes;
    String header;
    ProgressBar progressBar;
    LinearLayout linearLayout, stopInfoLayout;
    RelativeLayout relativeLayout;
    Stop selectedPickup, selectedDestination;
    private Dialog progressDialog;
    /**
     * Factor between spinner index and minutes. It is the interval when the custom spinner is
     * installed, and 1 when it could not be.
     */
    private int minuteStep = TIME_PICKER_INTERVAL;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (analyticsProvider != null) {
            analyticsProvider.logOpenScreenEvent("Bus Time Request");
        }
        // Window features must be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.request_bus_popup);
        // A transparent background and a full-width, content-height window make the layout appear
        // as a popup.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
        hour = DateUtils.getHour();
        minutes = DateUtils.getMin();
        // Must run before findAllComponent, which reads the stops and the time set here.
        readIntentData();
        findAllComponent();

    }

    /**
     * This function is responsible for reading the intent data.
     * The "cabId" is absent when a new time is being suggested.
     */
    private void readIntentData() {
        Bundle data = getIntent().getExtras();
        if (data != null) {
            if (data.getString(CAB_ID) != null) {
                cabId = data.getString(CAB_ID);
                // Missing hour or minute extras read as 0.
                hour = data.getInt(HOUR);
                minutes = data.getInt(MINUTE);

            } else {
                cabId = null;
            }
            // The stops bundle is optional. Without both stops the header is hidden and submitting
            // does nothing.
            Bundle bundle= data.getBundle(SELECTED_STOP_DATA);
            if (bundle != null) {
                selectedPickup = (Stop) bundle.getSerializable(SELECTED_PICKUP_STOP);
                selectedDestination = (Stop) bundle.getSerializable(SELECTED_DESTINATION_STOP);
            }
        } else {
            // finish() only schedules closing; onCreate still goes on to bind the views.
            finish();
        }

    }

    private void findAllComponent() {
        timePicker = (TimePicker) findViewById(R.id.time_picker);
        headerTv = (TextView) findViewById(R.id.header_tv);
        bodyTv = (TextView) findViewById(R.id.body_tv);
        cancelButton = (Button) findViewById(R.id.cancel_new_bus_request);
        submitButton = (Button) findViewById(R.id.submit_new_bus_request);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        linearLayout = (LinearLayout) findViewById(R.id.linear_layour);
        relativeLayout = (RelativeLayout) findViewById(R.id.booking1);
        pickUpStopName=(TextView)findViewById(R.id.pickup_stop_tv);
        destinationStopName=(TextView)findViewById(R.id.destination_stop_tv);
        stopInfoLayout=(LinearLayout)findViewById(R.id.header_layout);
        if (selectedDestination != null&&selectedPickup != null) {
            pickUpStopName.setText(selectedPickup.getName());
            destinationStopName.setText(selectedDestination.getName());
        }else {
            stopInfoLayout.setVisibility(View.GONE);
        }

        submitButton.setOnClickListener(view -> submitTimeRequest());

        cancelButton.setOnClickListener(view -> BusTimeRequestActivity.this.finish());

        // Runs before the listener is attached, so the initial setMinute call is not converted by
        // it.
        setTimeIntoTimePicker();
        timePicker.setOnTimeChangedListener((picker, hourOfDay, minute) -> {
            hour = hourOfDay;
            // The picker reports the spinner index, so the minute is the index times the step in
            // use. For example, with 15-minute steps index 2 gives 30.
            minutes = minute * minuteStep;
        });
    }

    /**
     * Narrows the picker's minute spinner to interval steps and returns the step nearest the given
     * minute, counting 60 as a candidate, or -1 on any failure. For 52 the loop keeps 45 (distance
     * 7, while 60 is at 8); for 53 it moves to 60 (distance 7, against 8 for 45).
     */
    private int setMinutesInterval(int minute) {
        int resultMinute = 0;

        try {
            // The minute spinner's id is only reachable through the platform's internal R class,
            // so it is looked up by reflection. A missing class, field or view ends in the catch.
            Class<?> classForid = Class.forName("com.android.internal.R$id");
            Field field = classForid.getField("minute");

            NumberPicker mMinuteSpinner = (NumberPicker) timePicker.findViewById(field.getInt(null));
            // The range is set before the labels because setDisplayedValues needs at least as many
            // labels as the range has values; here there are 4 labels for indices 0 to 3.
            mMinuteSpinner.setMinValue(0);
            mMinuteSpinner.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
            List<String> displayedValues = new ArrayList<>();
            int diff = 60;
            for (int i = 0; i <= 60; i += TIME_PICKER_INTERVAL) {
                // 60 is a rounding candidate but not a label.
                if (i < 60) displayedValues.add(String.format("%02d", i));
                if (Math.abs(i - minute) < diff) {
                    diff = Math.abs(i - minute);
                    resultMinute = i;
                }
            }
            mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        return resultMinute;
    }

    private void setTimeIntoTimePicker() {
        int newMinute = setMinutesInterval(minutes);
        if (newMinute != -1) {
            // A result of 60 becomes minute 0 of the next hour, wrapping 23 to 0; for example,
            // 23:53 becomes 00:00.
            minutes = newMinute == 60 ? 0 : newMinute;
            hour = newMinute == 60 ? (hour + 1) % 24 : hour;
        } else {
            // Without the custom spinner the picker shows real minutes, so indices and minutes are
            // equal.
            minuteStep = 1;
        }
        // setHour and setMinute exist from API 23; older versions use the deprecated setters.
        if (Build.VERSION.SDK_INT >= 23) {
            timePicker.setHour(hour);
            /**
             * The minute spinner holds the index of the interval, not the minute itself,
             * so the minutes are divided by the step in use.
             */
            timePicker.setMinute(minutes / minuteStep);
        } else {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minutes / minuteStep);
        }
    }

    private void submitTimeRequest() {
        // Without both stops the click does nothing and the screen stays open.
        if(selectedPickup!=null&&selectedDestination!=null) {
            int time = DateUtils.createTimestamp(hour, minutes);
            Log.d(TAG, "Hour: " + hour + ", Minutes: " + minutes + ", Timestamp: " + time + ", cabId: " + cabId + ", pickupId: " + selectedPickup.getId() + ", destinationId: " + selectedDestination.getId());

            NewRoute route = new NewRoute(selectedPickup, selectedDestination, cabId, time);
            route.setCity(loginPreferences.getPreferredCity());
            // The base class subscribe adds this to its composite, so the request is cancelled if
            // the activity is destroyed. The dialog is created when the request is subscribed and
            // kept in the field, so the error and completion callbacks can dismiss it.
            subscribe(
                    api.getStopPointApi().requestRoute(route)
                            .compose(ObservableUtils.applyComputeSchedulers())
                            .doOnSubscribe(() -> progressDialog = ProgressDialogFactory.showSimpleProgressDialog(this))
                            .subscribe(
                                    new NetworkSubscriber<NewRoute.Response>(this) {
                                        @Override
                                        public void onNext(NewRoute.Response newRouteCustomer) {
                                            if (newRouteCustomer != null) {
                                                Log.d(TAG, "Response: " + newRouteCustomer);
                                                ToastFactory.showSuccessToast(BusTimeRequestActivity.this, R.string.request_timing_success);
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            // After the base subscriber's handling, only the
                                            // dialog is dismissed; the screen stays open for
                                            // another attempt.
                                            super.onError(e);
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                        }

                                        @Override
                                        public void onCompleted() {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            // The screen closes only on completion, after any
                                            // success toast has been shown.
                                            BusTimeRequestActivity.this.finish();
                                        }
                                    })
            );

        }
    }
}
