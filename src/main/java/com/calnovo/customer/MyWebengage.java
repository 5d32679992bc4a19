/*
 * Wraps the WebEngage analytics SDK with static helpers and a catalogue of string constants used
 * as event names, screen labels and event attribute keys. Each event helper builds a HashMap of
 * attributes and passes it to logEvent, which hands the action and map to
 * WebEngage.get().analytics().track; trackScreen calls screenNavigated instead. login copies
 * profile fields onto the WebEngage User and calls user.login with the stored id as its last step,
 * and logout ends that identity. getDate and getUTCDateTimeFormat are standalone date helpers that
 * share one UTC output pattern. The class keeps no state of its own; everything it changes lives
 * in the WebEngage singleton.
 */
package com.calnovo.customer;

import android.text.TextUtils;

import com.webengage.sdk.android.Channel;
import com.webengage.sdk.android.User;
import com.webengage.sdk.android.WebEngage;
import com.webengage.sdk.android.utils.Gender;
import com.calnovo.entity.Profile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds only static members, so nothing needs an instance.
 */
public class MyWebengage {

    // Screens
    public static final String SCREEN_SIGNUP = "Sign Up";
    /**
     * Screen labels; the value string, not the constant name, is what any SDK call receives.
     */
    public static final String SCREEN_ALL_PASSES = "All Passes";
    public static final String SCREEN_MORE = "More";
    public static final String SCREEN_PAYMENTS = "Payments";
    public static final String SCREEN_NOTIFICATIONS = "Notifications";
    public static final String SCREEN_SHARE_AND_EARN = "Share & Earn";
    public static final String SCREEN_APP_FEEDBACK = "App Feedback";
    public static final String SCREEN_PROFILE = "Profile";
    public static final String SCREEN_HOME_WORK = "Home Work";
    public static final String SCREEN_QUICKBOOK = "QuickBook";
    public static final String SCREEN_TRIPS = "Trips";
    public static final String SCREEN_ROUTES = "Routes";
    public static final String SCREEN_ROUTE_DETAILS = "Routes: Detail";
    public static final String SCREEN_SELECT_STOPS = "Select Stops";
    public static final String SCREEN_ORDER_REVIEW_PAGE = "Order Review Page";
    public static final String SCREEN_ORDER_FEEDBACK = "Order Feedback";
    public static final String SCREEN_PAYMENT_GATEWAY = "Payment Gateway";
    public static final String SCREEN_TRACKING = "Tracking";
    public static final String SCREEN_MY_RIDES = "My Rides";
    public static final String SCREEN_VALUE_PACKS = "Value Packs";
    public static final String SCREEN_VALUE_PACKS_DETAILS = "Value Packs: Detail";
    public static final String SCREEN_OTP = "OTP";
    public static final String SCREEN_ADD_MONEY = "Add Money";
    public static final String SCREEN_ADD_CARD = "Add Card";


    /**
     * Event action names; match on the string values rather than the constant names, since
     * BOOKING_INITIATE carries the text "Booking Confirm".
     */
    public static final String ERROR_MESSAGE = "Error Message";
    public static final String INSUFFICIENT_FUNDS = "Insufficient Funds";
    public static final String BOOKING_SUCCESS = "Booking Success";
    public static final String BOOKING_RETRY = "Booking Retry";
    public static final String BOOKING_INITIATE = "Booking Confirm";
    public static final String BOOKING_PURCHASE = "booking purchase";
    public static final String CANCEL_INITIATE = "Cancel Booking: Initiate";
    public static final String CANCEL_CONFIRMATION = "Cancel Booking: Confirm";
    public static final String RECHARGE_SUCCESS = "Recharge Success";
    public static final String RECHARGE_FAILED = "Recharge Failed";
    /**
     * Same text as SCREEN_ORDER_FEEDBACK, so this event and that screen label can only be told
     * apart by which SDK call sent them.
     */
    public static final String ORDER_FEEDBACK = "Order Feedback";
    public static final String TRACKING_PAGE_LOAD = "Tracking Page: Open";
    public static final String MY_RIDES_OPEN = "My Rides: Open";
    public static final String MY_RIDES_TRACK = "My Rides: Track";
    public static final String MY_RIDES_REBOOK = "My Rides: Rebook";
    public static final String NEW_ROUTE_REQUEST_OPEN = "New Route Request: Open";
    public static final String NEW_ROUTE_REQUEST_SUCCESS = "New Route Request: Success";
    public static final String SEARCH_NEW_ROUTE = "Search New Route";
    public static final String APP_OPEN = "App Open";
    public static final String NAME_SCREEN_OPEN = "Sign Up: Name Screen Open";
    public static final String PHONE_SCREEN_OPEN = "Sign Up: Phone Screen Open";
    public static final String OTP_SCREEN_OPEN = "Sign Up: OTP Screen Open";
    public static final String EMAIL_SCREEN_OPEN = "Sign Up: Email Screen Open";
    public static final String REFERRAL_SCREEN_OPEN = "Sign Up: Referral Screen Open";
    public static final String GENDER_SCREEN_OPEN = "Sign Up: Gender Screen Open";
    public static final String CITY_SCREEN_OPEN = "Sign Up: City Screen Open";
    public static final String SIGNUP_INITIATE = "Sign Up: Initiate";
    public static final String BOOKING_REVIEW = "Booking Review: Open";
    public static final String SHARE_JOURNEY = "Share Journey";
    public static final String QUICK_BOOK_LOAD = "Quick Book: Open";
    public static final String QUICK_BOOK_VIEW_TIMINGS = "Quick Book: View Timings";
    public static final String VIEW_TIMINGS = "Select Stops Page: View Timings";
    public static final String QUICK_BOOK_NEXT_TRIP = "Quick Book: Next Trip";
    public static final String TRIP_SELECT = "Trip Page: Select Trip";
    public static final String TRIPS_PAGE_LOAD = "Trip Page: Open";
    public static final String ADD_FUNDS = "Add Funds";
    public static final String ROUTES_LOAD = "Routes: Open";
    public static final String ROUTES_DETAILS = "Routes: Select Route";
    public static final String VOTE_TO_UNLOCK_LOAD = "Vote To Unlock: Open";
    public static final String VOTE_TO_UNLOCK_DETAILS = "Vote To Unlock: Select Route";
    public static final String ROUTES_VIEW_TRIPS = "Routes: View Trips";
    public static final String VOTE_TO_UNLOCK_CONFIRM = "Vote To Unlock: Confirm";
    public static final String SHARE_AND_EARN_LOAD = "Share and Earn: Open";
    public static final String SHARE_AND_EARN_CONFIRM = "Share and Earn: Confirm";
    public static final String PASS_PAGE_OPEN = "Passes Page: Open";
    public static final String PASS_DETAILS = "Passes Page: Buy Now";
    public static final String SELECT_STOPS_PAGE_OPEN = "Select Stops Page: Open";

    public static final String HOME_WORK_INITIATE = "Home Work: Open";
    public static final String HOME_WORK_COMPLETE  = "Home Work: Complete";
    public static final String HOME_WORK_INTRO_SCREEN_OPEN  = "Home Work: Intro Screen Open";
    public static final String HOME_MAP_SCREEN_OPEN  = "Home Work: Home Map Screen Open";
    public static final String HOME_LOCATION_SCREEN_OPEN  = "Home Work: Home Location Screen Open";
    public static final String WORK_MAP_SCREEN_OPEN  = "Home Work: Work Map Screen Open";
    public static final String WORK_LOCATION_SCREEN_OPEN  = "Home Work: Work Location Screen Open";
    public static final String HOME_WORK_TIME_SCREEN_OPEN  = "Home Work: Time Screen Open";

    public static final String RECHARGE_INITIATE = "Recharge Page: Payment Initiate";
    public static final String RECHARGE_PG_PAGE = "Recharge Page: Add Money";
    public static final String RECHARGE_PAGE_OPEN = "Recharge Page: Open";
    /**
     * From here most constants are attribute keys for event maps, such as ORDER_ID in the boarding
     * events and STATUS_CODE and ERROR_MSG in the error event.
     */
    public static final String DESCRIPTION = "description";
    public static final String CUSTOMER_ID = "customer_id";
    public static final String CUSTOMER_NAME = "name";
    public static final String CUSTOMER_PHONE = "phone_no";
    public static final String CUSTOMER_EMAIL = "email";
    public static final String ORDER_ID = "order_id";
    public static final String ROUTE_CODE = "route_code";
    public static final String ROUTES = "routes";
    public static final String TIME_LIMIT = "time_limit";
    public static final String STOPS_NEAR_PICKUP = "stops_near_pickup";
    public static final String STOPS_NEAR_DESTINATION = "stops_near_destination";
    public static final String PICKUP_WALKING_DISTANCE = "pick_up_stop_walking_distance";
    public static final String DROP_WALKING_DISTANCE = "drop_stop_walking_distance";
    public static final String WALKING_DISTANCE = "walking_distance";
    public static final String NEXT_BUS_AT = "next_bus_at";
    public static final String UPCOMING_TRIPS = "upcoming_trips";
    public static final String ETA_MESSAGE = "eta_message";
    public static final String ETA_TIME = "eta_time";
    public static final String HOLIDAY_MESSAGE = "holiday_message";

    public static final String FEES = "fees";
    public static final String FARE = "fare";
    public static final String VIA = "via";
    public static final String PAYMENT_MODE = "payment_mode";
    public static final String PAYMENT_MODE_WALLET = "wallet";
    public static final String PAYMENT_MODE_VALUE_PACK = "value pack";
    public static final String PAYMENT_GATEWAY = "payment_gateway";
    public static final String REAL_MONEY = "real_money";
    public static final String DROP_STOP = "drop_stop";
    public static final String PICKUP_STOP = "pick_up_stop";
    public static final String DROP_STOP_ID = "drop_stop_id";
    public static final String PICKUP_STOP_ID = "pick_up_stop_id";
    public static final String DROP_STOP_INDEX = "drop_stop_index";
    public static final String PICKUP_INDEX = "pick_up_stop_index";
    public static final String PICKUP_TIME = "pick_up_time";
    public static final String TRIP_ID = "trip_id";
    public static final String TRIPS = "trips";
    public static final String TIMINGS = "timings";
    public static final String CHANNEL = "channel";
    public static final String SOURCE = "source";
    public static final String SOURCE_QUICKBOOK = "Quickbook";
    public static final String SOURCE_ROUTES = "Routes";
    public static final String SOURCE_TRIPS = "Trips";
    public static final String SOURCE_MENU = "Menu";
    public static final String SOURCE_INSUFFICIENT_FUNDS = "Insufficient funds";
    public static final String SOURCE_STOPS_SELECTION = "Stops selection";

    public static final String ROUTE_NAME = "route_name";
    public static final String TYPE = "type";
    public static final String PRICE = "price";
    public static final String INDEX = "index";
    public static final String COMMENTS = "comments";
    public static final String STATUS = "status";
    public static final String VEHICLE = "vehicle";
    public static final String REASON = "reason";
    public static final String DROP_STOP_SELECTED = "drop_selected";
    public static final String PU_STOP_SELECTED = "pu_stop_selected";
    public static final String TO = "to";
    public static final String FROM = "from";
    public static final String TO_LAT = "to_latitude";
    public static final String TO_LONG = "to_longitude";
    public static final String FROM_LAT = "from_latitude";
    public static final String FROM_LONG = "from_longitude";

    public static final String FROM_ADDRESS = "from_address";
    public static final String TO_ADDRESS = "to_address";
    public static final String DROP_INDEX = "drop_index";
    public static final String PU_INDEX = "pu_index";


    public static final String START_TIME = "start_time";
    public static final String DROP_DISTANCE = "drop_distance";
    public static final String PU_DISTANCE = "pu_distance";
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";
    public static final String ERROR_MSG = "error_message";
    public static final String STATUS_CODE = "status_code";

    public static final String RECHARGE_STATE = "state";
    public static final String RECHARGE_STATE_SUCCESS = "Success";
    public static final String RECHARGE_STATE_FAILURE = "Failure";
    public static final String RECHARGE_STATE_INITIATE = "Initiate";
    public static final String RECHARGE_AMOUNT = "recharge_amount";
    public static final String WALLET_PACKAGE_NAME = "wallet_package_name";
    public static final String RECHARGE_CREDIT_BALANACE = "credit_balance";

    public static final String RETURN_TIME = "return_time";
    public static final String LEAVE_WORK_BY = "leave_work_by";
    public static final String REACH_WORK_BY = "reach_work_by";
    public static final String HOME_LATITUDE = "home_latitude";
    public static final String HOME_LONGITUDE = "home_longitude";
    public static final String WORK_LATITUDE = "work_latitude";
    public static final String WORK_LONGITUDE = "work_longitude";
    public static final String HOME_ADDRESS = "home_address";
    public static final String WORK_ADDRESS = "work_address";

    public static final String INVITE_CODE = "invite_code";
    public static final String OTP_VERIFIED = "OTP verified";
    public static final String STARS = "stars";
    public static final String CREDITS = "credits";
    public static final String BONUS = "bonus";
    public static final String VALIDTY = "validity";
    public static final String PASSES = "passes";

    public static final String WALLET_PACKAGES = "wallet_packages";
    public static final String PASS_NAME = "pass_name";
    public static final String HOME_DETAILS = "home_detail";
    public static final String WORK_DETAILS = "work_detail";
    /**
     * Event names rather than keys: the two boarding helpers below pass these as the action.
     */
    public static final String CUSTOMER_NOT_BOARDED = "Customer Not Boarded";
    public static final String CUSTOMER_BOARDED = "Customer Boarded";
    public static final String AMOUNT = "amount";
    public static final String AUTO_FILL_AMOUNT = "auto_fill_amount";
    public static final String BANNER_TITLE = "banner_title";

    public static final String SOURCE_FACEBOOK = "facebook";
    public static final String SOURCE_GOOGLE = "google";
    /**
     * Same text as the CUSTOMER_EMAIL key.
     */
    public static final String SOURCE_EMAIL = "email";
    public static final String SOURCE_PHONE = "phone";
    public static final String SOURCE_GCM = "gcm";
    public static final String SOURCE_URL = "url";
    public static final String SOURCE_DIRECT = "direct";

    public static final String PASS_PURCHASE = "pass purchase";
    public static final String PASS_PURCHASE_INITIATE = "Pass Purchase Initiate";
    public static final String PASS_PURCHASE_SUCCESS = "Pass Purchase Success";

    public static final String ORDER_STATUS = "order_status";
    public static final String SEAT_STATUS = "seat_status";

    /**
     * Sends the order id as a string under ORDER_ID, not as a number; for example 42 becomes "42".
     */
    public static void logNotBoardedWebengageevent(long orderId) {
        Map<String, Object> eventData = new HashMap<>();
        eventData.put(ORDER_ID, String.valueOf(orderId));
        logEvent(CUSTOMER_NOT_BOARDED, eventData);
    }

    /**
     * Same map shape as the not-boarded event, so the two differ only in their action name.
     */
    public static void logBoardedWebengageevent(long orderId) {
        Map<String, Object> eventData = new HashMap<>();
        eventData.put(ORDER_ID, String.valueOf(orderId));
        logEvent(CUSTOMER_BOARDED, eventData);

    }

    /**
     * Every map-based helper ends here, and the map goes straight to the SDK; this class puts only
     * String and autoboxed Integer values into it.
     */
    public static void logEvent(String action, Map<String,Object> eventData) {
        WebEngage.get().analytics().track(action, eventData);
    }

    /**
     * For events without attributes; track is called with no map at all, not with an empty one.
     */
    public static void logEvent(String action) {
        WebEngage.get().analytics().track(action);
    }

    /**
     * Parses dateText with the caller's pattern in the device's default locale and time zone, then
     * formats that instant as UTC text and parses it back. The round trip keeps the instant but
     * drops milliseconds, because the UTC pattern has no fraction field; for example 10:15:30.750
     * comes back as 10:15:30.000. A null or unparseable dateText is caught and yields null. A null
     * or invalid pattern throws from the constructor, which sits outside the try.
     */
    public static Date getDate(String dateText, String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        try {
            Date date = simpleDateFormat.parse(dateText);
            SimpleDateFormat outputFormat = getUTCDateTimeFormat();
            String updatedDate = outputFormat.format(date);
            return outputFormat.parse(updatedDate);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a new formatter on every call, so each caller gets its own instance of the
     * non-thread-safe SimpleDateFormat. The 'Z' is a quoted literal, not a zone field, so the text
     * is correct only because the zone is fixed to UTC. Locale.ENGLISH keeps the digits ASCII
     * whatever the device locale.
     */
    public static SimpleDateFormat getUTCDateTimeFormat() {
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return outputFormat;
    }

    /**
     * Sets email, birth date, first name, phone, gender, an optional invite code and four channel
     * opt-ins on the WebEngage user, then calls user.login with the stored id as the last step.
     * getProfile() and getGender() must return non-null values, because both are dereferenced.
     */
    public static void login(LoginPreferences loginPreferences){
        User user = WebEngage.get().user();

        user.setEmail(loginPreferences.getEmail());
        Profile profileData = loginPreferences.getProfile();
        user.setBirthDate(profileData.getDateOfBirth());
        user.setFirstName(profileData.getName());
        user.setPhoneNumber(profileData.getPhone());
        // Only "male", in any letter case, maps to MALE; every other value, including an empty
        // string, maps to FEMALE.
        if (profileData.getGender().equalsIgnoreCase("male")) {
            user.setGender(Gender.MALE);

        } else {
            user.setGender(Gender.FEMALE);
        }

        // The emptiness check reads the profile's referrer code, but the value stored comes from
        // loginPreferences.getReferralCode(), and that second value is not checked itself.
        if (!TextUtils.isEmpty(profileData.getReferrerCode())) {
            String referrerCode = loginPreferences.getReferralCode();
            user.setAttribute(INVITE_CODE, referrerCode);
        }

        // Sets opt-in to true for push, SMS, email and in-app on every login, whatever was set
        // before.
        user.setOptIn(Channel.PUSH, true);
        user.setOptIn(Channel.SMS, true);
        user.setOptIn(Channel.EMAIL, true);
        user.setOptIn(Channel.IN_APP, true);

        user.login(loginPreferences.getId());
    }

    /**
     * Counterpart of login; clears the identity that user.login set.
     */
    public static void logout() {
        WebEngage.get().user().logout();
    }

    /**
     * A statusCode of -1 means none. For example, (404, "Not found") sends {status_code=404,
     * error_message="Not found"}, while (-1, "Timeout") sends only error_message.
     */
    public static void logErrorWebenaggeevent( int statusCode, String message) {
        Map<String, Object> eventData = new HashMap<>();
        if (statusCode != -1) {
            eventData.put(STATUS_CODE, statusCode);
        }
        eventData.put(ERROR_MSG, message);
        logEvent(ERROR_MESSAGE, eventData);
    }

    public static void trackScreen(String screen) {
        WebEngage.get().analytics().screenNavigated(screen);
    }

    /**
     * totalAmount goes under recharge_amount, and the package name is added only when non-null, so
     * an empty string is still sent.
     */
    public static void logRechargeInitiateWebEngageEvent(int totalAmount, String walletPackageName) {
        Map<String, Object> eventData = new HashMap<>();
        eventData.put(RECHARGE_AMOUNT, totalAmount);
        if(null!=walletPackageName)
            eventData.put(WALLET_PACKAGE_NAME, walletPackageName);
        logEvent(RECHARGE_INITIATE, eventData);
    }

    /**
     * Sends a single source attribute with the value passed through unchecked; HashMap accepts
     * null, so a null source still becomes an entry.
     */
    public static void logAppOpen(String source) {

        Map<String, Object> eventData = new HashMap<>();
        eventData.put(SOURCE, source);
        logEvent(APP_OPEN, eventData);
    }

    /**
     * Unlike the initiate event, the amount goes under the generic amount key, not
     * recharge_amount, and no package name is sent.
     */
    public static void logRechargeFailed(int totalAmount) {
        HashMap<String, Object> paramAdd = new HashMap<String, Object>();

        paramAdd.put(AMOUNT, totalAmount);
        logEvent(RECHARGE_FAILED, paramAdd);
    }

}
