/*
 * Formats and parses dates and times through shared static SimpleDateFormat instances, taking
 * "now" and the time zone from TimeUtils rather than the system clock. Call
 * initializeSimpleDateFormatTimeZones before formatting, so the formatters it lists use that zone.
 * setCurrentDateTime refreshes the shared currentDate that isUpcomingOrder compares against and
 * getDateAfter returns. Methods that take epoch seconds multiply by 1000 before formatting, while
 * millisecond methods use the value as given. Day comparisons go through getCalender and
 * setCalendarToDayStart, which clear the time of day in the TimeUtils zone.
 */
package com.calnovo.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.calnovo.R;
import com.calnovo.entity.Order;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class DateUtils {
    /**
     * 24 * 60 * 60 * 1000 is 86,400,000, which still fits in int arithmetic before it widens to
     * long.
     */
    public static final long MILLIS_24_HOURS = 24 * 60 * 60 * 1000;
    public static final int SECONDS_24_HOURS = 24 * 60 * 60;

    private static final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss dd MMM yyyy", Locale.US);
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US);
    private static final SimpleDateFormat TXN_FORMAT = new SimpleDateFormat("dd MMM yyyy  |  h:mm aa", Locale.US);
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat dateTimeShortFormat = new SimpleDateFormat("yy-MM-dd HH:mm", Locale.US);
    private static final SimpleDateFormat indDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    private static final SimpleDateFormat dateFormatWithoutYear = new SimpleDateFormat("dd MMM", Locale.US);
    private static final SimpleDateFormat analyticsDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final SimpleDateFormat DISPLAY_FORMAT = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
    private static final SimpleDateFormat NOTIFICATIONS_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    private static final SimpleDateFormat MONTH_YEAR_DATE_FORMAT = new SimpleDateFormat("MMMM yyyy", Locale.US);
    private static final SimpleDateFormat MONTH_THREE_FORMAT = new SimpleDateFormat("dd MMM yyyy", Locale.US);
    private static final SimpleDateFormat DAY_FULL_FORMAT = new SimpleDateFormat("EEEE", Locale.US);
    private static final SimpleDateFormat dateTimeFormatLog =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    private static final SimpleDateFormat dateFormatMonthDay = new SimpleDateFormat("hh:mm aa, MMMM dd", Locale.US);
    private static final SimpleDateFormat dateFormatDayMonthTime =
            new SimpleDateFormat("hh:mm aa, MMM dd", Locale.US);

    /**
     * One Date instance shared by every caller. It holds the class-load time until
     * setCurrentDateTime overwrites it in place.
     */
    private static final Date currentDate = new Date();
    /**
     * Shared Calendar that only setCalendarTime updates. getCalender does not use it and builds a
     * new instance on each call.
     */
    private static final Calendar calender = Calendar.getInstance();

    /**
     * Because the formatters are static, this changes the output of every later call across the
     * app. It covers only the formatters listed here, and it must run again if the TimeUtils zone
     * changes.
     */
    public static void initializeSimpleDateFormatTimeZones() {
        TimeZone tz = TimeZone.getTimeZone(TimeUtils.getTimeZone());
        format.setTimeZone(tz);
        dateTimeFormat.setTimeZone(tz);
        TXN_FORMAT.setTimeZone(tz);
        timeFormat.setTimeZone(tz);
        dateFormat.setTimeZone(tz);
        dateTimeShortFormat.setTimeZone(tz);
        indDateFormat.setTimeZone(tz);
        dateFormatWithoutYear.setTimeZone(tz);
        analyticsDateFormat.setTimeZone(tz);
        DISPLAY_FORMAT.setTimeZone(tz);
        NOTIFICATIONS_DATE_FORMAT.setTimeZone(tz);
        MONTH_YEAR_DATE_FORMAT.setTimeZone(tz);
        MONTH_THREE_FORMAT.setTimeZone(tz);
    }

    public static void setCurrentDateTime() {
        currentDate.setTime(TimeUtils.getNow());
    }

    public static void setCalendarTime() {
        calender.setTimeInMillis(TimeUtils.getNow());
    }

    /**
     * A fresh Calendar on each call, in the TimeUtils zone and set to TimeUtils now. Callers such
     * as createTimestamp and the day-start helpers can therefore mutate it without affecting one
     * another.
     */
    public static Calendar getCalender(){
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(TimeUtils.getTimeZone()));
        calendar.setTimeInMillis(TimeUtils.getNow());
        return calendar;
    }

    public static Date getToday() {
        return new Date(TimeUtils.getNow());
    }

    public static String getTodayStr() {
        return dateFormat.format(TimeUtils.getNow());
    }

    /**
     * Returns the shared currentDate instance itself, so a caller that mutates the result also
     * changes what isUpcomingOrder compares against.
     */
    public static Date getDateAfter(int days) {
        return currentDate;
    }

    public static String formatDate(Date date) {
        return format.format(date);
    }

    public static String formatDisplayString(Date date) {
        return DISPLAY_FORMAT.format(date);
    }

    public static String formatMonthYearString(Date date) {
        return MONTH_YEAR_DATE_FORMAT.format(date);
    }

    public static String formatMonthThreeString(Date date) {
        return MONTH_THREE_FORMAT.format(date);
    }

    public static String formatTimeDateForTxnHistory(long date) {
        return TXN_FORMAT.format(date);
    }

    /**
     * @param epochTime time in seconds after 1 jan 1970
     * @return String containing time in AM/PM format
     */
    public static String formatTime(long epochTime) {
        // Converts seconds to milliseconds; the 1000L keeps the multiplication in long arithmetic.
        long epochTimeMillis = epochTime * 1000L;
        return timeFormat.format(epochTimeMillis);
    }

    public static String formatDate(long epochTime) {
        long epochTimeMillis = epochTime * 1000L;
        return indDateFormat.format(epochTimeMillis);
    }

    public static String formatDateTimeShort(long epochTime) {
        long epochTimeMillis = epochTime * 1000L;
        return dateTimeShortFormat.format(epochTimeMillis);
    }

    public static String timeToString12Hour(@NonNull Date date) {
        return timeFormat.format(date);
    }

    public static String getAnalyticsTimestamp() {
        return analyticsDateFormat.format(getCalender().getTime());
    }

    public static String getDateTime(long epochTime) {
        long epochTimeMillis = epochTime * 1000L;
        return analyticsDateFormat.format(epochTimeMillis);
    }

    /**
     * Only the time fields are parsed, so the date falls on 1 Jan 1970 in the formatter's zone.
     * With UTC, "02:30 PM" gives 52,200,000. A null or unparsable string returns 0.
     */
    public static long parseTime(String timeStr) {
        long time = 0;
        if (timeStr == null)
            return time;

        try {
            Date date = timeFormat.parse(timeStr);
            time = date.getTime();
        } catch (ParseException pae) {
            pae.printStackTrace();
        } catch (NullPointerException nall) {
            nall.printStackTrace();

        }
        return time;

    }

    /**
     * The pickup time is in epoch seconds. An order counts as upcoming when its pickup is at or
     * after currentDate, which is only as recent as the last setCurrentDateTime call.
     */
    public static boolean isUpcomingOrder(Order order) {
        if (order.getRequestedPickupTime() == null)
            return false;

        Date orderDate = new Date(order.getRequestedPickupTime() * 1000);
        if (!orderDate.before(currentDate))
            return true;

        return false;
    }

    /**
     * Parses the yyyy-MM-dd pattern. Any failure, including a null argument, is caught and yields
     * null.
     */
    @Nullable
    public static Date formatDate(String dateTime) {
        try {
            return dateFormat.parse(dateTime);
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    public static Date formatDateTime(String dateTime) {
        try {
            return dateTimeFormat.parse(dateTime);
        } catch (Exception e) {
            return null;
        }
    }

    public static String dateToStringStandard(@NonNull Date date) {
        return dateFormat.format(date);
    }

    public static String millisToStringStandard(@NonNull long epochTimeMillis) {
        return dateFormat.format(new Date(epochTimeMillis));
    }

    /**
     * A string that does not parse returns 0, the same value as the epoch itself.
     */
    public static long convertStringStandardToMillis(@NonNull String dateStr) {
        long dateMillis = 0;
        try {
            Date date = dateFormat.parse(dateStr);
            dateMillis = date.getTime();
        } catch (Exception e) {
        }
        return dateMillis;
    }

    public static String dateToStringIndian(@NonNull Date date) {
        return indDateFormat.format(date);
    }

    public static String formatIndDate(Date timeStamp) {
        return indDateFormat.format(timeStamp);
    }

    /**
     * Days and hours appear only when they are non-zero, but minutes are always appended. For
     * example, 1500 minutes gives 1 day, (1500 % 1440) / 60 = 1 hour and 1500 % 60 = 0 minutes,
     * with each unit word taken from string resources.
     */
    public static String formatMinutes(@NonNull Context context, long totalMinutes) {
        StringBuilder sb = new StringBuilder();
        long days = totalMinutes / (60 * 24);
        if (days > 0)
            sb.append(days).append(" ").append(context.getString(R.string.days)).append(" ");
        long hours = (totalMinutes % (60 * 24)) / 60;
        if (hours > 0)
            sb.append(hours).append(" ").append(context.getString(R.string.hours)).append(" ");
        long minutes = totalMinutes % 60;
        sb.append(minutes).append(" ").append(context.getString(R.string.minutes_for_formatting));
        return sb.toString();
    }

    /**
     * Null or empty input returns null without parsing. Unparsable input prints the stack trace
     * and also returns null.
     */
    @Nullable
    public static Date parseStringToDate(@Nullable String dateString) {
        if (TextUtils.isEmpty(dateString))
            return null;

        Date date = null;
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Sets today's hour and minute in the TimeUtils zone but keeps the seconds and milliseconds of
     * the current time. The result is epoch seconds cast to int.
     */
    public static int createTimestamp(int hour, int min) {
        Calendar calendar = getCalender();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    public static int getHour() {
        return getCalender().get(Calendar.HOUR_OF_DAY);
    }

    public static int getMin() {
        return getCalender().get(Calendar.MINUTE);
    }

    /**
     * Calendar.MONTH is zero-based, so January is 0.
     */
    public static int getMonth() {
        return getCalender().get(Calendar.MONTH);
    }

    /**
     * Buckets the duration by size. For example, 3725 seconds is under a day, giving 1 hour and 62
     * - 60 = 2 minutes, printed as "1 hr 02 min". Negative input gives an empty string.
     */
    public static String getReadableRemainingTime(long seconds) {
        if (seconds < 0) {
            return "";
        }
        // less than 1 minute
        else if (seconds < 60) {
            return "< 1 min";
        }
        // less than 1 hour
        else if (seconds < 60 * 60) {
            return String.format(Locale.US, "%d min", TimeUnit.SECONDS.toMinutes(seconds));
        }
        // less than 1 day. Display in form x hr y min
        else if (seconds < 24 * 60 * 60) {
            return String.format(Locale.US, "%d hr %02d min",
                    TimeUnit.SECONDS.toHours(seconds),
                    TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds))
            );
        }
        // less than 99 days in days
        else if (seconds < 99 * 24 * 60 * 60) {
            return String.format(Locale.US, "%d days", TimeUnit.SECONDS.toDays(seconds));
        }
        // more than 99 days
        else {
            return "> 99 days";
        }
    }

    /**
     * Builds a new Date, leaving the caller's value untouched.
     */
    public static Date add24Hours(long millisSince1970) {
        Date date = new Date();
        date.setTime(millisSince1970 + MILLIS_24_HOURS);
        return date;
    }

    /**
     * Mutates the given Date and returns that same instance.
     */
    public static Date add24Hours(Date date) {
        date.setTime(date.getTime() + MILLIS_24_HOURS);
        return date;
    }

    /**
     * @param date1 time in millis after 1 jan 1970
     * @param date2 time in millis after 1 jan 1970
     * @return true if date1 comes before date2 considering only date. Time is ignored.
     */
    public static boolean isBefore(long date1, long date2) {
        Calendar c1 = initializeCalendarToDayStart(date1);
        Calendar c2 = initializeCalendarToDayStart(date2);
        return c1.before(c2);
    }

    /**
     * @param date1 time in millis after 1 jan 1970
     * @param date2 time in millis after 1 jan 1970
     * @return true if date1 comes after date2 considering only date. Time is ignored.
     */
    public static boolean isAfter(long date1, long date2) {
        Calendar c1 = initializeCalendarToDayStart(date1);
        Calendar c2 = initializeCalendarToDayStart(date2);
        return c1.after(c2);
    }

    /**
     * @return number of milliseconds after 1 jan 1970 at 00:00 current time
     */
    public static long getTimeAtDayStart() {
        return setCalendarToDayStart(getCalender()).getTimeInMillis();
    }

    /**
     * @param timeInMillis milliseconds after 1 jan 1970
     * @return calendar at 00:00 time of the day the given time belongs to
     */
    public static Calendar initializeCalendarToDayStart(long timeInMillis) {
        Calendar calendar = getCalender();
        calendar.setTimeInMillis(timeInMillis);
        return setCalendarToDayStart(calendar);
    }

    /**
     * @return calendar at 00:00 time of the today
     */
    public static Calendar initializeCalendarToTodayStart() {
        return setCalendarToDayStart(getCalender());
    }

    /**
     * Mutates and returns the same calendar. All four fields are cleared because getCalender
     * carries the current seconds and milliseconds.
     */
    private static Calendar setCalendarToDayStart(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static String getTimeInMillisFromDate(Date date) {
        return Long.toString(date.getTime());
    }

    /**
     * The string must hold a number: Long.parseLong throws NumberFormatException otherwise.
     * getToday only supplies a Date object, whose time is overwritten at once.
     */
    public static String getDateFromMillis(String epochTimeMillis) {
        Date date = getToday();
        date.setTime(Long.parseLong(epochTimeMillis));

        return NOTIFICATIONS_DATE_FORMAT.format(date);
    }

    public static String getTimeFromMillis(String epochTimeMillis) {
        Date date = getToday();
        date.setTime(Long.parseLong(epochTimeMillis));

        return timeFormat.format(date);
    }

    public static String getDateTimeFromMillisForLog(long millis) {
        Date date = getToday();
        date.setTime(millis);
        return dateTimeFormatLog.format(date);
    }

    /**
     * The argument is multiplied by 1000, so it is read as epoch seconds.
     */
    public static String getDateTimeFromSecondsForLog(long millis) {
        Date date = getToday();
        date.setTime(millis * 1000L);
        return dateTimeFormatLog.format(date);
    }

    public static String getDateFromSeconds(long epochTimeSeconds) {
        Date date = getToday();
        date.setTime(epochTimeSeconds * 1000L);

        return NOTIFICATIONS_DATE_FORMAT.format(date);
    }

    public static String getTimeFromSeconds(long epochTimeSeconds) {
        Date date = getToday();
        date.setTime(epochTimeSeconds * 1000L);

        return timeFormat.format(date);
    }

    /**
     * Measures from TimeUtils now and picks the largest fitting unit. For example, 90 minutes ago
     * gives hours = 1 and "1 hr ago". A time in the future gives negative counts and falls through
     * to "Just now".
     */
    public static String getDaysAgoFromSeconds(long epochTimeSeconds) {
        long now = TimeUtils.getNow();
        long time = epochTimeSeconds * 1000;
        long milliseconds = now - time;

        // find out diff in minute
        long minutes = milliseconds / (1000 * 60);
        float minutesRounded = minutes;

        // find out diff in hour.
        long hours = minutes / 60;
        float hoursRounded = hours;

        // find out diff in days
        int days = Math.round(hours / 24);
        int minutesR = Math.round(minutes);

        // Weeks are checked first: 15 days gives 15 / 7 = 2, "2 weeks ago", and 7 to 13 days give
        // "1 week ago".
        if (days / 7 > 1) {
            return Integer.toString(days / 7) + " weeks ago";
        } else if (days / 7 == 1) {
            return Integer.toString(days / 7) + " week ago";
        } else if (days > 1) {
            return Integer.toString(days) + " days ago";
        } else if (days == 1) {
            return Integer.toString(days) + " day ago";
        } else if (hours > 1) {
            return Integer.toString(Math.round(hoursRounded)) + " hrs ago";
        } else if (hours == 1) {
            return Integer.toString(Math.round(hoursRounded)) + " hr ago";
        } else if (minutesR > 1) {
            return Integer.toString(Math.round(minutesRounded)) + " minutes ago";
        } else if (minutesR == 1) {
            return Integer.toString(Math.round(minutesRounded)) + " minute ago";
        } else {
            return "Just now";
        }
    }

    /**
     * Creates a new formatter on each call, so it uses the default zone rather than the one set by
     * initializeSimpleDateFormatTimeZones; the same holds for formatDateWithoutYear.
     */
    public static String formatDateOnlyMonth(@NonNull Date date) {
        return new SimpleDateFormat("MMMM", Locale.US).format(date);
    }

    public static String formatDateWithoutYear(@NonNull Date date) {
        return new SimpleDateFormat("dd MMMM", Locale.US).format(date);
    }

    public static String formatShortDateWithoutYear(long epochTimeSeconds) {
        return dateFormatWithoutYear.format(epochTimeSeconds * 1000L);
    }

    public static String formatDateForTitle(@NonNull Date date) {
        return MONTH_YEAR_DATE_FORMAT.format(date);
    }

    /**
     * Returns -1 when the date is more than 24 hours past endDate, 1 when it is before startDate,
     * and 0 otherwise. The extra day keeps all of endDate's day inside the range. For example,
     * with endDate at midnight, 23:00 that day still gives 0.
     */
    public static int liesBetween(Date date, Date startDate, Date endDate) {
        if (date.getTime() > endDate.getTime() + MILLIS_24_HOURS) {
            return -1;
        } else if (date.getTime() < startDate.getTime()) {
            return 1;
        }
        return 0;
    }

    /**
     * Both times are moved to the start of their day in the TimeUtils zone, so the result is true
     * exactly when they share a calendar day there.
     */
    public static boolean isToday(long timeInMillis1, long timeInMillis2) {
        Calendar cal1 = initializeCalendarToDayStart(timeInMillis1);
        Calendar cal2 = initializeCalendarToDayStart(timeInMillis2);

        return cal1.equals(cal2);
    }

    /**
     * @param expiryDate string date in "yyyy-MM-dd" format
     * @return number of days between today and expiry date
     */
    public static int findDaysLeft(String expiryDate) {
        // Both calendars are cleared to the start of the day before subtracting, so an expiry date
        // of tomorrow gives 1, today gives 0 and yesterday gives -1. A parse failure returns 0.
        try {
            Date expDate = dateFormat.parse(expiryDate);
            Calendar expiryTime = getCalender();
            expiryTime.setTimeInMillis(expDate.getTime());

            Calendar currentCalendar = getCalender();

            setCalendarToDayStart(expiryTime);
            setCalendarToDayStart(currentCalendar);

            long msDiff = expiryTime.getTimeInMillis() - currentCalendar.getTimeInMillis();
            long daysLeft = msDiff / (1000 * 60 * 60 * 24);

            return (int) daysLeft;

        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getDay(Date date) {
        return DAY_FULL_FORMAT.format(date);
    }

    public static String getDay(long timeStamp) {
        return DAY_FULL_FORMAT.format(new Date(timeStamp));
    }

    public static long daysBetween(Calendar startDate, Calendar endDate) {
        // the given calendars are modified in place
        Calendar sDate = startDate;
        Calendar eDate = endDate;

        //Reset the time of day so only the dates are compared
        sDate.set(Calendar.HOUR_OF_DAY, 0);
        sDate.set(Calendar.MINUTE, 0);
        sDate.set(Calendar.SECOND, 0);
        sDate.set(Calendar.MILLISECOND, 0);

        eDate.set(Calendar.HOUR_OF_DAY, 0);
        eDate.set(Calendar.MINUTE, 0);
        eDate.set(Calendar.SECOND, 0);
        eDate.set(Calendar.MILLISECOND, 0);

        // Whole days by truncating division: a gap of 3 days gives 259,200 s, then 4320 min, then
        // 72 h, then 3.
        long diffInSec = (eDate.getTimeInMillis() - sDate.getTimeInMillis()) / 1000;
        long diffInminutes = diffInSec / 60;
        long diffInhours = diffInminutes / 60;
        return diffInhours / 24;
    }

    public static String formatMonthDay(Calendar calendar) {
        return dateFormatMonthDay.format(calendar.getTime());
    }

    /**
     * The argument is read as epoch seconds, as in formatDayMonth below.
     */
    public static String formatMonthDay(long epochTime) {
        long epochTimeMillis = epochTime * 1000L;
        return dateFormatMonthDay.format(epochTimeMillis);
    }

    public static String formatDayMonth(long epochTime) {
        long epochTimeMillis = epochTime * 1000L;
        return dateFormatDayMonthTime.format(epochTimeMillis);
    }
}
