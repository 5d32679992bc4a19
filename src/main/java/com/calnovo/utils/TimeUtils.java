/*
 * Supplies a current time corrected against the server clock, and derives day boundaries, zoned
 * DateTimes and readable durations from it. setInitServerTime takes the server time in seconds,
 * and setInitSysTime takes the matching SystemClock.elapsedRealtime() reading in milliseconds.
 * Once both are non-negative, getNow adds the boot-clock time elapsed since then to the server
 * time; otherwise it falls back to the device clock. getNowUsingDate, getDateTime(),
 * getMillisOfTheDay and getMillisOfToDay all build on getNow. Zoned DateTimes use the stored
 * timeZone ID, while the midnight helpers use the calendar that DateUtils.getCalender returns.
 */
package com.calnovo.utils;

import android.os.SystemClock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * class to work with time. The system time needs to be corrected with the
 * known offset with the server.
 */
public final class TimeUtils {

    /**
     * -1 means not yet synced. Both this value and initSysTime must be set before getNow uses the
     * server offset.
     */
    static long initServerTime = -1;
    static long initSysTime = -1;
    /**
     * Joda zone ID used by every getDateTime overload; it is replaced through setCustomerTimeZone.
     */
    static String timeZone = "Asia/Kolkata";

    public static long getInitServerTime() {
        return initServerTime;
    }

    public static void setInitServerTime(long initServerTime) {
        TimeUtils.initServerTime = initServerTime;
    }

    public static void setInitSysTime(long initSysTime) {
        TimeUtils.initSysTime = initSysTime;
    }

    public static String getTimeZone() {
        return timeZone;
    }

    public static void setCustomerTimeZone(String timeZone) {
        TimeUtils.timeZone = timeZone;
    }

    private TimeUtils() {
    }

    public static long getNow() {
        long now = System.currentTimeMillis();
        if (initSysTime >= 0 && initServerTime >= 0) {
            long eslapedSinceBoot = SystemClock.elapsedRealtime() - initSysTime;
            // Example: a server time of 1,000 s, initSysTime of 5,000 ms and a current
            // elapsedRealtime of 8,000 ms give 1,000,000 + 3,000 = 1,003,000 ms. The boot clock
            // keeps counting even if the user changes the device clock.
            now = initServerTime * 1000 + eslapedSinceBoot;
        }
        return now;
    }

    public static long getNowUsingDate(String date) {
        // Parsed in the device's default zone, then compared with midnight in timeZone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date2 = null;
        try {
            date2 = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar c = DateUtils.getCalender();
        c.setTimeInMillis(date2.getTime());
        long selectedTime = date2.getTime();
        DateTime now = getDateTime().withTimeAtStartOfDay();
        long difference = selectedTime - now.getMillis();
        // Integer division drops partial days, so only whole days ahead count. A date three days
        // after today adds 3 × 86,400,000 ms to getNow(), while today or a past date returns
        // getNow() unchanged.
        long daysToAdd = difference / (1000 * 60 * 60 * 24);
        if (daysToAdd > 0) {
            return getNow() + (daysToAdd) * 24 * 60 * 60 * 1000;
        }
        return getNow();
    }

    public static DateTime getDateTime(long timeMillis) {
        return new DateTime(timeMillis, DateTimeZone.forID(timeZone));
    }

    public static DateTime getDateTime(Date datetime) {
        return new DateTime(datetime, DateTimeZone.forID(timeZone));
    }

    public static DateTime getDateTime() {
        return getDateTime(getNow());
    }

    /**
     * get milliseconds elapsed since midnight of the current day
     */
    public static long getMillisOfTheDay() {
        long now = getNow();
        Calendar c1 = DateUtils.getCalender();
        c1.setTimeInMillis(now);
        // Zeroing the time fields gives midnight of the same day, so the difference is the time
        // since midnight; for example, 09:30 gives 34,200,000 ms.
        c1.set(Calendar.HOUR_OF_DAY, 00);
        c1.set(Calendar.MINUTE, 00);
        c1.set(Calendar.SECOND, 00);
        c1.set(Calendar.MILLISECOND, 00);
        return now - c1.getTimeInMillis();
    }

    /**
     * get 12 A.M timestamp for the current day
     */
    public static long getMillisOfToDay() {
        long now = getNow();
        Calendar c1 = DateUtils.getCalender();
        c1.setTimeInMillis(now);
        c1.set(Calendar.HOUR_OF_DAY, 00);
        c1.set(Calendar.MINUTE, 00);
        c1.set(Calendar.SECOND, 00);
        c1.set(Calendar.MILLISECOND, 00);
        return c1.getTimeInMillis();
    }

    /**
     * return 12 AM timestamp for the day of the given timestamp
     *
     * @param time timestamp in milliseconds
     */
    public static long getMillisOfMidNightFor(long time) {
        Calendar c1 = DateUtils.getCalender();
        c1.setTimeInMillis(time);
        c1.set(Calendar.HOUR_OF_DAY, 00);
        c1.set(Calendar.MINUTE, 00);
        c1.set(Calendar.SECOND, 00);
        c1.set(Calendar.MILLISECOND, 00);
        return c1.getTimeInMillis();
    }

    public static int getExtendedTimeInMinutes(long timeInMillis) {
        // Divides by 60, rounds half up, and never returns 0. For example, 90 becomes 2, while 29
        // rounds to 0 and is then raised to 1.
        int extendedTime = (int) Math.round(timeInMillis / 60d);
        return extendedTime == 0 ? 1 : extendedTime;
    }

    public static int getExtendedTimeInMillis(long timeInMillis) {
        // Multiplies the rounded count by 60,000, so an input of 90 gives 120,000.
        return getExtendedTimeInMinutes(timeInMillis) * 60 * 1000;
    }

    public static String getBookingTimeString(int tmin) {
        String time = "";
        int tmins = tmin;
        int tTime = tmins;
        // tmin is split as a number of seconds. For example, 3725 gives 1 hr, 2 min and 5 sec,
        // formatted as "1 hr 2 mins 5 secs"; zero or negative input gives an empty string.
        int hr = tTime / 3600;
        int tmhr = hr * 3600;
        tTime = tTime - tmhr;
        int min = tTime / 60;
        int tmpMin = min * 60;
        tTime = tTime - tmpMin;
        int sec = tTime;

        if (hr > 0) {
            time = hr + " hr";
            if (hr > 1)
                time = time + "s";

        }

        // Spaces are added only between two non-empty parts, so 60 gives "1 min" with no stray
        // spaces.
        if (hr > 0 && min > 0)
            time = time + " ";

        if (min > 0) {
            time = time + min + " min";
            if (min > 1)
                time = time + "s";
        }
        if ((hr > 0 || min > 0) && sec > 0)
            time = time + " ";

        if (sec > 0) {
            time = time + sec + " sec";
            if (sec > 1)
                time = time + "s";
        }

        return time;
    }


}
