/*
 * Carries the customer-app settings that Gson reads from a server response and turns their loosely
 * typed raw values into ready-to-use answers. Many settings arrive as strings or boxed Booleans,
 * and their getters return a fixed fallback on null and parse numbers on every call. The peak-hour
 * text is parsed once into a PeakHours list of PeakHour windows, cached on the instance, and used
 * to choose a traffic model for a given time. ScreenType maps the start-screen name to an enum
 * constant.
 */
package com.calnovo.customer.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.calnovo.navigation.RouteProvider;
import com.calnovo.utils.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class CustomerProperties {
    /**
     * Log tag used when a peak-hour entry fails number parsing.
     */
    private static final String TAG = "CustomerProperties";
    @SerializedName("allow_multiple_bookings")
    private String allowMultipleBookings;
    @SerializedName("default_cab_types")
    private List<String> defaultCabTypes;
    @SerializedName("asap_time_lag")
    private String asapTimeLag;
    @SerializedName("downtime")
    private String downtime;
    @SerializedName("android_app_version")
    private String appVersion;
    @SerializedName("android_old_ver_booking_allowed")
    private String lastAppVersionAllowed;
    @SerializedName("start_screen_name")
    private String startScreenName;
    @SerializedName("start_screen_city")
    private String startScreenCity;
    @SerializedName("support_times")
    private String supportTimes;
    @SerializedName("support_days")
    private String supportDays;
    @SerializedName("customer_api_allow_max_time")
    private String allowedMaxTime;
    @SerializedName("interval_book_before_pickup_time")
    private String allowedMinTime;
    @SerializedName("skip_combinations")
    private Boolean skipCombinations;
    @SerializedName("use_new_tracking_screen")
    private Boolean useNewTrackingScreen;
    @SerializedName("display_route_list")
    private Boolean showRouteMenu;
    @SerializedName("display_corporate_pass")
    private Boolean showCorporatePass;
    /**
     * Raw peak-hour text of comma-separated "H:M-H:M" entries; read it through getPeakHours, which
     * parses it.
     */
    @SerializedName("peak_hours")
    private String peakHours;
    /**
     * Primitive fields such as this one stay 0 or false when the response omits their key, because
     * Gson leaves fields with no matching key untouched.
     */
    @SerializedName("current_time")
    private long serverTime;
    @SerializedName("trip_start_alarm_before")
    private long alarmStartTime;
    @SerializedName("server_based_suggestions")
    private boolean serverBasedSuggestion;
    @SerializedName("country_cities_list")
    private List<CountryCities> countryCitiesList;
    @SerializedName("has_orders")
    private boolean hasOrders;
    @SerializedName("last_working_day")
    private String lastWorkingDay;
    @SerializedName("holiday")
    private Holiday holiday;
    @SerializedName("city_settings")
    private List<CitySpecificSetting> mCitySpecificSettings;
    @SerializedName("minimum_recharge_amount")
    private int minimumRechargeAmount;
    @SerializedName("two_column")
    private boolean twoColumn;
    @SerializedName("map_client_id")
    private String googleClientId;
    @SerializedName("google_crypto_key")
    private String googleCryptoKey;
    @SerializedName("use_iot")
    private boolean useIot;
    @SerializedName("enable_shuffle")
    private boolean shuffleAllowed;

    public List<CountryPhoneCode> getCountryPhoneCodeList() {
        return countryPhoneCodeList;
    }

    public void setCountryPhoneCodeList(List<CountryPhoneCode> countryPhoneCodeList) {
        this.countryPhoneCodeList = countryPhoneCodeList;
    }

    @SerializedName("country_codes")
    private List<CountryPhoneCode> countryPhoneCodeList;

    @SerializedName("assistance_phone")
    private String assistancePhone;

    /**
     * Parsed form of peakHours, built on the first getPeakHours call and reused after that.
     */
    private PeakHours peakHoursHelper;

    @NonNull
    public PeakHours getPeakHours() {
        // Parsing happens only once, and later calls return the same object, so anything added to
        // it is seen by every later caller. The result is never null, because parse returns an
        // empty list for a null string.
        if (peakHoursHelper == null) {
            peakHoursHelper = PeakHours.parse(peakHours);
        }
        return peakHoursHelper;
    }

    public boolean isAllowMultipleBookings() {
        // Only the text "1" counts as allowed; values such as "true" or "yes", and a missing
        // value, all yield false.
        if (allowMultipleBookings == null) return false;
        return "1".equalsIgnoreCase(allowMultipleBookings);
    }

    public boolean getSkipCombinations() {
        // The null check avoids unboxing a missing flag, so an absent value means false; the next
        // two flag getters follow the same rule.
        if (skipCombinations == null) return false;
        return skipCombinations;
    }

    public long getServerTime() {
        return serverTime;
    }

    public boolean getUseNewTrackingScreen() {
        if (useNewTrackingScreen == null) return false;
        return useNewTrackingScreen;
    }

    public boolean getShowRouteMenu() {
        if (showRouteMenu == null) return false;
        return showRouteMenu;
    }

    @NonNull
    public String getSupportTimes() {
        // Fixed display text is returned when the server omits support hours; getSupportDays does
        // the same for days.
        if (supportTimes == null) return "8AM - 8PM";
        return supportTimes;
    }

    @NonNull
    public String getSupportDays() {
        if (supportDays == null) return "Monday - Friday";
        return supportDays;

    }

    public int getAllowedMinTime() {
        // A missing value falls back to 300 (60 × 5). A present value is parsed on every call, and
        // non-numeric text throws NumberFormatException from Integer.parseInt.
        if (allowedMinTime == null) return (60 * 5);
        return Integer.parseInt(allowedMinTime);
    }

    public int getAllowedMaxTime() {
        // A missing value falls back to 2400; a present value follows the same parsing rule as
        // getAllowedMinTime.
        if (allowedMaxTime == null) return 2400;
        return Integer.parseInt(allowedMaxTime);
    }

    /**
     * The fallback pairs city names with screen names as "City:screen", joined by "@". Its screen
     * names, such as "request_route" and "new_trip", match ScreenType names.
     */
    public String getScreenNameForCity() {
        if (startScreenCity == null)
            return "Jaipur:request_route@Delhi NCR:new_trip@Bangalore:new_trip";
        return startScreenCity;
    }

    @Nullable
    public ScreenType getScreenType() {
        // Returns null when startScreenName is null or matches no constant.
        return ScreenType.findScreenType(startScreenName);
    }

    @Nullable
    public List<String> getDefaultCabTypes() {
        return defaultCabTypes;
    }

    public int getAsapTimeLag() {
        // asapTimeLag, downtime, appVersion and lastAppVersionAllowed each return 0 when missing.
        // Each throws NumberFormatException for non-numeric text.
        if (asapTimeLag == null) return 0;
        return Integer.parseInt(asapTimeLag);
    }

    public int getDowntime() {
        if (downtime == null) return 0;
        return Integer.parseInt(downtime);
    }

    public int getAppVersion() {
        if (appVersion == null) return 0;
        return Integer.parseInt(appVersion);
    }

    public int getLastAppVersionAllowed() {
        if (lastAppVersionAllowed == null) return (0);
        return Integer.parseInt(lastAppVersionAllowed);
    }

    public boolean isShowCorporatePass() {
        // Unlike the other boxed flags here, a missing corporate-pass flag defaults to true.
        if (showCorporatePass == null) return true;
        return showCorporatePass;
    }

    public long getAlarmStartTime() {
        return alarmStartTime;
    }

    public List<CitySpecificSetting> getCitySpecificSettings() {
        return mCitySpecificSettings;
    }

    public boolean isServerBasedSuggestion() {
        return serverBasedSuggestion;
    }

    public List<CountryCities> getCountryCitiesList() {
        return countryCitiesList;
    }

    public boolean hasOrders() {
        return hasOrders;
    }

    public Holiday getHoliday() {
        return holiday;
    }

    public String getLastWorkingDay() {
        return lastWorkingDay;
    }

    public int getMinimumRechargeAmount() {
        return minimumRechargeAmount;
    }

    public boolean isTwoColumn() {
        return twoColumn;
    }

    public String getGoogleClientId() {
        return googleClientId;
    }

    public String getGoogleCryptoKey() {
        return googleCryptoKey;
    }

    public boolean useIot() {
        return useIot;
    }

    public String getAssistancePhone() {
        return assistancePhone;
    }

    public boolean isShuffleAllowed() {
        return shuffleAllowed;
    }

    @Override
    public String toString() {
        return "CustomerProperties{" +
                "allowMultipleBookings='" + allowMultipleBookings + '\'' +
                ", defaultCabTypes=" + defaultCabTypes +
                ", asapTimeLag='" + asapTimeLag + '\'' +
                ", downtime='" + downtime + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", lastAppVersionAllowed='" + lastAppVersionAllowed + '\'' +
                ", startScreenName='" + startScreenName + '\'' +
                ", startScreenCity='" + startScreenCity + '\'' +
                ", supportTimes='" + supportTimes + '\'' +
                ", supportDays='" + supportDays + '\'' +
                ", allowedMaxTime='" + allowedMaxTime + '\'' +
                ", allowedMinTime='" + allowedMinTime + '\'' +
                ", skipCombinations=" + skipCombinations +
                ", useNewTrackingScreen=" + useNewTrackingScreen +
                ", showRouteMenu=" + showRouteMenu +
                ", showCorporatePass=" + showCorporatePass +
                ", peakHours='" + peakHours + '\'' +
                ", serverTime=" + serverTime +
                ", alarmStartTime=" + alarmStartTime +
                ", serverBasedSuggestion=" + serverBasedSuggestion +
                ", countryCitiesList=" + countryCitiesList +
                ", hasOrders=" + hasOrders +
                ", lastWorkingDay='" + lastWorkingDay + '\'' +
                ", holiday=" + holiday +
                ", mCitySpecificSettings=" + mCitySpecificSettings +
                ", minimumRechargeAmount=" + minimumRechargeAmount +
                ", twoColumn=" + twoColumn +
                ", googleClientId='" + googleClientId + '\'' +
                ", googleCryptoKey='" + googleCryptoKey + '\'' +
                ", useIot=" + useIot +
                ", assistancePhone='" + assistancePhone + '\'' +
                ", shuffleAllowed=" + shuffleAllowed +
                ", countryPhoneCodeList=" + countryPhoneCodeList +
                ", peakHoursHelper=" + peakHoursHelper +
                '}';
    }

    /**
     * Each constant carries the name used in the start_screen_name setting, and lookup by that
     * name goes through valuesMap.
     */
    public enum ScreenType {
        RoutesList("routes_list"), RequestRoute("request_route"), NewTrip("new_trip"), Recent("recent_trip");
        private static final Map<String, ScreenType> valuesMap = new HashMap<>();

        static {
            // Enum constants are created before this static block runs, so values() is fully
            // populated here. Each name is mapped to its constant, e.g. "new_trip" to NewTrip.
            for (int i = 0; i < values().length; i++) {
                ScreenType type = values()[i];
                valuesMap.put(type.name, type);
            }
        }

        private final String name;

        ScreenType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Nullable
        public static ScreenType findScreenType(@Nullable String screenName) {
            return valuesMap.get(screenName);
        }
    }

    /**
     * Ordered list of peak windows; order follows the input string and duplicates are kept.
     */
    public static class PeakHours implements Iterable<PeakHour> {
        private final List<PeakHour> peakHours = new ArrayList<>();

        public void add(@NonNull PeakHour peakHour) {
            peakHours.add(peakHour);
        }

        @NonNull
        public PeakHour get(int index) {
            return peakHours.get(index);
        }

        public int size() {
            return peakHours.size();
        }

        @Override
        public Iterator<PeakHour> iterator() {
            return peakHours.iterator();
        }

        @NonNull
        public static PeakHours parse(@Nullable String peakHoursStr) {
            final PeakHours peakHours = new PeakHours();
            if (peakHoursStr != null) {
                final String[] peakHoursArr = peakHoursStr.split(",");
                for (int i = 0; i < peakHoursArr.length; i++) {
                    final String peakHourItem = peakHoursArr[i].trim();
                    final String[] hoursArr = peakHourItem.split("-");
                    // Entries such as "8:00" or "8-10" fail these length checks and are skipped
                    // without logging.
                    if (hoursArr.length == 2) {
                        final String[] startPeakHour = hoursArr[0].trim().split(":");
                        final String[] endPeakHour = hoursArr[1].trim().split(":");
                        if (startPeakHour.length == 2 && endPeakHour.length == 2) {
                            // Numbers are taken as given, with no range check. A non-numeric part
                            // such as "8:x0", or a space beside ":" as in "8 :00", throws; that
                            // entry is logged and skipped, and the remaining entries still parse.
                            try {
                                peakHours.add(new PeakHour(Integer.valueOf(startPeakHour[0]), Integer.valueOf(startPeakHour[1]),
                                        Integer.valueOf(endPeakHour[0]), Integer.valueOf(endPeakHour[1])));
                            } catch (NumberFormatException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }
                    }
                }
            }
            return peakHours;
        }

        @RouteProvider.UrlGenerator.TrafficModel
        public int getTrafficModel() {
            return getTrafficModel(TimeUtils.getDateTime());
        }

        @RouteProvider.UrlGenerator.TrafficModel
        public int getTrafficModel(@NonNull DateTime dateTime) {
            // 1 = outside peak hours, 2 = inside peak hours
            int result = 1;
            // Only hour and minute are compared; the date and seconds play no part.
            int hour = dateTime.getHourOfDay();
            int minute = dateTime.getMinuteOfHour();
            for (int i = 0; i < peakHours.size(); i++) {
                PeakHour peakHour = peakHours.get(i);
                // The window is inclusive at both ends. For 8:30-10:15, 8:29 fails because the
                // start hour matches but 29 < 30, while 8:30 and 10:15 match and 10:16 fails. A
                // window whose end is before its start, such as 22:00-02:00, matches no time,
                // because no hour is both ≥ 22 and ≤ 2.
                if (hour >= peakHour.getStartHour() && hour <= peakHour.getEndHour() &&
                        (hour != peakHour.getStartHour() || minute >= peakHour.getStartMinutes()) &&
                        ((hour != peakHour.getEndHour() || minute <= peakHour.getEndMinutes()))) {
                    result = 2;
                    // The first matching window decides, and later windows are not checked.
                    break;
                }
            }
            return result;
        }

        @Override
        public String toString() {
            // Rebuilds the text format that parse reads. Minutes are not zero-padded, so 8:05-9:00
            // prints as "8:5-9:0", which parse reads back to the same numbers.
            final StringBuilder ph = new StringBuilder();
            for (int i = 0; i < peakHours.size(); i++) {
                if (i > 0) ph.append(",");
                final PeakHour peakHour = peakHours.get(i);
                ph.append(peakHour.getStartHour());
                ph.append(":");
                ph.append(peakHour.getStartMinutes());
                ph.append("-");
                ph.append(peakHour.getEndHour());
                ph.append(":");
                ph.append(peakHour.getEndMinutes());
            }
            return ph.toString();
        }
    }

    /**
     * Immutable time window of four ints; equals and hashCode both use all four.
     */
    public static class PeakHour {
        private final int startHour;
        private final int startMinutes;
        private final int endHour;
        private final int endMinutes;

        public PeakHour(int startHour, int startMinutes, int endHour, int endMinutes) {
            this.startHour = startHour;
            this.startMinutes = startMinutes;
            this.endHour = endHour;
            this.endMinutes = endMinutes;
        }

        public int getStartHour() {
            return startHour;
        }

        public int getStartMinutes() {
            return startMinutes;
        }

        public int getEndHour() {
            return endHour;
        }

        public int getEndMinutes() {
            return endMinutes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The getClass comparison means a subclass instance never equals a PeakHour.
            if (o == null || getClass() != o.getClass()) return false;

            PeakHour peakHour = (PeakHour) o;

            if (startHour != peakHour.startHour) return false;
            if (startMinutes != peakHour.startMinutes) return false;
            if (endHour != peakHour.endHour) return false;
            return endMinutes == peakHour.endMinutes;

        }

        @Override
        public int hashCode() {
            // Folds the fields with multiplier 31, consistent with equals. Example: 8:30-10:00
            // gives ((8×31+30)×31+10)×31+0 = 267468.
            int result = startHour;
            result = 31 * result + startMinutes;
            result = 31 * result + endHour;
            result = 31 * result + endMinutes;
            return result;
        }
    }

}
