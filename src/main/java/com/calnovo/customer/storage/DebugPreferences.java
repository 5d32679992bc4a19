/*
 * Holds debug overrides for trip queries. Only the traffic model is persisted, as an int in the
 * private "debug_preferences" file. Every other setting lives in static fields, so all instances
 * share it, it can be read without injection, and it returns to its initial value when the process
 * restarts. The trip date is kept as a string and parsed through DateUtils whenever a Date,
 * Calendar or millisecond value is requested, and the optional time of day is applied on top of
 * that date.
 */
package com.calnovo.customer.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.calnovo.navigation.RouteProvider;
import com.calnovo.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

@Singleton
public class DebugPreferences {

    /**
     * Unlike the date and time flags, which start as false, this flag starts as true.
     */
    private static boolean customAllDisplay = true;
    private static boolean customDate;
    private static boolean customTime;

    private static final String PREFERENCE_TRAFFIC_MODEL = "traffic_model";
    private static final String PREFERENCE_NAME = "debug_preferences";

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private static String dateForTrips;
    /**
     * Seconds since midnight; -1 means no time is set, and getDateTimeForTripsInMillis then keeps
     * the time of day already in the calendar.
     */
    private static long timeForTrips = -1;


    @Inject
    @SuppressLint("CommitPrefEdits")
    public DebugPreferences(
            Context c) {
        sharedPreferences = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public void setTrafficModel(@RouteProvider.UrlGenerator.TrafficModel int trafficModel) {
        editor.putInt(PREFERENCE_TRAFFIC_MODEL, trafficModel);
        editor.apply();
    }

    @RouteProvider.UrlGenerator.TrafficModel
    public int getTrafficModel() {
        // Returns 1 when no traffic model has been stored.
        return sharedPreferences.getInt(PREFERENCE_TRAFFIC_MODEL, 1);
    }

    public static boolean isCustomAllDisplay() {
        return customAllDisplay;
    }

    public static void setCustomAllDisplay(boolean customAllDisplay) {
        DebugPreferences.customAllDisplay = customAllDisplay;
    }

    public static boolean isCustomDate() {
        return customDate;
    }

    public static void setCustomDate(boolean customDate) {
        DebugPreferences.customDate = customDate;
    }

    public static boolean isCustomTime() {
        return customTime;
    }

    public static void setCustomTime(boolean customTime) {
        DebugPreferences.customTime = customTime;
    }

    public static String getDateForTrips() {
        return dateForTrips;
    }

    /**
     * For a start value with a parsable date, the date goes through DateUtils.add24Hours and is
     * formatted again. In every other case (isStart false, a null date, or an unparsable one) the
     * stored string is returned unchanged.
     */
    public static String getDateForTrips(boolean isStart) {
        if (isStart) {
            Date date = DateUtils.formatDate(dateForTrips);
            if (date != null) {
                DateUtils.add24Hours(date);
                return DateUtils.dateToStringStandard(date);
            }
        }
        return dateForTrips;
    }

    /**
     * Starts from the calendar returned by DateUtils.getCalender() and overwrites its time only
     * when the stored string is non-null and parses; otherwise that calendar is returned as it is.
     */
    public static Calendar getDateForTripsCalendar() {
        Calendar calender = DateUtils.getCalender();
        String date = dateForTrips;
        if (date != null) {
            Date dateForTrips = DateUtils.formatDate(date);
            if (dateForTrips != null) {
                calender.setTime(dateForTrips);
            }
        }
        return calender;
    }

    public static long getDateForTripsInMillis() {
        return getDateForTripsCalendar().getTimeInMillis();
    }

    public static long getDateTimeForTripsInMillis() {
        Calendar calendar = getDateForTripsCalendar();
        if (customTime) {
            // time is stored in seconds since midnight
            long time = DebugPreferences.getTimeForTrips();
            if (time >= 0) {
                // Example: 30600 seconds gives hour 30600 / 3600 = 8 and minute (30600 - 28800) /
                // 60 = 30, i.e. 08:30. Seconds and milliseconds stay as they were in the calendar.
                int hour = (int) (time / 3600L);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, (int) ((time - (hour * 3600)) / 60L));
            }
        }
        return calendar.getTimeInMillis();
    }

    public static void setDateForTrips(String dateForTrips) {
        DebugPreferences.dateForTrips = dateForTrips;
    }

    public static long getTimeForTrips() {
        return timeForTrips;
    }

    public static void setTimeForTrips(long timeForTrips) {
        DebugPreferences.timeForTrips = timeForTrips;
    }
}
