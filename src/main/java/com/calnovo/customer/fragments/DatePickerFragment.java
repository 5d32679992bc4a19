/*
 * Dialog fragment that opens a date picker and forwards the chosen date to an optional listener.
 * The initial date comes from the "year", "month" and "day" arguments, or from today's date via
 * DateUtils when no year was set.
 */
package com.calnovo.customer.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.DatePicker;

import com.calnovo.utils.DateUtils;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private DatePickerDialog.OnDateSetListener mOnDateSetListener;
    private int mInitialYear, mInitialMonth, mInitialDay;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A year of zero means no initial date was supplied. The Calendar month is zero-based, as
        // DatePickerDialog expects.
        if (mInitialYear == 0) {

            Calendar calender = DateUtils.getCalender();
            mInitialYear = calender.get(Calendar.YEAR);
            mInitialMonth = calender.get(Calendar.MONTH);
            mInitialDay = calender.get(Calendar.DAY_OF_MONTH);
        }

        return new DatePickerDialog(getActivity(), this, mInitialYear, mInitialMonth, mInitialDay);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Missing keys keep the current values. args must not be null, because getInt is called on
        // it directly.
        mInitialYear = args.getInt("year", mInitialYear);
        mInitialMonth = args.getInt("month", mInitialMonth);
        mInitialDay = args.getInt("day", mInitialDay);

    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

        // With no listener set, the chosen date is dropped.
        if (mOnDateSetListener != null) {
            mOnDateSetListener.onDateSet(view, year, month, dayOfMonth);
        }
    }

    public void setOnDateSetCallback(DatePickerDialog.OnDateSetListener onDateSetListener) {
        mOnDateSetListener = onDateSetListener;
    }
}
