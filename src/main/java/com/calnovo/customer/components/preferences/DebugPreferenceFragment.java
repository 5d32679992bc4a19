/*
 * Fills a spinner from the presenter and stores each pick at once, while the override controls are
 * loaded from DebugPreferences in initCustomInputs and edited locally. One Calendar carries both
 * the picked date and time and feeds the two text views, the two picker dialogs and the saved date
 * string; the time is also kept as seconds since midnight. Saving ends by opening the bus booking
 * screen.
 */
package com.calnovo.customer.components.preferences;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.calnovo.customer.storage.DebugPreferences;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.components.BaseRoboFragment;
import com.calnovo.customer.models.preferences.TrafficModel;
import com.calnovo.customer.models.preferences.TrafficModels;
import com.calnovo.navigation.RouteProvider;
import com.calnovo.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

import roboguice.inject.InjectView;

/**
 * Debug screen with a traffic model spinner plus custom date, time and all-trips overrides; the
 * overrides reach DebugPreferences only when Apply is pressed.
 */
public class DebugPreferenceFragment extends BaseRoboFragment<DebugPreferenceView, DebugPreferencePresenter>
        implements DebugPreferenceView {

    @Inject
    private Provider<DebugPreferencePresenter> presenter;

    @InjectView(R.id.traffic_models)
    private Spinner trafficModels;

    /**
     * Null until the first showTrafficModels call, which also hands it to the spinner; later calls
     * refill it in place.
     */
    private ArrayAdapter<TrafficModel> adapter;
    @InjectView(R.id.tb_all_trips)
    private ToggleButton mShowAllTrips;
    @InjectView(R.id.switch_transport)
    private Switch mCustomInputSwitch;
    @InjectView(R.id.rl_disabled)
    private RelativeLayout mDisableCustomInputs;
    @InjectView(R.id.tv_date)
    private TextView mCustomDate;
    @InjectView(R.id.tv_time)
    private TextView mCustomTime;
    @InjectView(R.id.tb_time)
    private ToggleButton mCustomTimeToggleButton;
    @InjectView(R.id.btn_apply)
    private Button mApply;

    /**
     * Both picker dialogs are built once in initCustomInputs and brought back in line with
     * mCustomCalendar each time they are shown.
     */
    private DatePickerDialog mDatePickerDialog;

    /**
     * Holds the picked date and time together; date picks and time picks both change this one
     * instance.
     */
    private Calendar mCustomCalendar;
    /**
     * Seconds since midnight as last picked, so 13:45 becomes 49500; it keeps the loaded value,
     * possibly negative, until the user picks a time.
     */
    private long mCustomTimeValue;
    private TimePickerDialog mTimePickerDialog;

    @NonNull
    @Override
    public DebugPreferencePresenter createPresenter() {
        return presenter.get();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_debug_preferences, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        trafficModels.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes the adapter, so the item is the TrafficModel shown
                        // in that row; the presenter writes its value to storage immediately,
                        // without waiting for Apply.
                        final TrafficModel item = adapter.getItem(position);
                        getPresenter().selectTrafficModel(item);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );

        initCustomInputs();
    }

    @Override
    public void showTrafficModels(@NonNull TrafficModels trafficModels,
                                  @RouteProvider.UrlGenerator.TrafficModel int selectedTrafficModelValue) {
        // The first call builds the adapter from the list; later calls replace its contents so the
        // spinner keeps the same adapter.
        if (adapter == null) {
            adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, trafficModels.toList());
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.trafficModels.setAdapter(adapter);
        } else {
            adapter.clear();
            adapter.addAll(trafficModels.toList());
            adapter.notifyDataSetChanged();
        }

        // If the stored value matches no model, or the model is not in the adapter (getPosition
        // returns -1), the spinner keeps its current selection.
        final TrafficModel selectedTrafficModel = trafficModels.findTrafficModelByValue(selectedTrafficModelValue);
        if (selectedTrafficModel != null) {
            final int selectedPosition = adapter.getPosition(selectedTrafficModel);
            if (selectedPosition != -1) {
                this.trafficModels.setSelection(selectedPosition);
            }
        }
    }

    private void initCustomInputs() {
        // The switch only shows or hides the mDisableCustomInputs layout here; its checked state
        // reaches storage only in saveCustomInputs.
        if (DebugPreferences.isCustomDate()) {
            mCustomInputSwitch.setChecked(true);
            mDisableCustomInputs.setVisibility(View.GONE);
        } else {
            mCustomInputSwitch.setChecked(false);
            mDisableCustomInputs.setVisibility(View.VISIBLE);
        }

        mCustomInputSwitch.setOnCheckedChangeListener((v, isChecked) -> {
            if (isChecked) {
                mDisableCustomInputs.setVisibility(View.GONE);
            } else {
                mDisableCustomInputs.setVisibility(View.VISIBLE);
            }
        });

        final String customDate = DebugPreferences.getDateForTrips();

        // A stored date that is null, or that formatDate cannot parse, leaves the calendar at the
        // value DateUtils.getCalender returned.
        mCustomCalendar = DateUtils.getCalender();
        if (customDate != null) {
            final Date date = DateUtils.formatDate(customDate);
            if (date != null) {
                mCustomCalendar.setTime(date);
            }
        }
        mCustomDate.setText(DateUtils.dateToStringIndian(mCustomCalendar.getTime()));

        mCustomTimeToggleButton.setChecked(DebugPreferences.isCustomTime());

        mCustomTimeValue = DebugPreferences.getTimeForTrips();

        // Stored time is in seconds since midnight; negative means unset
        if (mCustomTimeValue >= 0) {
            // Integer division splits the seconds into hours and leftover minutes: 49500 gives 13
            // hours, then (49500 - 46800) / 60 = 45 minutes; any remaining seconds are dropped.
            final int hrs = (int) (mCustomTimeValue / 3600);
            mCustomCalendar.set(Calendar.HOUR_OF_DAY, hrs);

            final int min = (int) ((mCustomTimeValue - (hrs * 3600)) / 60);
            mCustomCalendar.set(Calendar.MINUTE, min);
        }
        mCustomTime.setText(DateUtils.timeToString12Hour(mCustomCalendar.getTime()));

        mShowAllTrips.setChecked(DebugPreferences.isCustomAllDisplay());

        // Dialog months are zero-based like Calendar.MONTH, so the calendar fields pass straight
        // through.
        mDatePickerDialog = new DatePickerDialog(getContext(), R.style.CalnoVoDatePickerDialogTheme,
                (view, year, monthOfYear, dayOfMonth) -> setCustomDateValue(year, monthOfYear, dayOfMonth),
                mCustomCalendar.get(Calendar.YEAR), mCustomCalendar.get(Calendar.MONTH),
                mCustomCalendar.get(Calendar.DAY_OF_MONTH));

        // The final false asks for a 12-hour picker, matching the 12-hour text shown in
        // mCustomTime.
        mTimePickerDialog = new TimePickerDialog(getContext(), R.style.CalnoVoDatePickerDialogTheme,
                (view, hourOfDay, minute) -> setCustomTimeValue(hourOfDay, minute),
                mCustomCalendar.get(Calendar.HOUR_OF_DAY), mCustomCalendar.get(Calendar.MINUTE),
                false);

        mCustomDate.setOnClickListener(v -> showDatePickerDialog());

        mCustomTime.setOnClickListener(v -> showTimePickerDialog());

        mApply.setOnClickListener(v -> saveCustomInputs());
    }

    private void showDatePickerDialog() {
        // The dialog still holds the calendar values from when it was built; refreshing here makes
        // it open on the latest pick instead.
        mDatePickerDialog.updateDate(mCustomCalendar.get(Calendar.YEAR), mCustomCalendar.get(Calendar.MONTH),
                mCustomCalendar.get(Calendar.DAY_OF_MONTH));
        mDatePickerDialog.show();
    }

    private void showTimePickerDialog() {
        mTimePickerDialog.updateTime(mCustomCalendar.get(Calendar.HOUR_OF_DAY), mCustomCalendar.get(Calendar.MINUTE));
        mTimePickerDialog.show();
    }

    private void setCustomDateValue(int year, int monthOfYear, int dayOfMonth) {
        // Sets only year, month and day, so the hour and minute already in the calendar survive a
        // date change.
        mCustomCalendar.set(year, monthOfYear, dayOfMonth);
        mCustomDate.setText(DateUtils.dateToStringIndian(mCustomCalendar.getTime()));
    }

    private void setCustomTimeValue(int hourOfDay, int minute) {
        // Hours and minutes become seconds, e.g. 9:05 gives ((9 * 60) + 5) * 60 = 32700; the
        // largest value, 23:59, is 86340, well within int range.
        mCustomTimeValue = (((hourOfDay * 60) + minute) * 60);
        mCustomCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mCustomCalendar.set(Calendar.MINUTE, minute);
        mCustomTime.setText(DateUtils.timeToString12Hour(mCustomCalendar.getTime()));
    }

    public void saveCustomInputs() {
        // Every override is written whatever the switch and toggle show, so the date and time
        // values are stored even when their flags are false.
        DebugPreferences.setCustomDate(mCustomInputSwitch.isChecked());
        DebugPreferences.setDateForTrips(DateUtils.dateToStringStandard(mCustomCalendar.getTime()));

        DebugPreferences.setCustomTime(mCustomTimeToggleButton.isChecked());
        DebugPreferences.setTimeForTrips(mCustomTimeValue);
        DebugPreferences.setCustomAllDisplay(mShowAllTrips.isChecked());

        Intents.openBusBookingActivity(getContext(), false);
    }
}
