/*
 * Keeps customer settings, server-sent properties, profile fields, per-order and per-city flags
 * and short histories in one SharedPreferences file. Reads go straight to the preferences object,
 * and writes go through an editor that lives as long as this object. Gson turns complex values
 * into JSON. Lists are spread over keys with a running index suffix, and per-order, per-vehicle
 * and per-city values use a key prefix followed by the id or city name. storeCustomerProperties
 * spreads one properties object over many setters, and some of those setters only stage their
 * change and depend on a later apply in the same run. Two in-memory caches, for peak hours and for
 * city settings, sit in front of their stored JSON.
 */
package com.calnovo.customer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.calnovo.api.ApiConstants;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.PlaceArrayAdapter;
import com.calnovo.customer.analytics.trends.TrendsManager;
import com.calnovo.customer.constants.CityConfig;
import com.calnovo.customer.models.CitySpecificSetting;
import com.calnovo.customer.models.CountryCities;
import com.calnovo.customer.models.CountryCodeList;
import com.calnovo.customer.models.CountryPhoneCode;
import com.calnovo.customer.models.CustomerProperties;
import com.calnovo.customer.models.EmergencyContact;
import com.calnovo.customer.models.Holiday;
import com.calnovo.customer.models.InAppMessage;
import com.calnovo.customer.models.MapLocation;
import com.calnovo.customer.models.SimpleMapLocation;
import com.calnovo.customer.models.TrackingAlarm;
import com.calnovo.entity.Profile;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.TimeUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Wraps the private "calnovo_preferences" file. Most writes go through one shared editor, so
 * anything staged on it is written by the next apply or commit from any method. A few methods use
 * a fresh editor instead.
 */
public class PreferencesStorage {

    private static final String TAG = PreferencesStorage.class.getSimpleName();

    public static final String API_URL = "api_url";
    public static final String API_WEB_URL = "api_web_url";

    private static final String PREF_COUNTRY_CODES_LIST = "country_codes";
    private static final String PREF_COUNTRY_LIST = "country_list";
    private static final String PREF_START_SCREEN_NAME = "start_screen_name";
    private static final String PREF_START_SCREEN_NAME_CITY = "start_screen_name_city";
    /**
     * The recent trip keys are built as prefix, "_", index, "_", city, so index 2 in city X
     * becomes "recent_pickup_prefix_2_X". The stop id keys use only prefix, "_" and city.
     */
    private static final String PREF_RECENT_PICKUP_PREFIX = "recent_pickup_prefix";
    private static final String PREF_RECENT_DESTINATION_PREFIX = "recent_destination_prefix";
    private static final String PREF_RECENT_PICKUP_ID = "recent_pickup_id";
    private static final String PREF_RECENT_DESTINATION_ID = "recent_destination_id";
    private static final String PREF_SKIP_COMBINATIONS = "skip_combinations";
    private static final String PREF_TWO_COLUMN = "two_column";
    private static final String PREF_MAX_ALLOWED_TIME = "max_allowed_time_for_reserve";
    private static final String PREF_MIN_ALLOWED_TIME = "min_allowed_time_for_reserve";
    private static final String PREF_SUPPORT_TIMES_DAYS = "support_times_days";
    /**
     * Prefix key: the city name is appended directly, so city X is stored under
     * "transit_data_latest_version_X".
     */
    private static final String PREF_TRANSIT_DATA_VERSION = "transit_data_latest_version_";
    private static final String PREF_IS_FORCE_FEEDBACK = "force_feedback";
    private static final String PREF_CITY_SPECIFIC_SETTINGS = "city_specific_settings";
    private static final String PREF_HAS_ORDERS = "has_orders";
    private static final String PREF_HOLIDAY = "holiday";
    private static final String PREF_SERVER_BASED_SUGGESTION = "server_based_suggestion";
    private static final String PREF_NOTIFICATION_URL_CURRENT = "in_app_notification_url_current";
    private static final String PREF_NOTIFICATION_LAST_TIME = "in_app_notification_last_time";
    private static final String PREF_NOTIFICATION_URL_LAST = "in_app_notification_url_last";
    private static final String PREF_BANNER_CURRENT = "banner_current";
    public static final String PREF_NAME = "name";
    public static final String PREF_EMAIL = "email";
    private static final String PREF_LAST_OPENED_TIME = "last_opened_time";
    public static final String PREF_PHONE = "phone";
    public static final String PREF_COUNTRY_CODE = "country_code";
    private static final String PREF_WALLET_AMOUNT = "wallet_amount";
    private static final String PREF_VIRTUAL_WALLET_AMOUNT = "virtual_wallet_amount";
    private static final String PREF_REAL_WALLET_AMOUNT = "real_wallet_amount";
    private static final String PREF_WALLET_CURRENCY = "wallet_currency";
    private static final String START_TRACKING = "start_tracking";
    public static final String IS_FCM_TOKEN_REGISTERED = "is_fcm_token_registered";
    private static final String PREF_LAST_SEARCHED_ORIGIN = "last_searched_origin";
    private static final String PREF_LAST_SEARCHED_DESTINATION = "last_searched_destination";

    private static final String PREF_START_ALARM_TIME = "start_alarm_time";

    public static final String PREF_COUNTRY = "country";
    public static final String PREF_INIT_LOCAL_TIME = "init_local_time";
    public static final String PREF_INIT_SERVER_TIME = "init_server_time";
    /**
     * Prefix key: the vehicle id is appended directly, so vehicle 42 uses
     * "vehicle_arrival_time_42".
     */
    public static final String PREF_ARRIVAL_TIME = "vehicle_arrival_time_";
    private static final String PREF_RENEW_CLICKED = "renew_clicked";
    private static final String PREF_MINIMUM_RECHARGE_AMOUNT = "minimum_recharge_amount";
    private static final String ASKED_LOGGING_PERMISSION = "asked_logging_permission";
    private static final String LOCATION_PERMISSION_DO_NOT_ASK_AGAIN = "location_permission_do_not_ask_again";

    /**
     * Prefix key: the order id is appended directly after the underscore.
     */
    private static final String PREF_FEEDBACK_STATUS = "feedback_status_";
    private static final String PREF_GOOGLE_CLIENT_ID = "google_client_id";
    private static final String PREF_GOOGLE_CRYPTO_KEY = "google_crypto_key";
    private static final String PREF_REQUEST_ROUTE_DISPLAY_COUNT = "request_route_display_count";
    private static final String PREF_RATE_PREFS = "rate_prefs";
    private static final String PREF_RATE_DATE = "rate_pref_date";
    private static final String PREF_SHOW_ROUTES_MENU = "show_route_menu";
    private static final String PREF_SHOW_CORPORATE_PASS_MENU = "show_corporate_pass_menu";
    private static final String CORPORATE_PASS_TRIGGER_FROM_PROFILE = "corporate_profile_trigger_from_profile";
    private static final String PREF_LAST_COUNTRIES_TIMESTAMP = "last_countries_timestamp";
    public static final String PROFILE_COMPLETE = "profile_complete";
    private static final String PREF_SUGGESTED_ITINERARIES_FROM_SERVER = "suggested_itineraries_from_server";
    private static final String PREF_ANALYTICS_SESSION_TOKEN = "analytics_session_token";
    /**
     * The three place keys are joined with no separator and then an index, so slot 0 uses
     * "place_historyplace_id0", "place_historyprimary_text0" and "place_historysecondary_text0".
     */
    private static final String PREF_PLACE_HISTORY = "place_history";
    private static final String PREF_PLACE_ID = "place_id";
    private static final String PREF_PLACE_PRIMARY_TEXT = "primary_text";
    private static final String PREF_PLACE_SECONDARY_TEXT = "secondary_text";
    public static final String RATE_LATER = "rate_later";
    public static final String RATE_DONE = "rate_done";
    public static final String RATE_NEVER = "rate_never";

    private static final String PREF_CURRENT_ALARM = "current_alarm";
    private static final String PREF_LAST_WORKING_DAY = "last_working_day";
    private static final String PREF_SAFETY_VIEW_SPLASH_TIME = "safety_view_splash_time";
    /**
     * Emergency contact keys are this prefix plus "name" or "contact_num" plus the slot index, for
     * example "emergency_contactsname0".
     */
    private static final String PREF_EMERGENCY_CONTACTS = "emergency_contacts";
    private static final String PREF_CONTACT_NUM = "contact_num";
    /**
     * The order id is appended with no separator, so order 123 uses "display_note_eta123".
     */
    private static final String DISPLAYED_NOTE_ETA = "display_note_eta";
    private static final String SHUFFLE_ALLOWED = "shuffle_allowed";

    /**
     * Indexed from 0 with no separator, so the first field lives under
     * "mandatory_customer_fields0".
     */
    private static final String MANDATORY_CUSTOMER_FIELDS = "mandatory_customer_fields";
    private static final String LOG_FILE_NAME = "log_file_name";

    private static final String PREF_PEAK_HOURS = "peak_hours";

    /**
     * All reads go through this object. A value staged on mEditor is not visible here until that
     * editor is applied or committed.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Created once in the constructor and shared by most setters. A put without apply stays
     * pending, and the next apply from any method writes it along with that method's own change.
     */
    private SharedPreferences.Editor mEditor;
    /**
     * Created on first use by getGson and reused after that.
     */
    private Gson mGson;
    /**
     * Cache for getCitySpecificSettings. setCitySpecificSettings replaces it, and a first lookup
     * fills it from JSON. clear does not reset it, so lookups after clear can still return the old
     * list.
     */
    private List<CitySpecificSetting> mCitySpecificSettings;
    /**
     * Filled on the first getPeakHours and reset by setPeakHours, so the next read sees the stored
     * value. clear does not reset it.
     */
    private CustomerProperties.PeakHours mPeakHours;
    private static final String ASSSTANCE_PHONE = "assistance_phone";

    /**
     * Values for setProfileComplete. getProfileCompleteStatus returns -1 when nothing was stored,
     * which is neither of these.
     */
    final static public int PROFILE_INCOMPLETE_STATUS = 0;
    final static public int PROFILE_COMPLETE_STATUS = 1;
    /**
     * Holds a string set with one JSON-encoded TrackingAlarm per element.
     */
    final static public String TRIP_ALARMS = "trip_alarms";
    final static public String IS_ALARM_SET = "is_alarm_set";
    private static final String IOT_ENABLE = "iot_enable";
    private static final String SOCIAL_GENDER = "social_gender";
    private static final String VERIFICATION_SCREEN_GENDER = "verification_Screen_gender";
    private static final String PREF_LAST_PENDING_TRIP = "last_pending_trip_for_tracking";

    private static final String TRUE_EMAIL = "true_email";

    private static final String TOOLTIP_VP_SELECT = "vp_select_tooltip";


    /**
     * Returns null when the key is absent, which is also what setCountryPhoneCodeList leaves
     * behind for a null list. It parses with a new Gson rather than the one from getGson.
     */
    public List<CountryPhoneCode> getCountryPhoneCodeList() {
        String jsonStr = mSharedPreferences.getString(PREF_COUNTRY_CODES_LIST, null);
        if (jsonStr != null) {
            CountryCodeList countryCodeList = new Gson().fromJson(jsonStr, CountryCodeList.class);
            return countryCodeList.getCountryPhoneCodeList();
        }
        return null;
    }

    public void setCountryPhoneCodeList(List<CountryPhoneCode> countryPhoneCodeList) {
        CountryCodeList countryCodeList = new CountryCodeList(countryPhoneCodeList);
        String jsonStr = null;
        // For a null list the string stays null, and putString with null removes the key, so the
        // getter then returns null rather than an empty list.
        if (countryPhoneCodeList != null) {
            jsonStr = new Gson().toJson(countryCodeList);
        }
        mEditor.putString(PREF_COUNTRY_CODES_LIST, jsonStr).apply();
    }

    /**
     * Guice can build this through the injected no-arg constructor, and CalnovoApp.getInstance()
     * must already be available. The shared editor is opened here without apply, which is why the
     * lint check for uncommitted edits is suppressed.
     */
    @Inject
    @SuppressLint("CommitPrefEdits")
    public PreferencesStorage() {
        mSharedPreferences = CalnovoApp.getInstance().getSharedPreferences("calnovo_preferences", Context.MODE_PRIVATE);

        mEditor = mSharedPreferences.edit();
    }

    /**
     * Decodes each stored alarm until one carries the given order id. A missing or empty set gives
     * false, and each call parses JSON, so cost grows with the number of alarms.
     */
    public boolean isAlarmSet(long orderId) {
        Set<String> list = mSharedPreferences.getStringSet(TRIP_ALARMS, new HashSet<String>());
        boolean isAlarmSetForOrder = false;

        for (String alarm : list) {
            TrackingAlarm currentAlarm = getGson().fromJson(alarm, TrackingAlarm.class);


            if (currentAlarm.getOrderId() == orderId) {
                isAlarmSetForOrder = true;
                break;
            }
        }
        return isAlarmSetForOrder;

    }

    /**
     * Returns the message of the first matching alarm, or null if none matches. When two alarms
     * share an order id, which one is found first depends on HashSet iteration order.
     */
    public String getAlarmTime(long orderId) {
        Set<String> list = mSharedPreferences.getStringSet(TRIP_ALARMS, new HashSet<String>());
        for (String alarm : list) {
            TrackingAlarm currentAlarm = getGson().fromJson(alarm, TrackingAlarm.class);

            if (currentAlarm.getOrderId() == orderId) {
                return currentAlarm.getMessage();
            }
        }
        return null;

    }

    public void addAlarm(TrackingAlarm trackingAlarm) {
        // The set returned by getStringSet must not be changed in place, so it is copied first.
        // Alarms are compared as whole JSON strings: re-adding an identical alarm changes nothing,
        // but a changed alarm for the same order sits next to the old one until removeAlarm drops
        // both.
        Set<String> alarmList = new HashSet<>(mSharedPreferences.getStringSet(TRIP_ALARMS, new HashSet<String>()));
        alarmList.add(getGson().toJson(trackingAlarm));
        mEditor.putStringSet(TRIP_ALARMS, alarmList).apply();
    }

    /**
     * Works on a copy, as addAlarm does, and removes every alarm with a matching order id, not
     * just the first.
     */
    public void removeAlarm(long orderId) {
        Set<String> alarmList = new HashSet<>(mSharedPreferences.getStringSet(TRIP_ALARMS, new HashSet<String>()));

        Iterator<String> iterator = alarmList.iterator();
        while (iterator.hasNext()) {
            String alarm = iterator.next();
            TrackingAlarm currentAlarm = getGson().fromJson(alarm, TrackingAlarm.class);
            if (currentAlarm.getOrderId() == orderId) {
                iterator.remove();
            }
        }
        mEditor.putStringSet(TRIP_ALARMS, alarmList).apply();
    }

    /**
     * Stores the text from toString, which getPeakHours turns back with PeakHours.parse, so those
     * two must stay inverses. peakHours must be non-null because toString is called on it.
     * Clearing the cache after the write makes the next read parse the new value.
     */
    public void setPeakHours(@NonNull CustomerProperties.PeakHours peakHours) {
        mEditor.putString(PREF_PEAK_HOURS, peakHours.toString()).apply();
        mPeakHours = null;
    }

    @NonNull
    public CustomerProperties.PeakHours getPeakHours() {
        // When nothing is stored, parse receives null. Whatever parse returns is cached and handed
        // back on every later call until setPeakHours runs.
        if (mPeakHours == null) {
            mPeakHours = CustomerProperties.PeakHours
                    .parse(mSharedPreferences.getString(PREF_PEAK_HOURS, null));
        }
        return mPeakHours;
    }

    public boolean isForceFeedback() {
        return mSharedPreferences.getBoolean(PREF_IS_FORCE_FEEDBACK, false);
    }

    public void setForceFeedback(boolean forceFeedback) {
        mEditor.putBoolean(PREF_IS_FORCE_FEEDBACK, forceFeedback).apply();
    }

    /**
     * -1 means no pending order is recorded.
     */
    public long getLastPendingOrderId() {
        return mSharedPreferences.getLong(PREF_LAST_PENDING_TRIP, -1);
    }

    public void setLastPendingOrder(long orderId) {
        mEditor.putLong(PREF_LAST_PENDING_TRIP, orderId).apply();
    }

    /**
     * clearOrderFields only stages the ETA-note removal, and the apply on the next line writes it
     * together with the removal of the pending id. With no pending order recorded, the staged key
     * is the one for id -1.
     */
    public void clearLastPendingOrder() {
        clearOrderFields(getLastPendingOrderId());
        mEditor.remove(PREF_LAST_PENDING_TRIP).apply();
    }

    /**
     * When the given order is not the recorded pending one, the ETA-note removal stays staged on
     * the shared editor and is written by whichever apply comes next.
     */
    public void clearPendingOrder(long orderId) {
        clearOrderFields(orderId);
        if (getLastPendingOrderId() == orderId) {
            mEditor.remove(PREF_LAST_PENDING_TRIP).apply();
        }
    }

    /**
     * Stages the removal of the order's ETA-note flag without applying it, so callers must apply
     * afterwards.
     */
    private void clearOrderFields(long orderId) {
        mEditor.remove(DISPLAYED_NOTE_ETA + orderId);
    }

    public void setSkipCombinations(@NonNull Boolean skipCombinations) {
        mEditor.putBoolean(PREF_SKIP_COMBINATIONS, skipCombinations).apply();
    }

    public boolean getSkipCombinations() {
        return mSharedPreferences.getBoolean(PREF_SKIP_COMBINATIONS, false);
    }

    /**
     * Stores the raw screen name. getStartScreen maps it back to a ScreenType.
     */
    public void setStartScreenName(@NonNull String screenType) {
        mEditor.putString(PREF_START_SCREEN_NAME, screenType).apply();
    }

    /**
     * A missing or unrecognised name, for which findScreenType returns null, falls back to
     * NewTrip.
     */
    public CustomerProperties.ScreenType getStartScreen() {
        CustomerProperties.ScreenType screenType =
                CustomerProperties.ScreenType.findScreenType(mSharedPreferences.getString(PREF_START_SCREEN_NAME, null));

        if (screenType == null) {
            return CustomerProperties.ScreenType.NewTrip;
        }

        return screenType;
    }

    /**
     * Defaults are 2400 for the maximum and 300 for the minimum when no limits were stored.
     */
    public int getMaxAllowedTripReserveTime() {
        return mSharedPreferences.getInt(PREF_MAX_ALLOWED_TIME, 2400);
    }

    public int getMinAllowedTripReserveTime() {
        return mSharedPreferences.getInt(PREF_MIN_ALLOWED_TIME, 300);
    }

    /**
     * Uses its own editor, so it writes only these two keys and does not flush anything staged on
     * the shared editor. The parameter order is max, then min.
     */
    public void setAllowedTripReserveTimes(int maxTime, int minTime) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(PREF_MIN_ALLOWED_TIME, minTime);
        editor.putInt(PREF_MAX_ALLOWED_TIME, maxTime);
        editor.apply();
    }

    /**
     * The fixed text is returned only when storeCustomerProperties or setSupportTimesDays has
     * never written the key.
     */
    public String getSupportTimesDays() {
        return mSharedPreferences.getString(PREF_SUPPORT_TIMES_DAYS,
                "8AM - 8PM, Monday to Friday");
    }

    /**
     * Uses a fresh editor, like setAllowedTripReserveTimes, so pending changes on the shared
     * editor are not written by this call.
     */
    public void setSupportTimesDays(String supportTimeDays) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PREF_SUPPORT_TIMES_DAYS, supportTimeDays);
        editor.apply();
    }

    /**
     * The key is the pickup or destination prefix, "_" and the city name. A null city becomes the
     * text "null" through string concatenation.
     */
    public void setRecentStopIds(String stopId, boolean isPickup, String cityName) {
        if (isPickup) {
            mEditor.putString(PREF_RECENT_PICKUP_ID + "_" + cityName, stopId);
        } else {
            mEditor.putString(PREF_RECENT_DESTINATION_ID + "_" + cityName, stopId);
        }
        mEditor.apply();
    }

    public String getRecentStopId(boolean isPickup, String cityName) {
        if (isPickup) {
            return mSharedPreferences.getString(PREF_RECENT_PICKUP_ID + "_" + cityName, null);
        } else {
            return mSharedPreferences.getString(PREF_RECENT_DESTINATION_ID + "_" + cityName, null);
        }
    }

    /**
     * Writes both ends of one recent trip under the same index and city, so index 0 and city X
     * give "recent_pickup_prefix_0_X" and "recent_destination_prefix_0_X". A null id removes that
     * key.
     */
    public void setRecentTripIds(String pickupId, String destinationId, int index,
                                 String cityName) {


        mEditor.putString(PREF_RECENT_PICKUP_PREFIX + "_" + index + "_" + cityName, pickupId);
        mEditor.putString(PREF_RECENT_DESTINATION_PREFIX + "_" +
                index + "_" + cityName, destinationId);

        mEditor.apply();
    }

    /**
     * Prefers the city-specific key. When that key is absent, it falls back to the same prefix and
     * index without a city suffix, and returns null if neither exists.
     */
    public String getRecentTripId(int index, boolean isPickup, String cityName) {
        if (isPickup) {
            String prefKey = PREF_RECENT_PICKUP_PREFIX + "_" + index + "_" + cityName;
            if (mSharedPreferences.contains(prefKey)) {
                return mSharedPreferences.getString(prefKey, null);
            }

            return mSharedPreferences.getString(PREF_RECENT_PICKUP_PREFIX + "_" + index, null);
        } else {
            String prefKey = PREF_RECENT_DESTINATION_PREFIX + "_" + index + "_" + cityName;
            if (mSharedPreferences.contains(prefKey)) {
                return mSharedPreferences.getString(prefKey, null);
            }

            return mSharedPreferences.getString(
                    PREF_RECENT_DESTINATION_PREFIX + "_" + index, null);
        }
    }

    public void storePhoneNumber(String phoneNo) {
        mEditor.putString(PREF_PHONE, phoneNo).apply();
    }

    /**
     * Missing values read as empty strings, not null. The same holds for email, name and country.
     */
    public String getPhoneNumber() {
        return mSharedPreferences.getString(PREF_PHONE, "");
    }

    public void storeCountryCode(String countryCode) {
        mEditor.putString(PREF_COUNTRY_CODE, countryCode).apply();
    }

    public String getCountry() {
        return mSharedPreferences.getString(PREF_COUNTRY, "");
    }

    public void storeCountry(String country) {
        mEditor.putString(PREF_COUNTRY, country).apply();
    }

    /**
     * Defaults to "+91" when no country code was stored.
     */
    public String getCountryCode() {
        return mSharedPreferences.getString(PREF_COUNTRY_CODE, "+91");
    }

    public void storeEmailID(String email) {
        mEditor.putString(PREF_EMAIL, email).apply();
    }

    public String getEmailID() {
        return mSharedPreferences.getString(PREF_EMAIL, "");
    }

    public String getName() {
        return mSharedPreferences.getString(PREF_NAME, "");
    }

    public void storeName(String name) {
        mEditor.putString(PREF_NAME, name).apply();
    }

    public void setLastOpenedTime(long time){
        mEditor.putLong(PREF_LAST_OPENED_TIME,time);
        mEditor.apply();
    }

    /**
     * -1 when no opened time was ever stored.
     */
    public long getLastOpenedTime(){
        return mSharedPreferences.getLong(PREF_LAST_OPENED_TIME,-1);
    }

    /**
     * These are the same keys setProfile writes as "name" and "email", so the profile's name and
     * email are removed too.
     */
    public void removeNameEmail() {
        mEditor.remove(PREF_NAME).remove(PREF_EMAIL).apply();
    }

    /**
     * BigDecimal.valueOf uses the shortest decimal text of the double, so 0.1 is stored as "0.1".
     * The String overload keeps the text exactly.
     */
    public void setWalletAmount(double amount) {
        setWalletAmount(BigDecimal.valueOf(amount));
    }

    /**
     * A null amount stores zero. An empty or non-numeric string makes the BigDecimal constructor
     * throw NumberFormatException before anything is written.
     */
    public void setWalletAmount(@Nullable String amount) {
        setWalletAmount(amount == null ? BigDecimal.ZERO : new BigDecimal(amount));
    }

    /**
     * Stored as the BigDecimal's text so getWalletAmount can rebuild it exactly. A null amount
     * throws on toString before any write.
     */
    public void setWalletAmount(BigDecimal amount) {
        mEditor.putString(PREF_WALLET_AMOUNT, amount.toString()).apply();
    }

    /**
     * Same conversion as setWalletAmount(double).
     */
    public void setSplitWalletAmount(double amount, boolean isReal) {
        setSplitWalletAmount(BigDecimal.valueOf(amount), isReal);
    }

    /**
     * Same null and parse handling as setWalletAmount(String).
     */
    public void setSplitWalletAmount(@Nullable String amount, boolean isReal) {
        setSplitWalletAmount(amount == null ? BigDecimal.ZERO : new BigDecimal(amount), isReal);
    }

    /**
     * isReal chooses between the real and virtual balance keys. The total written by
     * setWalletAmount is a separate key and is not updated here.
     */
    public void setSplitWalletAmount(BigDecimal amount, boolean isReal) {
        if (isReal) {
            mEditor.putString(PREF_REAL_WALLET_AMOUNT, amount.toString());
        } else {
            mEditor.putString(PREF_VIRTUAL_WALLET_AMOUNT, amount.toString());
        }
        mEditor.apply();
    }

    /**
     * A missing value reads as zero. The stored text is parsed back unchanged, so "12.50" keeps
     * its scale of 2.
     */
    public BigDecimal getWalletAmount() {
        String strAmount = mSharedPreferences.getString(PREF_WALLET_AMOUNT, null);
        if (strAmount == null) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(strAmount);
    }

    /**
     * Same as getWalletAmount, but for one of the two split balances.
     */
    public BigDecimal getSplitWalletAmount(boolean isReal) {
        String amount;
        if (isReal) {
            amount = mSharedPreferences.getString(PREF_REAL_WALLET_AMOUNT, null);
        } else {
            amount = mSharedPreferences.getString(PREF_VIRTUAL_WALLET_AMOUNT, null);
        }

        if (amount == null) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(amount);
    }

    public void setWalletCurrency(String currency) {
        mEditor.putString(PREF_WALLET_CURRENCY, currency).apply();
    }

    /**
     * Defaults to "RS" when no currency was stored.
     */
    public String getWalletCurrency() {
        return mSharedPreferences.getString(PREF_WALLET_CURRENCY, "RS");
    }

    /**
     * 0 when no version was stored for that city.
     */
    public int getTransitDataVersion(String cityName) {
        return mSharedPreferences
                .getInt(PREF_TRANSIT_DATA_VERSION + cityName, 0);
    }

    public void setTransitDataVersion(int version, String cityName) {
        mEditor.putInt(PREF_TRANSIT_DATA_VERSION + cityName, version)
                .apply();
    }

    /**
     * Creates one Gson on first use and reuses it for the JSON work here. The country phone code
     * methods are the exception and build their own.
     */
    public Gson getGson() {
        if (mGson == null) {
            mGson = new Gson();
        }
        return mGson;
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON is malformed. Only
     * JsonSyntaxException is caught.
     */
    @Nullable
    public InAppMessage getLatestInAppNotification() {
        String inAppNotificationStr
                = mSharedPreferences.getString(PREF_NOTIFICATION_URL_CURRENT, null);

        if (inAppNotificationStr == null) {
            return null;
        }

        try {
            return getGson().fromJson(inAppNotificationStr, InAppMessage.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "InAppNotification Syntax Error: " + e.toString());
            return null;
        }
    }

    /**
     * A null message removes the key instead of storing JSON null, so the getter treats it as
     * absent.
     */
    public void setLatestInAppNotification(@Nullable InAppMessage inAppMessage) {
        if (inAppMessage == null) {
            mEditor.remove(PREF_NOTIFICATION_URL_CURRENT);
        } else {
            String inAppNotificationStr = getGson().toJson(inAppMessage);
            mEditor.putString(PREF_NOTIFICATION_URL_CURRENT, inAppNotificationStr);
        }
        mEditor.apply();
    }

    /**
     * Takes milliseconds and stores whole seconds, so 90500 becomes 90. The getter returns
     * seconds, or 0 if the time was never set.
     */
    public void setLatestInAppNotificationTime(long time) {
        mEditor.putLong(PREF_NOTIFICATION_LAST_TIME, time / 1000).apply();
    }

    public long getLatestInAppNotificationTime() {
        return mSharedPreferences.getLong(PREF_NOTIFICATION_LAST_TIME, 0);
    }

    /**
     * Same decoding and failure handling as getLatestInAppNotification, but under its own key.
     */
    @Nullable
    public InAppMessage getLastInAppNotification() {
        String inAppNotificationStr
                = mSharedPreferences.getString(PREF_NOTIFICATION_URL_LAST, null);

        if (inAppNotificationStr == null) {
            return null;
        }

        try {
            return getGson().fromJson(inAppNotificationStr, InAppMessage.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "InAppNotification Syntax Error: " + e.toString());
            return null;
        }
    }

    /**
     * Same null handling as setLatestInAppNotification, but for the separate last-message key.
     */
    public void setLastInAppNotification(@Nullable InAppMessage inAppMessage) {
        if (inAppMessage == null) {
            mEditor.remove(PREF_NOTIFICATION_URL_LAST);
        } else {
            String inAppNotificationStr = getGson().toJson(inAppMessage);
            mEditor.putString(PREF_NOTIFICATION_URL_LAST, inAppNotificationStr);
        }
        mEditor.apply();
    }

    public boolean getShowRouteMenu() {
        return mSharedPreferences.getBoolean(PREF_SHOW_ROUTES_MENU, false);
    }

    public void setShowRoutesMenu(boolean showRoutesMenu) {
        mEditor.putBoolean(PREF_SHOW_ROUTES_MENU, showRoutesMenu).apply();
    }

    public boolean isShowCorporatePassMenu() {
        return mSharedPreferences.getBoolean(PREF_SHOW_CORPORATE_PASS_MENU, false);
    }

    public void setShowCorporatePassMenu(boolean showCorporatePassMenu) {
        mEditor.putBoolean(PREF_SHOW_CORPORATE_PASS_MENU, showCorporatePassMenu).apply();
    }

    /**
     * Stores the raw city-to-screen text that setCityStartScreen parses.
     */
    public void setScreenNamesForCities(String startScreenForCity) {
        mEditor.putString(PREF_START_SCREEN_NAME_CITY, startScreenForCity).apply();
    }

    /**
     * Picks the start screen for a city and saves it through setStartScreenName. The default is
     * NewTrip, or RequestRoute when CityConfig.JAIPUR matches the city, and a matching entry in
     * the stored text then overrides either one.
     */
    public void setCityStartScreen(String cityName) {

        String screens = mSharedPreferences.getString(PREF_START_SCREEN_NAME_CITY, null);

        String screen = CustomerProperties.ScreenType.NewTrip.getName();
        if (CityConfig.JAIPUR.is(cityName)) {
            screen = CustomerProperties.ScreenType.RequestRoute.getName();
        }

        if (screens != null && cityName != null) {


            // The stored text is a list of entries separated by "@", each in the form
            // "city:screen". For "A:NewTrip@B:RequestRoute" and city B, the split gives two
            // entries and the second sets screen to RequestRoute.
            String[] allScreens = screens.split("@");

            for (String s : allScreens) {
                if (s != null) {
                    String[] a = s.split(":");
                    // Entries without exactly one colon are skipped. The loop does not stop at a
                    // match, so when a city appears twice the last entry wins.
                    if (a.length == 2 && cityName.equals(a[0])) {
                        screen = a[1];
                    }
                }
            }
        }

        // The screen name is stored as it is. getStartScreen falls back to NewTrip if the name is
        // not a known ScreenType.
        setStartScreenName(screen);
    }

    /**
     * Most setters here apply on their own, but setGoogleClientId, setGoogleCryptoKey, setHoliday
     * and setLastWorkingDay only stage their values. Those are written by the apply in a later
     * setter, so at least one applying setter must stay after those four.
     */
    public void storeCustomerProperties(@NonNull CustomerProperties customerProperties) {

        // When the properties carry no screen type, the city screen text stored earlier is kept.
        if (customerProperties.getScreenType() != null) {
            String screenName = customerProperties.getScreenNameForCity();
            setScreenNamesForCities(screenName);
        }

        setAllowedTripReserveTimes(customerProperties.getAllowedMaxTime(),
                customerProperties.getAllowedMinTime());
        // Support text becomes times and days joined by a comma, so "9AM - 6PM" and "Mon to Sat"
        // give "9AM - 6PM, Mon to Sat".
        setSupportTimesDays(customerProperties.getSupportTimes() + ", " +
                customerProperties.getSupportDays());
        setSkipCombinations(customerProperties.getSkipCombinations());
        setShowRoutesMenu(customerProperties.getShowRouteMenu());
        setShowCorporatePassMenu(customerProperties.isShowCorporatePass());
        // The peak hours must not be null here, since setPeakHours calls toString on them.
        setPeakHours(customerProperties.getPeakHours());
        setStartAlarmTime(customerProperties.getAlarmStartTime());
        setServerBasedSuggestion(customerProperties.isServerBasedSuggestion());
        setCountryCities(customerProperties.getCountryCitiesList());
        // Also replaces the in-memory city settings cache.
        setCitySpecificSettings(customerProperties.getCitySpecificSettings());
        setHasOrders(customerProperties.hasOrders());
        setHoliday(customerProperties.getHoliday());
        setLastWorkingDay(customerProperties.getLastWorkingDay());
        setMinimumRechargeAmount(customerProperties.getMinimumRechargeAmount());
        setTwoColumn(customerProperties.isTwoColumn());
        setGoogleClientId(customerProperties.getGoogleClientId());
        setGoogleCryptoKey(customerProperties.getGoogleCryptoKey());
        setIotEnabled(customerProperties.useIot());
        setAssistancePhone(customerProperties.getAssistancePhone());
        setShuffleAllowed(customerProperties.isShuffleAllowed());
        setCountryPhoneCodeList(customerProperties.getCountryPhoneCodeList());
    }

    /**
     * A null list is written as the JSON text "null", which getCountryCities parses back to null.
     */
    private void setCountryCities(List<CountryCities> countryCities) {
        mEditor.putString(PREF_COUNTRY_LIST, getGson().toJson(countryCities)).apply();
    }

    public List<CountryCities> getCountryCities() {
        String json = mSharedPreferences.getString(PREF_COUNTRY_LIST, null);
        if (json == null) {
            return null;
        }
        // The TypeToken carries the element type, so Gson builds CountryCities objects rather than
        // generic maps for the list's items.
        Type type = new TypeToken<List<CountryCities>>() {
        }.getType();
        return getGson().fromJson(json, type);
    }

    /**
     * Only stages the value. The next apply on the shared editor writes it, for example from a
     * later setter in storeCustomerProperties.
     */
    public void setGoogleClientId(String clientId) {
        mEditor.putString(PREF_GOOGLE_CLIENT_ID, clientId);
    }

    public String getGoogleClientId() {
        return mSharedPreferences.getString(PREF_GOOGLE_CLIENT_ID, null);
    }

    /**
     * Only stages the value, as setGoogleClientId does.
     */
    public void setGoogleCryptoKey(String cryptoKey) {
        mEditor.putString(PREF_GOOGLE_CRYPTO_KEY, cryptoKey);
    }

    public String getGoogleCryptoKey() {
        return mSharedPreferences.getString(PREF_GOOGLE_CRYPTO_KEY, null);
    }

    private void setMinimumRechargeAmount(int amount) {
        mEditor.putInt(PREF_MINIMUM_RECHARGE_AMOUNT, amount).apply();
    }

    /**
     * 0 when no minimum was stored. The setter is private and is reached only through
     * storeCustomerProperties.
     */
    public int getMinimumRechargerAmount() {
        return mSharedPreferences.getInt(PREF_MINIMUM_RECHARGE_AMOUNT, 0);
    }

    public void setHasOrders(boolean hasOrders) {
        mEditor.putBoolean(PREF_HAS_ORDERS, hasOrders).apply();
    }

    public boolean hasOrders() {
        return mSharedPreferences.getBoolean(PREF_HAS_ORDERS, false);
    }

    /**
     * Only stages the value. A null holiday passes null to putString, which removes the key, so
     * getHoliday then returns null.
     */
    public void setHoliday(Holiday holiday) {
        if (holiday == null) {
            mEditor.putString(PREF_HOLIDAY, null);
        } else {
            String json = getGson().toJson(holiday);
            mEditor.putString(PREF_HOLIDAY, json);
        }
    }

    /**
     * The parsed object is passed through Holiday's constructor that takes a Holiday before it is
     * returned.
     */
    public Holiday getHoliday() {
        String json = mSharedPreferences.getString(PREF_HOLIDAY, null);
        if (json == null) {
            return null;
        }
        return new Holiday(getGson().fromJson(json, Holiday.class));
    }

    /**
     * Only stages the value, like the Google id setters.
     */
    public void setLastWorkingDay(String lastWorkingDay) {
        mEditor.putString(PREF_LAST_WORKING_DAY, lastWorkingDay);
    }

    /**
     * With nothing stored, returns today's string from DateUtils, computed again on each call.
     */
    public String getLastWorkingDay() {
        return mSharedPreferences.getString(PREF_LAST_WORKING_DAY, DateUtils.getTodayStr());
    }

    public void setServerBasedSuggestion(boolean serverBasedSuggestion) {
        mEditor.putBoolean(PREF_SERVER_BASED_SUGGESTION, serverBasedSuggestion).apply();
    }

    public boolean getServerBasedSuggestion() {
        return mSharedPreferences.getBoolean(PREF_SERVER_BASED_SUGGESTION, false);
    }

    public void setTwoColumn(boolean twoColumn) {
        mEditor.putBoolean(PREF_TWO_COLUMN, twoColumn).apply();
    }

    public boolean getTwoColumn() {
        return mSharedPreferences.getBoolean(PREF_TWO_COLUMN, false);
    }

    /**
     * Updates the cache and the stored JSON together. A null list removes the key and leaves the
     * cache null, so the next lookup reads storage again and finds nothing.
     */
    public void setCitySpecificSettings(List<CitySpecificSetting> citySpecificSettings) {
        mCitySpecificSettings = citySpecificSettings;
        if (citySpecificSettings == null) {
            mEditor.remove(PREF_CITY_SPECIFIC_SETTINGS);
        } else {
            mEditor.putString(PREF_CITY_SPECIFIC_SETTINGS, getGson().toJson(citySpecificSettings));
        }
        mEditor.apply();
    }

    @Nullable
    public CitySpecificSetting getCitySpecificSettings(@NonNull String cityName) {
        // On the first call the JSON list is parsed once and cached, and later calls only scan the
        // cache. A parse failure is logged and returns null without caching, so each later call
        // tries the parse again.
        if (mCitySpecificSettings == null) {
            String jsonString = mSharedPreferences.getString(PREF_CITY_SPECIFIC_SETTINGS, null);
            if (jsonString == null) {
                return null;
            }

            try {
                Type type = new TypeToken<List<CitySpecificSetting>>() {
                }.getType();
                mCitySpecificSettings = getGson().fromJson(jsonString, type);
            } catch (Exception e) {
                Log.e(TAG, "Unable to deserialize city specific settings!", e);
                return null;
            }
        }

        // Linear scan: the first setting whose city equals the name exactly, case-sensitive, is
        // returned.
        for (CitySpecificSetting setting : mCitySpecificSettings) {
            if (setting.getCity().equals(cityName)) {
                return setting;
            }
        }

        return null;
    }

    public void setStartAlarmTime(long startAlarmTime) {
        mEditor.putLong(PREF_START_ALARM_TIME, startAlarmTime).apply();
    }

    /**
     * 0 when no start time was stored.
     */
    public long getStartAlarmTime() {
        return mSharedPreferences.getLong(PREF_START_ALARM_TIME, 0);
    }

    /**
     * Both init times default to -1 when their keys were never written.
     */
    public long getInitSystemTime() {
        return mSharedPreferences.getLong(PREF_INIT_LOCAL_TIME, -1);
    }

    public long getInitServerTime() {
        return mSharedPreferences.getLong(PREF_INIT_SERVER_TIME, -1);
    }

    /**
     * An empty location removes the saved origin. Otherwise it is reduced to a SimpleMapLocation
     * for JSON, and the getter rebuilds a MapLocation from that, so only what SimpleMapLocation
     * keeps survives the round trip.
     */
    public void setLastSearchedOrigin(MapLocation origin) {
        if (origin.isEmpty()) {
            mEditor.remove(PREF_LAST_SEARCHED_ORIGIN);
        } else {
            mEditor.putString(PREF_LAST_SEARCHED_ORIGIN, getGson().toJson(new SimpleMapLocation(origin)));
        }
        mEditor.apply();
    }

    @Nullable
    public MapLocation getLastSearchedOrigin() {
        String json = mSharedPreferences.getString(PREF_LAST_SEARCHED_ORIGIN, null);
        if (json == null) {
            return null;
        }
        SimpleMapLocation simpleMapLocation = getGson().fromJson(json, SimpleMapLocation.class);
        return new MapLocation(simpleMapLocation);
    }

    /**
     * Same empty-removal and SimpleMapLocation round trip as setLastSearchedOrigin, under the
     * destination key.
     */
    public void setLastSearchedDestination(MapLocation destination) {
        if (destination.isEmpty()) {
            mEditor.remove(PREF_LAST_SEARCHED_DESTINATION);
        } else {
            mEditor.putString(PREF_LAST_SEARCHED_DESTINATION, getGson().toJson(new SimpleMapLocation(destination)));
        }
        mEditor.apply();
    }

    @Nullable
    public MapLocation getLastSearchedDestination() {
        String json = mSharedPreferences.getString(PREF_LAST_SEARCHED_DESTINATION, null);
        if (json == null) {
            return null;
        }
        SimpleMapLocation simpleMapLocation = getGson().fromJson(json, SimpleMapLocation.class);
        return new MapLocation(simpleMapLocation);
    }

    /**
     * Removes both saved ends in one apply.
     */
    public void clearLastSearched() {
        mEditor.remove(PREF_LAST_SEARCHED_ORIGIN).remove(PREF_LAST_SEARCHED_DESTINATION).apply();
    }

    public void setVehicleArrivalTime(long vehicleId, long arrivalTime) {
        mEditor.putLong(PREF_ARRIVAL_TIME + vehicleId, arrivalTime).apply();
    }

    /**
     * -1 means no arrival time is recorded for that vehicle.
     */
    public long getVehicleArrivalTime(long vehicleId) {
        return mSharedPreferences.getLong(PREF_ARRIVAL_TIME + vehicleId, -1);
    }

    public void setRenewClicked(boolean renewClicked) {
        mEditor.putBoolean(PREF_RENEW_CLICKED, renewClicked).apply();
    }

    public boolean getRenewClicked() {
        return mSharedPreferences.getBoolean(PREF_RENEW_CLICKED, false);
    }

    /**
     * One flag per order, false until it is set.
     */
    public boolean isFeedbackCaptured(long orderId) {
        return mSharedPreferences.getBoolean(PREF_FEEDBACK_STATUS + orderId, false);
    }

    public void setFeedbackCaptured(long orderId, boolean feedbackCaptured) {
        mEditor.putBoolean(PREF_FEEDBACK_STATUS + orderId, feedbackCaptured).apply();
    }

    /**
     * Also records the current time from TimeUtils.getNow, which getRateDate uses as its base.
     * Both values go out in one apply.
     */
    public void setRatePreferences(String ratePrefs) {
        mEditor.putString(PREF_RATE_PREFS, ratePrefs);
        mEditor.putLong(PREF_RATE_DATE, TimeUtils.getNow());
        mEditor.apply();
    }

    public String getRatePreferences() {
        return mSharedPreferences.getString(PREF_RATE_PREFS, null);
    }

    public long getRateDate() {
        String ratePrefs = mSharedPreferences.getString(PREF_RATE_PREFS, null);
        if (ratePrefs != null) {
            // Adds a long offset to the stored time: 5 days is 432,000,000 ms and 30 days is
            // 2,592,000,000 ms. The second is past the int limit of 2,147,483,647, so the 5L and
            // 30L literals keep the arithmetic in long. Any other or missing preference, including
            // RATE_NEVER, gives 0.
            if (ratePrefs.equals(RATE_LATER)) {
                // 5 days after the stored date
                return mSharedPreferences.getLong(PREF_RATE_DATE, 0) + 5L * 24 * 60 * 60 * 1000;
            } else if (ratePrefs.equals(RATE_DONE)) {
                // 30 days after the stored date
                return mSharedPreferences.getLong(PREF_RATE_DATE, 0) + 30L * 24 * 60 * 60 * 1000;
            }
        }
        return 0;
    }

    /**
     * A null banner removes the key, so getLatestBanner returns null.
     */
    public void setLatestBanner(@Nullable InAppMessage banner) {
        if (banner == null) {
            mEditor.remove(PREF_BANNER_CURRENT);
        } else {
            String jsonString = getGson().toJson(banner);
            mEditor.putString(PREF_BANNER_CURRENT, jsonString);
        }
        mEditor.apply();
    }

    /**
     * Returns null both for a missing key and for malformed JSON. Only JsonSyntaxException is
     * caught.
     */
    @Nullable
    public InAppMessage getLatestBanner() {
        String jsonString = mSharedPreferences.getString(PREF_BANNER_CURRENT, null);

        if (jsonString == null) {
            return null;
        }

        try {
            return getGson().fromJson(jsonString, InAppMessage.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Banner Syntax Error: " + e.toString());
            return null;
        }
    }

    public void setSafetyViewSplashTime(long time) {
        mEditor.putLong(PREF_SAFETY_VIEW_SPLASH_TIME, time).apply();
    }

    /**
     * 0 when the splash time was never stored.
     */
    public long getSafetyViewSplashTime() {
        return mSharedPreferences.getLong(PREF_SAFETY_VIEW_SPLASH_TIME, 0);
    }

    /**
     * The index chooses the key pair, so i = 1 writes "emergency_contactsname1" and
     * "emergency_contactscontact_num1". A null contact removes both keys.
     */
    public void storeEmergencyContact(EmergencyContact contact, int i) {
        if (contact != null) {
            mEditor.putString(PREF_EMERGENCY_CONTACTS + "name" + i, contact.getContactName());
            mEditor.putString(PREF_EMERGENCY_CONTACTS + "contact_num" + i, contact.getContactNum());
        } else {
            mEditor.remove(PREF_EMERGENCY_CONTACTS + "name" + i);
            mEditor.remove(PREF_EMERGENCY_CONTACTS + "contact_num" + i);
        }
        mEditor.apply();
    }

    /**
     * Only a complete pair counts as a contact. If either half is missing, the slot reads as
     * empty.
     */
    public EmergencyContact loadEmergencyContact(int i) {
        String contactName = mSharedPreferences.getString(PREF_EMERGENCY_CONTACTS + "name" + i, null);
        String contactNum = mSharedPreferences.getString(PREF_EMERGENCY_CONTACTS + "contact_num" + i, null);

        if (contactName != null && contactNum != null) {
            return new EmergencyContact(contactName, contactNum);
        }
        return null;
    }

    /**
     * First clears slots from 0 up to the first empty one, then writes the new list from index 0.
     * Each store applies at once, so the next loop check already sees the removal. Clearing stops
     * at the first gap, so slots after a gap are left untouched.
     */
    public void storeEmergencyContacts(ArrayList<EmergencyContact> emergencyContacts) {
        for (int i = 0; loadEmergencyContact(i) != null; i++) {
            storeEmergencyContact(null, i);
        }
        for (int i = 0; i < emergencyContacts.size(); i++) {
            storeEmergencyContact(emergencyContacts.get(i), i);
        }

    }

    /**
     * Reads slots from 0 up to the first empty one, decoding each slot twice: once for the loop
     * test and once to add it.
     */
    public ArrayList<EmergencyContact> loadEmergencyContactList() {
        ArrayList<EmergencyContact> emergencyContacts = new ArrayList<>();
        for (int i = 0; loadEmergencyContact(i) != null; i++) {
            emergencyContacts.add(loadEmergencyContact(i));
        }
        return emergencyContacts;
    }

    public void setProfileComplete(int completeStatus) {
        mEditor.putInt(PROFILE_COMPLETE, completeStatus).apply();
    }

    public int getProfileCompleteStatus() {
        // -1 when no status was stored, which is distinct from PROFILE_INCOMPLETE_STATUS and
        // PROFILE_COMPLETE_STATUS.
        return mSharedPreferences.getInt(PROFILE_COMPLETE, -1);
    }

    public long getLastCountriesTimestamp() {

        // -1 when no timestamp was stored.
        return mSharedPreferences.getLong(PREF_LAST_COUNTRIES_TIMESTAMP, -1);
    }

    public void setLastCountriesTimestamp(long lastCountriesTimestamp) {

        mEditor.putLong(PREF_LAST_COUNTRIES_TIMESTAMP, lastCountriesTimestamp).apply();
    }

    public int getRequestRouteDisplayCount() {
        return mSharedPreferences.getInt(PREF_REQUEST_ROUTE_DISPLAY_COUNT, 0);
    }

    public void setRequestRouteDisplayCount(int displayCount) {
        mEditor.putInt(PREF_REQUEST_ROUTE_DISPLAY_COUNT, displayCount).apply();
    }

    /**
     * Uses the same "preferred_city" key that setProfile writes and getProfile reads.
     */
    public void setPreferredCity(String preferredCity) {
        mEditor.putString("preferred_city", preferredCity).apply();
    }

    /**
     * Several of these plain keys ("name", "phone", "email", "country") are the same as PREF_NAME,
     * PREF_PHONE, PREF_EMAIL and PREF_COUNTRY, so the single-field getters return these values.
     * Staged puts go out in the final apply, although setMandatoryCustomerFields may already have
     * applied some of them.
     */
    public void setProfile(Profile profile) {
        mEditor.putLong("id", profile.getId());
        mEditor.putString("invite_code", profile.getInviteCode());
        mEditor.putString("name", profile.getName());
        mEditor.putString("phone", profile.getPhone());
        mEditor.putString("email", profile.getEmail());
        mEditor.putString("country", profile.getCountry());
        mEditor.putString("preferred_city", profile.getPreferredCity());
        mEditor.putString("home_location", profile.getHomeLocation());
        mEditor.putString("home_latitude", profile.getHomeLatitude());
        mEditor.putString("home_longitude", profile.getHomeLongitude());
        mEditor.putString("work_location", profile.getWorkLocation());
        mEditor.putString("work_latitude", profile.getWorkLatitude());
        mEditor.putString("work_longitude", profile.getWorkLongitude());
        mEditor.putString("date_of_birth", profile.getDateOfBirth());
        mEditor.putString("gender", profile.getGender());
        mEditor.putString("time_to_reach_work", profile.getTimeToReachWork());
        mEditor.putString("time_to_leave_work", profile.getTimeToLeaveWork());
        // Runs before the final apply. Its staged removals of old indices are written by that
        // apply even when the new list is empty.
        setMandatoryCustomerFields(profile.getMandatoryCustomerFields());
        // The photo key is written only for a non-empty large URL, so an earlier photo stays when
        // the new profile has none.
        if (profile.getImage() != null && !TextUtils.isEmpty(profile.getImage().getLargeUrl())) {
            mEditor.putString("photo", profile.getImage().getLargeUrl());
        }
        mEditor.apply();
    }

    public void setCorporateProfileTrigger(boolean fromProfile) {
        mEditor.putBoolean(CORPORATE_PASS_TRIGGER_FROM_PROFILE, fromProfile);
        mEditor.apply();
    }

    public boolean getCorporateProfileTrigger() {
        return mSharedPreferences.getBoolean(CORPORATE_PASS_TRIGGER_FROM_PROFILE, false);
    }

    public String getProfileGender() {
        return mSharedPreferences.getString("gender", "");
    }

    /**
     * Rebuilds a Profile from the keys setProfile writes, with 0 for a missing id and empty
     * strings elsewhere. Photo and mandatory fields are not set on it.
     */
    public Profile getProfile() {
        Profile profile = new Profile();
        profile.setId(mSharedPreferences.getLong("id", 0));
        profile.setInviteCode(mSharedPreferences.getString("invite_code", ""));
        profile.setName(mSharedPreferences.getString("name", ""));
        profile.setPhone(mSharedPreferences.getString("phone", ""));
        profile.setEmail(mSharedPreferences.getString("email", ""));
        profile.setCountry(mSharedPreferences.getString("country", ""));
        profile.setPreferredCity(mSharedPreferences.getString("preferred_city", ""));
        profile.setHomeLocation(mSharedPreferences.getString("home_location", ""));
        profile.setHomeLatitude(mSharedPreferences.getString("home_latitude", ""));
        profile.setHomeLongitude(mSharedPreferences.getString("home_longitude", ""));
        profile.setWorkLocation(mSharedPreferences.getString("work_location", ""));
        profile.setWorkLatitude(mSharedPreferences.getString("work_latitude", ""));
        profile.setWorkLongitude(mSharedPreferences.getString("work_longitude", ""));
        profile.setDateOfBirth(mSharedPreferences.getString("date_of_birth", ""));
        profile.setGender(mSharedPreferences.getString("gender", ""));
        profile.setTimeToReachWork(mSharedPreferences.getString("time_to_reach_work", ""));
        profile.setTimeToLeaveWork(mSharedPreferences.getString(
                "time_to_leave_work", ""));
        return profile;
    }

    public void setSuggestedItinerariesFromServer(boolean serverBasedSuggestion) {
        mEditor.putBoolean(PREF_SUGGESTED_ITINERARIES_FROM_SERVER, serverBasedSuggestion).apply();
    }

    public boolean isSuggestItinerariesFromServer() {
        return mSharedPreferences.getBoolean(PREF_SUGGESTED_ITINERARIES_FROM_SERVER, false);
    }

    /**
     * Also copies the token into the static TrendsManager.SESSION_TOKEN, including null. The
     * getter reports "NA" when no token is stored.
     */
    public void setAnalyticsSessionToken(@Nullable String token) {
        if (token == null) {
            mEditor.remove(PREF_ANALYTICS_SESSION_TOKEN);
        } else {
            mEditor.putString(PREF_ANALYTICS_SESSION_TOKEN, token);
        }
        mEditor.apply();
        TrendsManager.SESSION_TOKEN = token;
    }

    @NonNull
    public String getAnalyticsSessionToken() {
        return mSharedPreferences.getString(PREF_ANALYTICS_SESSION_TOKEN, "NA");
    }

    /**
     * Same clear-then-write scheme as storeEmergencyContacts: slots are cleared from 0 up to the
     * first empty one, then the list is written from 0.
     */
    public void storePlaceHistory(ArrayList<PlaceArrayAdapter.PlaceAutocomplete> placeAutocompleteList) {
        for (int i = 0; loadPlace(i) != null; i++) {
            storePlace(null, i);
        }
        for (int i = 0; i < placeAutocompleteList.size(); i++) {
            storePlace(placeAutocompleteList.get(i), i);
        }
    }

    /**
     * A null place writes null to all three keys, which removes them. The id and both texts are
     * converted with toString, so a null field in a non-null place throws.
     */
    public void storePlace(PlaceArrayAdapter.PlaceAutocomplete placeAutocomplete, int i) {
        if (placeAutocomplete != null) {
            mEditor.putString(PREF_PLACE_HISTORY + PREF_PLACE_ID + i, placeAutocomplete.mPlaceId.toString());
            mEditor.putString(PREF_PLACE_HISTORY + PREF_PLACE_PRIMARY_TEXT + i, placeAutocomplete.mPrimaryText.toString());
            mEditor.putString(PREF_PLACE_HISTORY + PREF_PLACE_SECONDARY_TEXT + i, placeAutocomplete.mSecondaryText.toString());
        } else {
            mEditor.putString(PREF_PLACE_HISTORY + PREF_PLACE_ID + i, null);
            mEditor.putString(PREF_PLACE_HISTORY + PREF_PLACE_PRIMARY_TEXT + i, null);
            mEditor.putString(PREF_PLACE_HISTORY + PREF_PLACE_SECONDARY_TEXT + i, null);
        }

        mEditor.apply();
    }

    /**
     * All three parts must be present, or the slot reads as empty.
     */
    public PlaceArrayAdapter.PlaceAutocomplete loadPlace(int i) {
        String placeId = mSharedPreferences.getString(PREF_PLACE_HISTORY + PREF_PLACE_ID + i, null);
        String primaryText = mSharedPreferences.getString(PREF_PLACE_HISTORY + PREF_PLACE_PRIMARY_TEXT + i, null);
        String secondaryText = mSharedPreferences.getString(PREF_PLACE_HISTORY + PREF_PLACE_SECONDARY_TEXT + i, null);

        if (placeId != null && primaryText != null && secondaryText != null) {
            return new PlaceArrayAdapter.PlaceAutocomplete(placeId, primaryText, secondaryText);
        }
        return null;
    }

    /**
     * Reads slots from 0 up to the first empty one, decoding each slot twice.
     */
    public ArrayList<PlaceArrayAdapter.PlaceAutocomplete> loadPlaceHistory() {
        ArrayList<PlaceArrayAdapter.PlaceAutocomplete> placeAutocompleteArrayList = new ArrayList<>();
        for (int i = 0; loadPlace(i) != null; i++) {
            placeAutocompleteArrayList.add(loadPlace(i));
        }
        return placeAutocompleteArrayList;
    }


    private static final String PREF_ASK_USER_LOCATION = "ask_user_location";

    public void setAskUserLocation(boolean askUserLocation) {
        mEditor.putBoolean(PREF_ASK_USER_LOCATION, askUserLocation);
        mEditor.apply();
    }

    /**
     * Defaults to true, unlike most flags in this class.
     */
    public boolean getAskUserLocation() {
        return mSharedPreferences.getBoolean(PREF_ASK_USER_LOCATION, true);
    }

    private final static String PREF_COMPLETED_RAC_FLOW = "completed_rac_flow";

    public void setCompletedRACFlow(boolean hasCompletedRAC) {
        mEditor.putBoolean(PREF_COMPLETED_RAC_FLOW, hasCompletedRAC);
        mEditor.apply();
    }

    public boolean hasCompletedRACFlow() {

        return mSharedPreferences.getBoolean(PREF_COMPLETED_RAC_FLOW, false);
    }

    public String getVerificationScreenGender() {
        return mSharedPreferences.getString(PreferencesStorage.VERIFICATION_SCREEN_GENDER, null);
    }

    public void setVerificationScreenGender(String gender) {
        mEditor.putString(PreferencesStorage.VERIFICATION_SCREEN_GENDER, gender).apply();
    }

    public void setTrueEmail(String email) {
        mEditor.putString(TRUE_EMAIL, email).apply();
    }

    public String getTrueEmail() {
        return mSharedPreferences.getString(TRUE_EMAIL, null);
    }

    public void setSocialGender(String gender) {
        mEditor.putString(SOCIAL_GENDER, gender).apply();
    }

    public String getSocialGender() {
        return mSharedPreferences.getString(SOCIAL_GENDER, null);
    }

    private final static String RAC_WAIT_TIME = "rac_wait_time";
    private final static String RAC_WAIT_DATE_TIME = "rac_wait_date_time";

    public void setRacWaitTime(long waitTime) {
        mEditor.putLong(RAC_WAIT_TIME, waitTime).apply();
    }

    public void setRacWaitDateTime(long waitDateTime) {
        mEditor.putLong(RAC_WAIT_DATE_TIME, waitDateTime).apply();
    }

    public long getRacWaitDateTime() {
        // Defaults to 900,000 ms, which is 15 minutes.
        return mSharedPreferences.getLong(RAC_WAIT_DATE_TIME, 15 * 60 * 1000L);
    }

    /**
     * getLong throws when the key holds an int. The catch reads that int as minutes, with 15 as
     * the default, converts it using int arithmetic (20 minutes becomes 1,200,000 ms), stores the
     * result as a long and reads it back, so later calls succeed on the first path.
     */
    public long getRACWaitTime() {

        try {
            return mSharedPreferences.getLong(RAC_WAIT_TIME, 15 * 60 * 1000L);
        } catch (Exception e) {
            // older versions stored the wait time in minutes as an int
            setRacWaitTime(mSharedPreferences.getInt(RAC_WAIT_TIME, 15) * 60 * 1000);
            return mSharedPreferences.getLong(RAC_WAIT_TIME, 15 * 60 * 1000L);

        }
    }

    public void setIotEnabled(boolean iotEnabled) {
        mEditor.putBoolean(IOT_ENABLE, iotEnabled).apply();
    }

    public boolean getIotEnabled() {
        return mSharedPreferences.getBoolean(IOT_ENABLE, false);
    }

    public void setAssistancePhone(String assistancePhone) {
        mEditor.putString(ASSSTANCE_PHONE, assistancePhone).apply();
    }

    public String getAssistancePhone() {
        return mSharedPreferences.getString(ASSSTANCE_PHONE, null);
    }

    public void setShuffleAllowed(boolean allow) {
        mEditor.putBoolean(SHUFFLE_ALLOWED, allow).apply();
    }

    public boolean isShuffleAllowed() {
        return mSharedPreferences.getBoolean(SHUFFLE_ALLOWED, false);
    }

    /**
     * Reads consecutive indexed keys from 0 and stops at the first missing index. Returns an empty
     * list when index 0 is absent.
     */
    public ArrayList<String> getMandatoryCustomerFields() {
        ArrayList<String> mandatroyFields = new ArrayList<String>();
        int index = 0;
        while (mSharedPreferences.contains(MANDATORY_CUSTOMER_FIELDS + index)) {
            mandatroyFields.add(mSharedPreferences.getString(MANDATORY_CUSTOMER_FIELDS + index, null));
            index++;
        }
        return mandatroyFields;
    }

    /**
     * clearMandatoryField stages removal of every current index, then each field is trimmed and
     * put with apply. A removal followed by a put for the same index keeps the new value, so 3 old
     * fields and 2 new leave indices 0 and 1 with new values and index 2 removed. With a null or
     * empty list, the removals wait for the next apply.
     */
    public void setMandatoryCustomerFields(List<String> mandatoryCustomerFields) {
        clearMandatoryField();
        if (mandatoryCustomerFields != null && mandatoryCustomerFields.size() > 0) {
            for (int i = 0; i < mandatoryCustomerFields.size(); i++) {
                mEditor.putString(MANDATORY_CUSTOMER_FIELDS + i, mandatoryCustomerFields.get(i).trim()).apply();
            }
        }
    }

    /**
     * Scans from index 0 until the first missing key, staging removals without applying them.
     */
    private void clearMandatoryField() {
        int index = 0;
        while (mSharedPreferences.contains(MANDATORY_CUSTOMER_FIELDS + index)) {
            mEditor.remove(MANDATORY_CUSTOMER_FIELDS + index);
            index++;
        }
    }

    /**
     * pickupTime is in seconds and is scaled to milliseconds for formatting. The first name built
     * for an order is stored and returned on every later call, even when pickupTime or the build
     * type differ. deleteOldLogFile drops the stored name, so the next call builds a fresh one.
     */
    public String getLogFileName(Context context, long orderId, long pickupTime) {
        String date = DateUtils.millisToStringStandard(pickupTime * 1000);
        String logFileName = context.getString(R.string.order_log_file, String.valueOf(orderId), date);
        // Builds other than release get "beta_" in front of the name.
        if (ApiConstants.BUILD_TYPE != ApiConstants.BUILD.RELEASE) {
            logFileName = "beta_" + logFileName;
        }

        if (!mSharedPreferences.contains(LOG_FILE_NAME + orderId)) {
            mEditor.putString(LOG_FILE_NAME + orderId, logFileName).apply();
        }
        return mSharedPreferences.getString(LOG_FILE_NAME + orderId, logFileName);

    }

    /**
     * orderId is a String here and must match the decimal text that getLogFileName appended for
     * the same long id.
     */
    public void deleteOldLogFile(String orderId) {
        mEditor.remove(LOG_FILE_NAME + orderId).apply();
    }

    public boolean isAskedLoggingPermission() {
        return mSharedPreferences.getBoolean(ASKED_LOGGING_PERMISSION, false);
    }

    public void setAskedLoggingPermission(boolean askLoggingPermission) {
        mEditor.putBoolean(ASKED_LOGGING_PERMISSION, askLoggingPermission).apply();
    }

    /**
     * Per-order flag that clearOrderFields removes when a pending order is cleared.
     */
    public boolean hasDisplayedNoteOnEta(long orderId) {
        return mSharedPreferences.getBoolean(DISPLAYED_NOTE_ETA + orderId, false);
    }

    public void setDisplayedNoteOnEta(long orderId, boolean hasDisplayedNoteOnEta) {
        mEditor.putBoolean(DISPLAYED_NOTE_ETA + orderId, hasDisplayedNoteOnEta).apply();
    }


    public boolean getLocationPermissionDoNotAskAgain() {
        return mSharedPreferences.getBoolean(LOCATION_PERMISSION_DO_NOT_ASK_AGAIN, false);
    }

    public void setLocationPermissionDoNotAskAgain(boolean doNotAskAgain) {
        mEditor.putBoolean(LOCATION_PERMISSION_DO_NOT_ASK_AGAIN, doNotAskAgain).apply();
    }

    public boolean isTooltipVpSelected() {
        return mSharedPreferences.getBoolean(TOOLTIP_VP_SELECT, false);
    }

    public void setTooltipVpSelect(boolean tooltipTapVpSelect) {
        mEditor.putBoolean(TOOLTIP_VP_SELECT, tooltipTapVpSelect).apply();
    }

    public boolean isFcmTokenRegistered() {
        return mSharedPreferences.getBoolean(IS_FCM_TOKEN_REGISTERED, false);
    }

    public void setIsFcmTokenRegistered(boolean isFcmTokenRegistered) {
        mEditor.putBoolean(IS_FCM_TOKEN_REGISTERED, isFcmTokenRegistered).apply();
    }

    /**
     * Removes every key in the file, synchronously through commit. Changes already staged on the
     * shared editor are still written, because the editor applies clear before its puts. The
     * peak-hours cache, the city-settings cache and TrendsManager.SESSION_TOKEN are left as they
     * are.
     */
    public void clear() {
        mEditor.clear().commit();
    }

}
