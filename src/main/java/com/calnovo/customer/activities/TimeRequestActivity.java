/*
 * Shows a popup-style time picker whose minute spinner is restricted, when possible, to steps of
 * TIME_PICKER_INTERVAL. The activity then returns the chosen hour and minute as a result. The
 * picker starts at the values from DateUtils, rounded to the nearest step. Picker minute values
 * are indexes that are multiplied by minuteStep to get real minutes, both in the change listener
 * and on submit. If the internal minute spinner cannot be found, minuteStep stays 1 and the picker
 * works in plain minutes.
 */
package com.calnovo.customer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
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
import com.calnovo.entity.Stop;
import com.calnovo.utils.DateUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TimeRequestActivity extends BaseCustomerActivity {

    TextView bodyTv;
    TextView headerTv;
    RelativeLayout relativeLayout;
    LinearLayout stopInfoLayout;
    Button submitButton;
    Button cancelButton;
    TextView pickUpStopName;
    TextView destinationStopName;
    Stop selectedPickup;
    Stop selectedDestination;
    LinearLayout linearLayout;
    ProgressBar progressBar;
    String header;

    private Dialog progressDialog;
    /**
     * Static, so a change made through setTimePickerInterval affects every later instance. It is
     * read only when the picker is set up in onCreate.
     */
    public static int TIME_PICKER_INTERVAL = 10;
    @Inject
    private Api api;

    @Inject
    private LoginPreferences loginPreferences;
    String cabId = null;

    TimePicker timePicker;
    int hour;
    int minutes;
    // Minutes per picker index. Stays 1 when the minute spinner cannot be restricted to steps.
    private int minuteStep = 1;

    @Inject
    private AnalyticsProvider analyticsProvider;
    private static final String TAG = "TimeRequestActivity";

    public static void setTimePickerInterval(int minutes) {
        TIME_PICKER_INTERVAL = minutes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (analyticsProvider != null) analyticsProvider.logOpenScreenEvent("Time Request");
        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.request_time_popup);

        // A transparent background, full width and content height make the activity look like a
        // dialog.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);

        timePicker = (TimePicker) findViewById(R.id.time_picker);
        submitButton = (Button) findViewById(R.id.submit_new_bus_request);
        hour = DateUtils.getHour();
        minutes = DateUtils.getMin();

        submitButton.setOnClickListener(v -> submitTimeRequest());

        setTimeIntoTimePicker();
        timePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> {
            hour = hourOfDay;
            // The picker reports an index, not minutes. For example, with a step of 10, index 3 is
            // stored as 30.
            minutes = minute * minuteStep;
        });
    }

    // Restricts the picker's internal minute spinner to interval steps and returns the step nearest to the given minutes.
    private int setMinutesInterval(int minutes)
    {
        try
        {
            // The minute spinner is looked up by reflection on the platform's internal id class.
            // Any failure lands in the catch block and returns -1.
            Class<?> classForid = Class.forName("com.android.internal.R$id");
            Field field = classForid.getField("minute");

            NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(field.getInt(null));
            minutePicker.setMinValue(0);
            // With an interval of 10 the values run from 0 to 5. Labels match values one to one
            // only when the interval divides 60. An interval of 0 throws here and gives -1.
            minutePicker.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
            minuteStep = TIME_PICKER_INTERVAL;
            List<String> displayedValues = new ArrayList<String>();
            int minIntervalTime = 0, minDiff = 60;

            // The loop includes 60 so that rounding can go up to the next hour, but 60 is never
            // added as a label. For example, 57 gives 60 (diff 3), while 55 gives 50, because a
            // tie keeps the earlier step.
            for (int i = 0; i <= 60; i += TIME_PICKER_INTERVAL)
            {
                if (i < 60)
                    displayedValues.add(String.format("%02d", i));
                int diff = Math.abs(i - minutes);
                if (diff < minDiff)
                {
                    minDiff = diff;
                    minIntervalTime = i;
                }
            }
            minutePicker.setDisplayedValues(displayedValues.toArray(new String[0]));
            return minIntervalTime;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return -1;

    }

    private void setTimeIntoTimePicker()
    {
        int ind = setMinutesInterval(minutes);
        if(ind != -1)
        {
            // A result of 60 means minute 0 of the next hour, wrapping at midnight. For example,
            // 23:57 becomes 0:00.
            minutes = (ind == 60) ? 0 : ind;
            hour = (ind == 60) ?  (hour + 1) % 24 : hour;
        }
        // setHour and setMinute exist only from API 23; older versions use the older setters.
        if (Build.VERSION.SDK_INT >= 23 )
        {
            timePicker.setHour(hour);
            // Converts minutes to a spinner index. For example, 30 with a step of 10 selects index
            // 3; with the fallback step of 1 the minute is set as is.
            timePicker.setMinute(minutes / minuteStep);
        }
        else
        {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minutes / minuteStep);
        }
    }


    private void submitTimeRequest() {

        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= 23 )
        {
            intent.putExtra("hour_of_day", timePicker.getHour());
            // Converts the spinner index back into real minutes before returning it with
            // RESULT_OK.
            intent.putExtra("minute", timePicker.getMinute() * minuteStep);
        }
        else
        {
            intent.putExtra("hour_of_day", timePicker.getCurrentHour());
            intent.putExtra("minute", timePicker.getCurrentMinute() * minuteStep);
        }
        setResult(RESULT_OK,intent);
        finish();
    }
}
