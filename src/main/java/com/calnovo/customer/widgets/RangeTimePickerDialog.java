package com.calnovo.customer.widgets;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * Time picker that keeps the chosen time between setMin and setMax, both on the same day: a time
 * turned past either end is set back to that end. The opening time is not checked, so callers open
 * it inside the range.
 */
public class RangeTimePickerDialog extends TimePickerDialog {

    private int minHour = -1;
    private int minMinute = -1;
    private int maxHour = 25;
    private int maxMinute = 60;

    /**
     * themeResId may also be one of the AlertDialog.THEME_ constants.
     */
    public RangeTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
                                 boolean is24HourView, int themeResId) {
        super(context, themeResId, listener, hourOfDay, minute, is24HourView);
    }

    public void setMin(int hour, int minute) {
        minHour = hour;
        minMinute = minute;
    }

    public void setMax(int hour, int minute) {
        maxHour = hour;
        maxMinute = minute;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);
        if (hourOfDay < minHour || (hourOfDay == minHour && minute < minMinute)) {
            view.setCurrentHour(minHour);
            view.setCurrentMinute(minMinute);
        } else if (hourOfDay > maxHour || (hourOfDay == maxHour && minute > maxMinute)) {
            view.setCurrentHour(maxHour);
            view.setCurrentMinute(maxMinute);
        }
    }
}
