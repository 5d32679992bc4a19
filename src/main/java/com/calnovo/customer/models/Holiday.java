/*
 * Represents a holiday read from JSON and decides whether a TextView shows anything about it, and
 * what. checkAndUpdateHoliday takes the stored holiday from PreferencesStorage and calls isToday
 * to compare its yyyy-MM-dd date with the current day. On the day itself it shows the holiday's
 * own text; on other days it shows the pre-date message. The copy constructor duplicates all six
 * fields.
 */
package com.calnovo.customer.models;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Holiday {
    @SerializedName("id")
    private String id;

    @SerializedName("created_at")
    private long createdAt;

    @SerializedName("date")
    private String date;

    @SerializedName("reason")
    private String reason;

    @SerializedName("description")
    private String description;

    @SerializedName("pre_date_message")
    private String preDateMessage;

    public Holiday() {

    }

    public String getId() {
        return id;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getDate() {
        return date;
    }

    public String getReason() {
        return reason;
    }

    public String getDescription() {
        return description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPreDateMessage() {
        return preDateMessage;
    }

    public void setPreDateMessage(String message) {
        this.preDateMessage = message;
    }

    /**
     * Parses date as a US-locale yyyy-MM-dd string into the calendar from DateUtils, then asks
     * DateUtils whether that instant falls on the same day as TimeUtils.getNow(); a null date
     * gives false.
     */
    public boolean isToday() {
        if (date == null) {
            return false;
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = DateUtils.getCalender();

        try {
            calendar.setTime(df.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return DateUtils.isToday(calendar.getTimeInMillis(), TimeUtils.getNow());
    }

    /**
     * A null source yields a Holiday whose fields are all null or 0, and no exception is thrown.
     */
    public Holiday(Holiday holiday) {
        if (holiday == null){
            return;
        }
        this.id = holiday.getId();
        this.createdAt = holiday.getCreatedAt();
        this.date = holiday.getDate();
        this.reason = holiday.getReason();
        this.description = holiday.getDescription();
        this.preDateMessage = holiday.getPreDateMessage();
    }

    public static void checkAndUpdateHoliday(Context context, PreferencesStorage pref, TextView txvHoliday) {
        // The view is hidden first, so every path that sets no text leaves it hidden.
        txvHoliday.setVisibility(View.GONE);
        Holiday holidayToday = pref.getHoliday();

        // A holiday without an id is treated the same as no holiday at all.
        if (holidayToday != null && holidayToday.getId() != null) {
            if (holidayToday.isToday()) {
                // The reason is set first and is replaced by the description when that is
                // non-empty; e.g. reason "Festival" with an empty description shows "Festival".
                txvHoliday.setText(holidayToday.getReason());

                if (!TextUtils.isEmpty(holidayToday.getDescription())) {
                    txvHoliday.setText(holidayToday.getDescription());
                }

                txvHoliday.setVisibility(View.VISIBLE);
            } else {
                // On any other day, the pre-date message is shown only if it is non-empty and
                // differs, ignoring case, from the holiday_na_check_string resource; otherwise the
                // view stays hidden.
                if (!TextUtils.isEmpty(holidayToday.getPreDateMessage()) &&
                        !holidayToday.getPreDateMessage().equalsIgnoreCase(context.getString(R.string.holiday_na_check_string))) {
                    txvHoliday.setText(holidayToday.getPreDateMessage());
                    txvHoliday.setVisibility(View.VISIBLE);
                }
            }
        } else {
            txvHoliday.setVisibility(View.GONE);
        }
    }
}
