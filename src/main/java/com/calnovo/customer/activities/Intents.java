/*
 * Builds Android intents and starts the customer app's screens, background services and scheduled
 * jobs through static helpers, and defines the extra keys and request codes that senders and
 * receiving screens must agree on. Each helper creates an intent for one target, puts typed extras
 * (Parcelable, Serializable, primitives or a nested Bundle), optionally adds task flags, and
 * starts it at once. Some helpers choose the target from stored state: the start screen and route
 * search read the preferred city's starting-screen setting, the new-booking path checks stored
 * orders, and the corporate pass entry walks the stored progress flags in order. Periodic and
 * notification work uses JobScheduler on API 26 and above and AlarmManager or plain services below
 * that. The class keeps no mutable state; every field is a static final constant.
 */
package com.calnovo.customer.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.signuprevamp.CustomerVerificationActivity;
import com.calnovo.customer.activities.signuprevamp.GreetingActivity;
import com.calnovo.customer.activities.signuprevamp.MapLocationSelectActivity;
import com.calnovo.customer.activities.signuprevamp.ProfileVerificationActivity;
import com.calnovo.customer.activities.signuprevamp.SplashWithoutLoginActivity;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.components.corporate_pass.PassConfirmationActivity;
import com.calnovo.customer.components.corporate_pass.PassViewerActivity;
import com.calnovo.customer.components.corporate_pass.PassWalkthroughActivity;
import com.calnovo.customer.components.corporate_pass.SelectCompanyActivity;
import com.calnovo.customer.components.corporate_pass.VerifyMailActivity;
import com.calnovo.customer.components.corporate_pass.select_stops.MainActivity;
import com.calnovo.customer.components.preferences.DebugPreferenceActivity;
import com.calnovo.customer.constants.CityConfig;
import com.calnovo.customer.models.Autobus;
import com.calnovo.customer.models.CitySpecificSetting;
import com.calnovo.customer.models.Company;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.models.DiscountedFareBreakup;
import com.calnovo.customer.models.FareBreakup;
import com.calnovo.customer.models.PassDetails;
import com.calnovo.customer.models.ValuePack;
import com.calnovo.customer.models.contract.ContractDetails;
import com.calnovo.customer.models.corporate_pass.PassRequestData;
import com.calnovo.customer.payments.PaymentActivityNew;
import com.calnovo.customer.push.PushNotificationService;
import com.calnovo.customer.push.PushService;
import com.calnovo.customer.services.InAppNotificationService;
import com.calnovo.customer.services.InAppNotificationServiceNew;
import com.calnovo.customer.services.NotificationService;
import com.calnovo.customer.services.TrackingLogService;
import com.calnovo.customer.services.TrackingLogServiceNew;
import com.calnovo.customer.storage.CorporatePreferences;
import com.calnovo.customer.widgets.MenuUtility;
import com.calnovo.entity.Order;
import com.calnovo.entity.Profile;
import com.calnovo.entity.RouteNew;
import com.calnovo.entity.Stop;
import com.calnovo.models.Place;

import java.util.ArrayList;

/**
 * Non-instantiable holder of static helpers and constants. Keys defined here are plain strings, so
 * a receiving activity must read each extra with the same key and the matching typed getter (for
 * example getParcelableExtra for values put as Parcelable).
 */
public final class Intents {

    /**
     * Holds a LatLng put whole as a Parcelable. It is paired with ORIGIN_DISPLAY_TEXT_EXTRA, and
     * the destination keys follow the same pattern, in the itinerary and trip-screen helpers.
     */
    public static final String ORIGIN_LAT_LNG_EXTRA = "origin_lat_lng";

    public static final String ORIGIN_DISPLAY_TEXT_EXTRA = "origin_display_text";

    public static final String DESTINATION_LAT_LNG_EXTRA = "destination_lat_lng";

    public static final String DESTINATION_DISPLAY_TEXT_EXTRA = "destination_display_text";

    public static final String DESTINATION_LOCATION_EXTRA = "destination_location";

    public static final String LAT_LNG_EXTRA = "lat_lng";

    public static final String PAYMENT_OPTION = "payment_option";

    public static final String ADDRESS_EXTRA = "address";

    /**
     * Has the same string value as ORDER_ID below, so the two constants name the same extra and
     * either one reads a value put with the other.
     */
    public static final String ORDER_ID_EXTRA = "order_id";

    public static final String TOMORROW_EXTRA = "tomorrow";

    public static final String PICKUP_EXTRA = "pickup";

    public static final String DESTINATION_EXTRA = "destination";

    /**
     * Set only by the eight-argument openBusBookingActivity; the shorter overload that delegates
     * to it passes false.
     */
    public static final String VIEW_SCHEDULE_EXTRA = "view_schedule";

    public static final String CORPORATE_TIME = "corporate_time";
    public static final String CORPORATE_TIME_LIST = "corporate_time_list";

    public static final String SHUFFLE_FEE_EXTRA = "shuffle_fee";

    public static final String DIFFERENCE_AMOUNT_EXTRA = "difference_amount";

    public static final String PICKUP_ID_EXTRA = "pickup_id";

    /**
     * Carries an Order for the feedback, missed-feedback, tracking and ride-share screens.
     */
    public static final String ORDER = "order";
    /**
     * Holds the currently chosen Stop for the stop search screen, put as a Parcelable and possibly
     * null.
     */
    public static final String CHOICE = "choice";

    public static final String IS_PICKUP_EXTRA = "is_pickup";

    public static final String DESTINATION_ID_EXTRA = "destination_id";

    public static final String ROUTE_ID_EXTRA = "route_id";

    public static final String ROUTE_EXTRA = "route";

    public static final String FRIEND_NAME_EXTRA = "friend_name";

    /**
     * Holds the list of stops, put with putParcelableArrayListExtra, so the receiver must read it
     * as a Parcelable ArrayList.
     */
    public static final String STOPS_EXTRA = "stops";

    public static final String ROUTES_EXTRA = "routes";

    public static final String IS_FROM_MENU = "is_from_menu";

    public static final String SHOW_VALUE_PACKS = "show_value_packs";
    public static final String WALLET_SUBSCRIPTION = "wallet_subscription";
    public static final String WALLET_SUBSCRIPTION_LIST = "wallet_subscription_list";
    public static final String VALUE_PACK = "value_pack";
    /**
     * Its value is "ez_pass" without the trailing s. Readers must use this constant rather than
     * typing the key by hand.
     */
    public static final String EZ_PASSES = "ez_pass";

    public static final String COMPANY = "company";

    public static final String EMAIL = "email";
    public static final String NEW_COMPANY = "new_company";
    public static final String EDIT_DETAILS = "edit_details";
    public static final String PASS_DETAILS = "pass_details";
    public static final String PASS_REQUEST = "pass_request";
    public static final String PASS_TERMS = "pass_terms";
    public static final String PASS_PICKUP = "pass_pickup";
    public static final String PASS_DROP = "pass_drop";

    public static final String HOUR_OF_DAY = "hour_of_day";

    public static final String MINUTE = "minute";

    public static final String POPUP_TRACKING = "popup_tracking";

    public static final String GCM_POPUP = "gcm_popUp";

    public static final String SET_ALARM = "SET_ALARM";

    public static final String UNSET_ALARM = "UNSET_ALARM";

    public static final int RATE_US_ON_PLAYSTORE_POPUP = 707;

    public static final String DISPLAY_DEST_EXTRA = "display_dest";

    public static final String DISCOUNTED_FARE_BREAKUP_EXTRA = "discounted_fare_breakup";
    public static final String DISCOUNTED_FARE_BREAKUP_EXTRA_CHECKED = "discounted_fare_breakup_checked";
    public static final String DISCOUNTED_FARE_BREAKUP_AUTO_CHECKED = "discounted_fare_breakup_auto_checked";
    public static final String FARE_BREAKUP_EXTRA = "fare_breakup";

    public static final String ORDER_LOADING_TXT = "order_loading_text";
    public static final String TOTAL_PRICE = "total_price";
    public static final String OUTDATED_LOCATION = "outdated_location";
    public static final int ERROR_SHOWN = 720;

    public static final String DISMISSED = "dismissed";

    /**
     * Camel-case value, unlike most keys here, which are snake case.
     */
    public static final String REQUEST_CODE = "requestCode";

    public static final String SUBSCRIBE = "subscribe";

    public static final String LAST_SCREEN = "last_screen";

    public static final String IS_APP_LAUNCH = "is_app_launch";

    public static final String DISPLAY_TEXT_EXTRA = "display_text";

    public static final String BG_COLOR = "bg_color";

    public static final String ORDER_ID = "order_id";

    public static final String PLACE_EXTRA = "place";

    public static final String REGISTER_EXTRA = "register";

    public static final String IS_FROM_NOTIFICATION = "is_from_notification";

    public static final String IS_FROM_BOOKING = "is_from_booking";

    public static final String SELECT_STOPS_DATA = "select_stops_data";

    public static final String CHANGE_COMPANY = "change_company";
    public static final String CHANGE_JOB = "change_job";

    public static final String COMPANY_DETAILS = "company_details";

    public static final String IS_FOR_BOOKING_CONFIRMATION = "is_for_booking_confirmation";

    /**
     * Key of a nested Bundle rather than a single value; see openConfirmTripActivity for its
     * contents.
     */
    public static final String BOOKING_DETAILS = "booking_details";

    public static final String BUS_DETAILS = "bus_details";

    public static final String TRIP_ID = "trip_id";
    public static final String MESSAGE = "message";

    public static final String USER_PROFILE = "user_profile";

    public static final String EXTRA_CONTRACT_DETAILS = "contract_details";

    /**
     * Its value "bundle_key" differs from the literal "bundle" key used by the route overload of
     * openItinerariesStopSelectionActivity, so the two cannot be read in place of each other.
     */
    public static final String BUNDLE_KEY = "bundle_key";

    /**
     * Despite the name, the confirm-trip helpers put a ValuePack under this key.
     */
    public static final String MEMBERSHIP_STATUS = "membership_status";

    public static final String PLACE_TITLE = "place_title";

    public static final String PASS_STATUS = "pass_status";

    public static final String PASS_INFO = "pass_info";
    public static final String PASS_PRICE = "pass_price";
    public static final String PASS_PLAN_NAME = "pass_plan_name";

    public static final String EMERGENCY_CONTACT_NUMBER = "emergency_contact_number";
    public static final String EMERGENCY_CONTACT_NAME = "emergency_contact_name";

    /**
     * The constant name is spelled as shown, but the stored key is "is_vote_to_unlock". It is
     * written only inside the nested "bundle" extra by the route overload of
     * openItinerariesStopSelectionActivity.
     */
    public static final String IS_VOTE_TO_UNOCK = "is_vote_to_unlock";

    /**
     * Log tag shared by every Log call in these helpers.
     */
    private static final String TAG = Intents.class.getSimpleName();

    public static final String IS_DEMAND_GENERATION_MODE = "is_demand_generation_mode";

    public static final String NEW_BOOKING = "new_booking";

    public static final String PHONE_NUMBER_VERIFIED = "phone_number_verified";

    /**
     * Private constructor so the class is only used through its static members.
     */
    private Intents() {
    }

    public static final String SUBSCRIPTION_TYPE = "subscription_type";
    public static final String INTER_STATE_SKIP = "inter_state_skip";
    public static final String DISPLAY_REDIRECT_POPUP = "display_redirect_popup";
    public static final String IS_CORPORATE_PASS = "is_corporate_pass";
    public static final String ITEM_PRICE = "item_price";

    public static final String SHOW_REQUEST_ROUTE = "show_request_route";
    public static final String SHOW_UNLOCK_ROUTE = "show_unlock_route";
    public static final String SHOW_EZ_PASSES = "show_ez_passes";

    public static final String IMAGE_URL_EXTRA = "image_url";
    /**
     * Request code used by openMapSelectionScreen. Because that helper starts the screen from a
     * Fragment, the result comes back in that fragment's onActivityResult with this code.
     */
    public static final int MAP_LOCATION_ACTIVITY_REQUEST_CODE = 1;

    /**
     * Search request codes are kept apart from MAP_LOCATION_ACTIVITY_REQUEST_CODE (1) so a single
     * onActivityResult can tell the results apart.
     */
    public static final int REQUEST_SEARCH_ROUTE = 10;
    public static final int REQUEST_SEARCH_SRC = 11;
    public static final int REQUEST_SEARCH_DIST = 12;


    /**
     * Starts the push service with no extras. sendPushNotification targets the same service class,
     * but with a trip id and a message.
     */
    public static void startPushNotificationService(@NonNull Context context) {
        context.startService(new Intent(context, PushNotificationService.class));
    }

    /**
     * stopService stops the service no matter how many startService calls came before, because
     * started services do not keep a count.
     */
    public static void stopPushNotificationService(@NonNull Context context) {
        context.stopService(new Intent(context, PushNotificationService.class));
    }

    /**
     * The service receives both values in onStartCommand. putExtra stores the message through its
     * Parcelable or Serializable overload, so PushService.Message must be one of these types for
     * this call to compile.
     */
    public static void sendPushNotification(@NonNull Context context, @NonNull String tripId, @NonNull PushService.Message message) {
        Intent intent = new Intent(context, PushNotificationService.class) ;
        intent.putExtra(TRIP_ID, tripId) ;
        intent.putExtra(MESSAGE, message) ;
        context.startService(intent) ;
    }

    /**
     * A null order is allowed, and openStartScreen passes null when the starting screen is
     * feedback. The key is still added, so the receiver sees a null ORDER extra rather than a
     * missing one.
     */
    public static void openFeedbackActivity(@NonNull Context context, @Nullable Order order) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.putExtra(ORDER, order);
        context.startActivity(intent);
    }

    /**
     * The background colour is resolved to an ARGB int here, not passed as a resource id, so the
     * receiver can apply it directly without looking it up again.
     */
    public static void openMissedFeedbackActivity(@NonNull Context context, @Nullable Order order) {
        Intent intent = new Intent(context, MissedReasonsActivity.class);
        intent.putExtra(ORDER, order);
        int color = ContextCompat.getColor(context, R.color.black);
        intent.putExtra(BG_COLOR, color);
        context.startActivity(intent);
    }

    /**
     * Stop is also stored with putSerializable in openBusTimeRequestActivity, so the cast to
     * Parcelable is what picks the Parcelable overload. The receiver must read CHOICE with
     * getParcelableExtra. The picked stop returns to the calling activity's onActivityResult under
     * requestCode.
     */
    public static void openSearchStopsActivity(@NonNull Activity context,
                                               @NonNull ArrayList<Stop> list,
                                               @Nullable Stop stop,
                                               boolean is_pickup,
                                               int requestCode) {
        Intent intent = new Intent(context, SearchStopsActivity.class);
        intent.putParcelableArrayListExtra(Intents.STOPS_EXTRA, list);
        intent.putExtra(Intents.IS_PICKUP_EXTRA, is_pickup);
        intent.putExtra(Intents.CHOICE, (Parcelable) stop);
        context.startActivityForResult(intent, requestCode);
    }


    /**
     * Same as the list overload, but without STOPS_EXTRA, so the search screen finds no stop list
     * in its extras and must get stops another way.
     */
    public static void openSearchStopsActivity(@NonNull Activity context,
                                               @Nullable Stop stop,
                                               boolean is_pickup,
                                               int requestCode) {
        Intent intent = new Intent(context, SearchStopsActivity.class);
        intent.putExtra(Intents.IS_PICKUP_EXTRA, is_pickup);
        intent.putExtra(Intents.CHOICE, (Parcelable) stop);
        context.startActivityForResult(intent, requestCode);
    }

    public static void openUpdateActivity(@NonNull Context context) {
        Intent intent = new Intent(context, UpdateActivity.class);
        // NEW_TASK with CLEAR_TASK finishes every activity in the task first, so the update screen
        // becomes the only screen and back leaves the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void openBookingHistoryActivity(@NonNull Context context) {
        Intent intent = new Intent(context, TripHistoryActivity.class);
        // The value is a char, not an int or string, so the receiver has to use
        // getCharExtra("key", ...) for it to match.
        intent.putExtra("key", '2');
        context.startActivity(intent);
    }

    public static void openNotificationsActivity(@NonNull Context context) {
        context.startActivity(new Intent(context, NotificationsActivityNew.class));

    }

    public static void openPickupDestinationSelectActivity(@NonNull Context context, boolean isAppLaunch, PreferencesStorage storage) {
        Intent intent = new Intent(context, PickupDestinationSelectActivity.class);
        intent.putExtra(Intents.IS_APP_LAUNCH, isAppLaunch);
        // The task is cleared only when there are no stored orders. With orders, the selection
        // screen is pushed on top and the existing back stack stays.
        if (!storage.hasOrders()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        }
        context.startActivity(intent);
    }


    /**
     * Sends LAST_SCREEN. The no-argument overload below and openPaymentActivity both start
     * PaymentActivity with no extras, so the receiver falls back to its default for LAST_SCREEN.
     */
    public static void openPaymentActivitySameActivity(@NonNull Context context, boolean lastScreen) {
        Intent intent = new Intent(context, PaymentActivity.class);
        intent.putExtra(Intents.LAST_SCREEN, lastScreen);
        context.startActivity(intent);
    }

    public static void openPaymentActivitySameActivity(@NonNull Context context) {
        context.startActivity(new Intent(context, PaymentActivity.class));
    }

    public static void openPaymentActivity(@NonNull Context context) {
        context.startActivity(new Intent(context, PaymentActivity.class));
    }

    /**
     * Starts the newer payment screen class, which is separate from PaymentActivity.
     */
    public static void openPaymentActivityNew(@NonNull Context context) {
        context.startActivity(new Intent(context, PaymentActivityNew.class));
    }


    /**
     * Sends only IS_APP_LAUNCH. No pickup or destination extras are added, unlike the stop-based
     * overloads below.
     */
    public static void openBusBookingActivity(@NonNull Context context, boolean isAppLaunch) {
        Intent intent = new Intent(context, BusBookingActivity.class);
        intent.putExtra(Intents.IS_APP_LAUNCH, isAppLaunch);
        context.startActivity(intent);
    }

    public static void openDebugPreferencesActivity(@NonNull Context context) {
        context.startActivity(new Intent(context, DebugPreferenceActivity.class));
    }

    public static void openBusBookingActivity(@NonNull Context context,
                                              @NonNull Stop pickup,
                                              @NonNull Stop destination,
                                              @Nullable String route, boolean clearBackStack) {
        Intent intent = new Intent(context, BusBookingActivity.class);
        intent.putExtra(Intents.PICKUP_EXTRA, (Parcelable) pickup);
        intent.putExtra(Intents.DESTINATION_EXTRA, (Parcelable) destination);
        // A null route leaves out ROUTE_EXTRA rather than storing a null, so the receiver's
        // getStringExtra returns null either way.
        if (route != null) {
            intent.putExtra(Intents.ROUTE_EXTRA, route);
        }
        // setFlags replaces the intent's flags instead of adding to them. On this freshly built
        // intent the result is the same as addFlags.
        if (clearBackStack)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void openBusBookingActivity(@NonNull Context context,
                                              @NonNull Stop pickup,
                                              @NonNull Stop destination,
                                              @NonNull long orderId, boolean clearBackStack) {
        Intent intent = new Intent(context, BusBookingActivity.class);
        intent.putExtra(Intents.PICKUP_EXTRA, (Parcelable) pickup);
        intent.putExtra(Intents.DESTINATION_EXTRA, (Parcelable) destination);
        // The order id is stored as a long, so the receiver must use getLongExtra. Unlike the
        // route overload, this one has no route extra.
        intent.putExtra(Intents.ORDER_ID_EXTRA, orderId);
        if (clearBackStack)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }


    public static void openBusBookingActivity(@NonNull Context context,
                                              @NonNull Stop pickup,
                                              @NonNull Stop destination,
                                              @Nullable String route,
                                              boolean clearBackStack,
                                              boolean tomorrow, String source) {
        // Delegates with view_schedule set to false.
        openBusBookingActivity(context, pickup, destination, route, clearBackStack, tomorrow, false, source);
    }

    public static void openBusBookingActivity(@NonNull Context context,
                                              @NonNull Stop pickup,
                                              @NonNull Stop destination,
                                              @Nullable String route,
                                              boolean clearBackStack,
                                              boolean tomorrow, boolean view_schedule, String source) {
        Intent intent = new Intent(context, BusBookingActivity.class);
        intent.putExtra(Intents.PICKUP_EXTRA, (Parcelable) pickup);
        intent.putExtra(Intents.DESTINATION_EXTRA, (Parcelable) destination);
        intent.putExtra(Intents.TOMORROW_EXTRA, tomorrow);
        intent.putExtra(Intents.VIEW_SCHEDULE_EXTRA, view_schedule);
        // The "source" key is a literal here and in openConfirmTripActivity, not one of the
        // constants above.
        intent.putExtra("source", source);
        if (route != null) {
            intent.putExtra(Intents.ROUTE_EXTRA, route);
        }
        if (clearBackStack) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(intent);
    }

    public static void openViewerActivity(@NonNull Context context, @NonNull String url) {
        // Only SecurityException is caught and logged. If no installed app handles the URI,
        // ActivityNotFoundException still reaches the caller.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (SecurityException e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Always sends the profile, as a Serializable that may be null, together with
     * INTER_STATE_SKIP, and clears the task. openProfileVerificationActivity further down omits
     * the skip flag and leaves out the profile when it is null.
     */
    public static void openProfileVerificationActiviy(Context context, Profile profile, boolean inter_state_skip) {
        Intent intent = new Intent(context, ProfileVerificationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(Intents.USER_PROFILE, profile);
        bundle.putBoolean(Intents.INTER_STATE_SKIP, inter_state_skip);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void openAboutUsActivity(@NonNull Context context) {
        context.startActivity(new Intent(context, AboutUsActivity.class));
    }

    public static void openInviteFriendActivity(@NonNull Context context, boolean is_from_menu) {
        Intent intent = new Intent(context, ShareAndEarnActivity.class);
        intent.putExtra(Intents.IS_FROM_MENU, is_from_menu);
        context.startActivity(intent);
    }

    public static void openShowImageActivity(@NonNull Context context, @NonNull String image) {
        Intent intent = new Intent(context, ShowImageActivity.class);
        intent.putExtra(IMAGE_URL_EXTRA, image);
        context.startActivity(intent);
    }

    /**
     * The first argument goes to SHOW_REQUEST_ROUTE and the second to SHOW_UNLOCK_ROUTE.
     * openStartScreen passes true for the first one only when the starting screen is the
     * route-request item.
     */
    public static void openRoutesActivity(@NonNull Context context, boolean roshow_request_route, boolean show_unlock_route) {
        Intent intent = new Intent(context, RoutesActivity.class);
        intent.putExtra(Intents.SHOW_REQUEST_ROUTE, roshow_request_route);
        intent.putExtra(Intents.SHOW_UNLOCK_ROUTE, show_unlock_route);
        context.startActivity(intent);
    }

    /**
     * The double total is cast to int, which drops the fraction: 149.99 becomes 149.
     * overridePendingTransition is called right after startActivity so the slide animation applies
     * to this transition.
     */
    public static void openPassFareBreakupPopup(Activity activity, FareBreakup fareBreakup, double totalPrice) {
        Intent intent = new Intent(activity, PassFareBreakupPopup.class);
        intent.putExtra(Intents.FARE_BREAKUP_EXTRA, (Parcelable) fareBreakup);
        intent.putExtra(Intents.TOTAL_PRICE, (int) totalPrice);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    /**
     * Same payload as openPassFareBreakupPopup, but sent to the general fare breakup popup class.
     */
    public static void openFareBreakupPopup(Activity activity, FareBreakup fareBreakup, double totalPrice) {
        Intent intent = new Intent(activity, FareBreakupPopUp.class);
        intent.putExtra(Intents.FARE_BREAKUP_EXTRA, (Parcelable) fareBreakup);
        intent.putExtra(Intents.TOTAL_PRICE, (int) totalPrice);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }


    /**
     * Sends only the discounted breakup, without TOTAL_PRICE or FARE_BREAKUP_EXTRA. The popup can
     * tell which variant it got by checking which key is present.
     */
    public static void openFareBreakupPopupDiscounted(Activity activity, DiscountedFareBreakup discountedFareBreakup) {
        Intent intent = new Intent(activity, FareBreakupPopUp.class);
        intent.putExtra(DISCOUNTED_FARE_BREAKUP_EXTRA, (Parcelable) discountedFareBreakup);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    /**
     * The flags are Boolean objects, so Java picks the Serializable overload of putExtra and no
     * unboxing happens. A null flag is stored as null instead of throwing, and getBooleanExtra
     * then returns its default.
     */
    public static void openFareBreakupPopupDiscountedWithFlag(Activity activity, DiscountedFareBreakup discountedFareBreakup, Boolean isChecked, Boolean isAutoChecked) {
        Intent intent = new Intent(activity, FareBreakupPopUp.class);
        intent.putExtra(DISCOUNTED_FARE_BREAKUP_EXTRA, (Parcelable) discountedFareBreakup);
        intent.putExtra(DISCOUNTED_FARE_BREAKUP_EXTRA_CHECKED, isChecked);
        intent.putExtra(DISCOUNTED_FARE_BREAKUP_AUTO_CHECKED, isAutoChecked);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    public static void openTransactionActivity(@NonNull Context context) {
        context.startActivity(new Intent(context, TransactionsActivity.class));
    }

    public static void callCustomerCare(@NonNull Context context, String city, PreferencesStorage storage) {
        // Delegates with forceDefault false, so the city list popup is preferred when the stored
        // country city list has entries.
        callCustomerCare(context, city, storage, false);
    }

    public static void callCustomerCare(@NonNull Context context, String city, PreferencesStorage storage, boolean forceDefault) {
        // One number is dialled when the caller forces it or the stored country city list is null
        // or empty (size at most 0). Otherwise the popup lets the user pick a city's number.
        if (forceDefault || storage.getCountryCities() == null || storage.getCountryCities().size() <= 0) {
            String cityPhone = storage.getAssistancePhone();
            // A stored assistance phone is used first. TextUtils.isEmpty treats null and "" alike,
            // so either one falls back to the city's support number from CityConfig.
            openDialer(context, TextUtils.isEmpty(cityPhone) ? CityConfig.getFor(city).getCustomerSupportNumber() : cityPhone);
        } else {
            openCityNumberPopup(context);
        }
    }

    public static void openCityNumberPopup(Context context) {
        context.startActivity(new Intent(context, PhoneListPopupActivity.class));
    }

    public static void openFaqsActivity(@NonNull Context context) {
        context.startActivity(new Intent(context, FaqsActivity.class));
    }

    public static void openItinerariesStopSelectionActivity(Context context, LatLng originLatLng, String originAddress,
                                                            LatLng destinationLatLng, String destinationAddress) {
        // Delegates with displayPopup false, so the redirect popup is off unless a caller asks for
        // it.
        openItinerariesStopSelectionActivity(context, originLatLng, originAddress, destinationLatLng,
                destinationAddress, false);
    }

    public static void openItinerariesStopSelectionActivity(Context context, LatLng originLatLng,
                                                            String originAddress, LatLng destinationLatLng, String destinationAddress, boolean displayPopup) {
        Intent intent = new Intent(context, ItinerariesStopSelectionActivity.class);
        // LatLng is Parcelable, so each location is put whole, unlike openNewRouteActivity, which
        // splits coordinates into separate doubles.
        intent.putExtra(ORIGIN_LAT_LNG_EXTRA, originLatLng);
        intent.putExtra(ORIGIN_DISPLAY_TEXT_EXTRA, originAddress);
        intent.putExtra(DESTINATION_LAT_LNG_EXTRA, destinationLatLng);
        intent.putExtra(DESTINATION_DISPLAY_TEXT_EXTRA, destinationAddress);
        intent.putExtra(DISPLAY_REDIRECT_POPUP, displayPopup);
        context.startActivity(intent);
    }

    public static void openItinerariesStopSelectionActivity(@NonNull Context context, RouteNew route, boolean is_vote_to_unlock) {
        Intent intent = new Intent(context, ItinerariesStopSelectionActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(ROUTE_EXTRA, route);
        bundle.putBoolean(IS_VOTE_TO_UNOCK, is_vote_to_unlock);
        // Both values go into a nested Bundle under the literal key "bundle". The receiver must
        // call getBundleExtra("bundle") and read ROUTE_EXTRA and IS_VOTE_TO_UNOCK from it, not
        // from the top-level extras.
        intent.putExtra("bundle", bundle);
        context.startActivity(intent);
    }

    public static void callLocalPolice(@NonNull Context context) {
        Uri number = Uri.parse("tel:100");
        // ACTION_DIAL only fills in the dialer and does not place the call, so the CALL_PHONE
        // permission is not needed. There is no resolveActivity check, unlike openDialer.
        Intent dial = new Intent(Intent.ACTION_DIAL, number);
        context.startActivity(dial);
    }

    public static void sendEmailCustomerCare(@NonNull Context context, String subject, String body) {
        // Sends to a fixed support address. The "message/rfc822" MIME type limits the chooser to
        // apps that handle email messages, and the chooser is shown even when a default app
        // exists.
        Intent Email = new Intent(Intent.ACTION_SEND);
        Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"care@support.example"});
        Email.putExtra(Intent.EXTRA_SUBJECT, subject);
        Email.putExtra(Intent.EXTRA_TEXT, body);
        Email.setType("message/rfc822");
        context.startActivity(Intent.createChooser(Email, "Choose an email provider :"));
    }

    /**
     * Each part is optional, and a null value leaves its extra out entirely. With a null address
     * the user fills in the recipient in the chosen mail app.
     */
    public static void sendEmail(@NonNull Context context, @Nullable String email, @Nullable String subject, @Nullable String body) {
        Intent Email = new Intent(Intent.ACTION_SEND);
        if (email != null) {

            Email.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        }
        if (subject != null) {
            Email.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            Email.putExtra(Intent.EXTRA_TEXT, body);
        }
        Email.setType("message/rfc822");
        context.startActivity(Intent.createChooser(Email, "Choose an email provider :"));
    }

    public static void openOrderHistoryActivity(@NonNull Context context, boolean isUpcoming) {
        Intent intent = new Intent(context, TripHistoryActivity.class);
        // Uses the same char "key" as openBookingHistoryActivity, and adds "is_upcoming" so the
        // history screen can start on upcoming or past trips.
        intent.putExtra("key", '2');
        intent.putExtra("is_upcoming", isUpcoming);
        context.startActivity(intent);
    }

    public static void openSubscriptionActivity(@NonNull Context context) {
        context.startActivity(new Intent(context, ActiveSubscriptionActivity.class));
    }

    /**
     * The Integer arguments are boxed, so putExtra stores them through its Serializable overload
     * and null is allowed. This overload carries VALUE_PACK, while the PassDetails overload
     * carries EZ_PASSES and IS_CORPORATE_PASS, so the screen can tell which kind of plan it got
     * from the keys present.
     */
    public static void openSubscriptionActivity(@NonNull Context context, ValuePack valuePack, Integer subscriptionType, Integer passStatus) {
        Intent intent = new Intent(context, ActiveSubscriptionActivity.class);
        intent.putExtra(Intents.SUBSCRIPTION_TYPE, subscriptionType);
        intent.putExtra(Intents.VALUE_PACK, valuePack);
        intent.putExtra(Intents.PASS_STATUS, passStatus);
        context.startActivity(intent);
    }

    public static void openSubscriptionActivity(@NonNull Context context, PassDetails ezPassDetails, Integer subscriptionType, Integer passStatus, boolean isCorporatePass) {
        Intent intent = new Intent(context, ActiveSubscriptionActivity.class);
        intent.putExtra(Intents.SUBSCRIPTION_TYPE, subscriptionType);
        intent.putExtra(Intents.EZ_PASSES, ezPassDetails);
        intent.putExtra(Intents.PASS_STATUS, passStatus);
        intent.putExtra(Intents.IS_CORPORATE_PASS, isCorporatePass);
        context.startActivity(intent);
    }

    /**
     * The two flags choose which sections the plans screen shows. openSubscriptionPlan sends the
     * same two keys to the same screen.
     */
    public static void openAllPlansActivity(@NonNull Context context, boolean showValuePacks, boolean showEzPasses) {
        Intent intent = new Intent(context, AllPlansActivity.class);
        intent.putExtra(Intents.SHOW_VALUE_PACKS, showValuePacks);
        intent.putExtra(Intents.SHOW_EZ_PASSES, showEzPasses);
        context.startActivity(intent);
    }

    public static void openEZPassesActivity(@NonNull Context context) {
        context.startActivity(new Intent(context, MonthlyEZPassesActivity.class));
    }

    public static void openProfileActivity(@NonNull Context context) {
        context.startActivity(new Intent(context, ProfileActivity.class));
    }

    public static void openNewRouteActivity(@NonNull Context context, boolean isFromMenu) {
        Intent intent = new Intent(context, NewRouteActivity.class);
        intent.putExtra(Intents.IS_FROM_MENU, isFromMenu);
        context.startActivity(intent);
    }

    /**
     * The coordinates are split into four doubles, so src and dest must not be null, because
     * reading .latitude on null throws. The next overload is identical except that it leaves out
     * "no_route_found".
     */
    public static void openNewRouteActivity(Context context, String srcSuggestion, LatLng src, String destSuggestion, LatLng dest, boolean noRouteFound) {
        Intent intent = new Intent(context, NewRouteActivity.class);
        intent.putExtra("new_src_suggestion", srcSuggestion);
        intent.putExtra("new_dest_suggestion", destSuggestion);
        intent.putExtra("src_lat", src.latitude);
        intent.putExtra("src_lng", src.longitude);
        intent.putExtra("dest_lat", dest.latitude);
        intent.putExtra("dest_lng", dest.longitude);
        intent.putExtra("no_route_found", noRouteFound);
        context.startActivity(intent);
    }

    public static void openNewRouteActivity(Context context, String srcSuggestion, LatLng src, String destSuggestion, LatLng dest) {
        Intent intent = new Intent(context, NewRouteActivity.class);
        intent.putExtra("new_src_suggestion", srcSuggestion);
        intent.putExtra("new_dest_suggestion", destSuggestion);
        intent.putExtra("src_lat", src.latitude);
        intent.putExtra("src_lng", src.longitude);
        intent.putExtra("dest_lat", dest.latitude);
        intent.putExtra("dest_lng", dest.longitude);
        context.startActivity(intent);
    }

    public static void openStartScreen(@NonNull Context context, @NonNull PreferencesStorage prefer, @NonNull AnalyticsProvider analytics) {
        // The preferred city comes from a LoginPreferences created on the spot. Each missing step
        // below (no city, no settings, no starting screen, or an id with no menu item) logs and
        // falls back to the new-booking screen with isAppLaunch true.
        String preferredCity = new LoginPreferences().getPreferredCity();
        if (preferredCity == null) {
            Log.e(TAG, "No preferred city found!");
            openNewBookingScreen(prefer, context, true);
            return;
        }

        CitySpecificSetting settings = prefer.getCitySpecificSettings(preferredCity);
        if (settings == null) {
            Log.i(TAG, "No specific settings found for " + preferredCity + ".");
            openNewBookingScreen(prefer, context, true);
            return;
        }

        Integer startingScreen = settings.getStartingScreen();
        if (startingScreen == null) {
            Log.i(TAG, "No starting screen setting found.");
            openNewBookingScreen(prefer, context, true);
            return;
        }

        MenuUtility.MenuItem menuItem = MenuUtility.getMenuItemForId(startingScreen);
        if (menuItem == null) {
            Log.i(TAG, "Invalid starting screen specified.");
            openNewBookingScreen(prefer, context, true);
            return;
        }

        // Maps the configured menu item to its screen. For example, a starting-screen id that
        // resolves to REQUEST_ROUTE logs the routes event and opens RoutesActivity with
        // SHOW_REQUEST_ROUTE true, while ROUTES opens it with both flags false. Items not listed
        // here use the default branch.
        switch (menuItem) {
            case NEW_REQUEST:
                openNewBookingScreen(prefer, context, true);
                break;
            case BOOKING_HISTORY:
                openOrderHistoryActivity(context, false);
                break;
            case ROUTES:
                analytics.logEventWithCustomerId(Analytics.Event.ROUTES_NEW_USER_DISPLAY);
                openRoutesActivity(context, false, false);
                break;
            case REQUEST_ROUTE:
                analytics.logEventWithCustomerId(Analytics.Event.ROUTES_NEW_USER_DISPLAY);
                openRoutesActivity(context, true, false);
                break;
            case PAYMENTS:
                openPaymentActivity(context);
                break;
            case NOTIFICATIONS:
                openNotificationsActivity(context);
                break;
            case PASSES:
                openSubscriptionActivity(context);
                break;
            case SHARE_AND_EARN:
                openInviteFriendActivity(context, false);
                break;
            case FEEDBACK:
                openFeedbackActivity(context, null);
                break;
            case MORE:
                openProfileActivity(context);
                break;
            default:
                openNewBookingScreen(prefer, context, true);
        }


    }

    /**
     * With stored orders, opens the trip screen and clears the back stack. Without orders, opens
     * pickup and destination selection, which checks hasOrders again. Unless the stored orders
     * change in between, that second check also clears the task.
     */
    public static void openNewBookingScreen(PreferencesStorage prefer, Context context, boolean isAppLaunch) {
        if (prefer.hasOrders()) {
            Intents.openTripScreenActivity(context, true);
        } else {
            Intents.openPickupDestinationSelectActivity(context, isAppLaunch, prefer);
        }
    }


    public static void openDialer(@NonNull Context context, @NonNull String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        // resolveActivity returns null when no installed app handles tel: URIs. In that case the
        // call does nothing instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * There is no handler check, so a URL that no app can open throws ActivityNotFoundException to
     * the caller.
     */
    public static void openWebPage(@NonNull Context context, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(browserIntent);
    }

    public static void openFacebookPage(Context context) {
        Intent intent;
        try {
            // getPackageInfo throws PackageManager.NameNotFoundException when the named app is not
            // installed. The catch then switches to the web page URL, so the native page link is
            // only used when that app is present.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.page"));
        }
        context.startActivity(intent);
    }

    public static void openCorporatePassFaq(@NonNull Context context) {
        // The FAQ address comes from a string resource, so it can be changed per build or locale
        // without code changes.
        String url = context.getString(R.string.corporate_pass_faq_link);
        Intents.openWebPage(context, url);
    }

    public static void openNoInternetActivity(@NonNull Context context, boolean showOk) {
        Intent intent = new Intent(context, NoInternetActivity.class);
        intent.putExtra("show_ok", showOk);
        // The no-internet, timeout and server-down screens all clear the task, so back cannot
        // return to a screen that depended on the failed request. "show_ok" is a literal key
        // shared by the three.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void openConnectionTimeoutActivity(@NonNull Context context, boolean showOk) {
        Intent intent = new Intent(context, ConnectionTimeoutActivity.class);
        intent.putExtra("show_ok", showOk);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void openServerDownActivity(@NonNull Context context, boolean showOk) {
        Intent intent = new Intent(context, ServerDownActivity.class);
        intent.putExtra("show_ok", showOk);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void restartApp(@NonNull Activity activity) {
        // Restarts at the no-login splash screen. NEW_TASK with CLEAR_TASK finishes the current
        // task, so no earlier screen survives.
        Intent intent = new Intent(activity, SplashWithoutLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    public static void openContract(@NonNull Context context, @Nullable ContractDetails contract) {
        Intent intent = new Intent(context, ContractActivity.class);
        // A null contract leaves EXTRA_CONTRACT_DETAILS out, so the contract screen must cope with
        // the key being absent.
        if (contract != null) {
            intent.putExtra(EXTRA_CONTRACT_DETAILS, contract);
        }
        context.startActivity(intent);
    }

    public static void startLocationTrackingService(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // job id 0 is the tracking log job
            if (scheduler != null && scheduler.getPendingJob(0) == null) {
                ComponentName component = new ComponentName(context, TrackingLogServiceNew.class);
                JobInfo.Builder builder = new JobInfo.Builder(0, component);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                // A persisted job is kept across reboots. JobScheduler requires the app to hold
                // RECEIVE_BOOT_COMPLETED for this, and otherwise throws when scheduling.
                builder.setPersisted(true);
                // 1000 * 60 * 60 = 3,600,000 ms, so the job runs about once an hour, matching
                // AlarmManager.INTERVAL_HOUR in the pre-O branch.
                builder.setPeriodic(1000 * 60 * 60);
                builder.setRequiresCharging(false);
                int result = scheduler.schedule(builder.build());
                // schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), so any value of 0 or
                // less counts as failure and is only logged.
                if (result <= 0) {
                    Log.e(TAG, "onCreate: Some error while scheduling the job");
                } else {
                    Log.d(TAG, "Scheduled job");
                }
            }
        } else {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, TrackingLogService.class);
            // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with the same request code
            // and intent before making a new one, so each call replaces the alarm's intent rather
            // than adding a second.
            PendingIntent pendingIntent = PendingIntent.getService(
                    context, 1492, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            // The first run is due at once, measured from elapsed realtime. WAKEUP lets it wake
            // the device, and inexact timing lets the system batch it with other alarms.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                    AlarmManager.INTERVAL_HOUR, pendingIntent);
        }
    }

    public static void startNotificationService(@NonNull Context context) {
        // Delegates with dismissed false.
        startNotificationService(context, false);
    }

    public static void startNotificationService(@NonNull Context context, boolean dismissed) {
        Log.d(TAG, "startNotificationService called with " + context);
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra(Intents.SUBSCRIBE, true);
        intent.putExtra(Intents.DISMISSED, dismissed);
        // From API 26 a background app may not call startService, so startForegroundService is
        // used. The service must then call startForeground within the system's time limit, or the
        // system stops it with an error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * On API 26 and above, stopping goes through NotificationService's own static stop method
     * instead of stopService. Below that the service is stopped directly.
     */
    public static void stopNotificationService(@NonNull Context context, @NonNull Order order) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationService.stop();
        } else {
            context.stopService(new Intent(context, NotificationService.class));
        }
    }

    /**
     * Uses stopService on every API level, unlike stopNotificationService.
     */
    public static void terminateNotificationService(@NonNull Context context) {
        context.stopService(new Intent(context, NotificationService.class));
    }

    public static void startInAppNotificationService(@NonNull Context context, boolean isAppLaunch) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // job id 1 is the in-app notification job
            if (scheduler != null && scheduler.getPendingJob(1) == null) {
                ComponentName component = new ComponentName(context, InAppNotificationServiceNew.class);
                JobInfo.Builder builder = new JobInfo.Builder(1, component);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                builder.setRequiresCharging(false);
                // JobInfo extras must be a PersistableBundle, so the launch flag is copied there.
                // If job 1 is already pending, nothing is scheduled and this call's isAppLaunch
                // value is dropped.
                PersistableBundle bundle = new PersistableBundle();
                bundle.putBoolean("app_launch", isAppLaunch);
                builder.setExtras(bundle);
                int result = scheduler.schedule(builder.build());
                if (result <= 0) {
                    Log.e(TAG, "onCreate: Some error while scheduling the job");
                } else {
                    Log.d(TAG, "Scheduled job");
                }
            }
        } else {
            // Below API 26 the flag goes to the older service as a normal intent extra, under the
            // key that service defines.
            Intent intent = new Intent(context, InAppNotificationService.class);
            intent.putExtra(InAppNotificationService.APP_LAUNCH, isAppLaunch);
            context.startService(intent);
        }
    }

    /**
     * Returns the tracking intent without starting it, so callers can add extras or flags first.
     * openTrackingTripActivity builds on it.
     */
    public static Intent trackingScreenIntent(@NonNull Context context) {
        return new Intent(context, TrackingTripActivity.class);
    }

    public static void openTrackingTripActivity(@NonNull Context context, @NonNull Order order) {
        // The tracking overloads all end in the four-argument version, with isFromBooking false
        // and parent null where they are not given.
        openTrackingTripActivity(context, order, false);
    }

    public static void openTrackingTripActivity(@NonNull Context context, @Nullable Context parent,
                                                @NonNull Order order) {
        openTrackingTripActivity(context, parent, order, false);
    }

    public static void openTrackingTripActivity(@NonNull Context context, @NonNull Order order,
                                                boolean isFromBooking) {
        openTrackingTripActivity(context, null, order, isFromBooking);
    }

    public static void openTrackingTripActivity(@NonNull Context context, @Nullable Context parent,
                                                @NonNull Order order, boolean isFromBooking) {
        Intent intent = trackingScreenIntent(context);
        // The Order is stored under ORDER and IS_FROM_BOOKING at the top level. The
        // booking-confirmation helper uses the same activity but nests its data in a Bundle
        // instead.
        intent.putExtra(Intents.ORDER, order);
        intent.putExtra(Intents.IS_FROM_BOOKING, isFromBooking);

        context.startActivity(intent);
    }

    public static void openConfirmTripActivity(@NonNull Context context,
                                               @Nullable Autobus bus, @NonNull ValuePack membershipStatus,
                                               @Nullable Parcelable pickup, @Nullable Parcelable destination, boolean isTomorrow, String source) {
        // Delegates with orderId, differenceAmount and shuffleFee all set to 0. The receiver
        // therefore cannot tell a 0 it was sent from one that was never supplied.
        openConfirmTripActivity(context, bus, membershipStatus, pickup, destination, isTomorrow, 0, 0, 0, source);
    }

    public static void openConfirmTripActivity(@NonNull Context context, @Nullable Autobus bus, @NonNull ValuePack valuePack, @Nullable Parcelable pickup, @Nullable Parcelable destination, boolean isTomorrow, long orderId, int differenceAmount, int shuffleFee, String source) {
        // Confirmation reuses the tracking activity. IS_FOR_BOOKING_CONFIRMATION true inside the
        // BOOKING_DETAILS bundle marks this mode, and every booking value lives in that bundle,
        // while "source" stays at the top level.
        Intent intent = new Intent(context, TrackingTripActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean(Intents.IS_FOR_BOOKING_CONFIRMATION, true);
        bundle.putBoolean(Intents.TOMORROW_EXTRA, isTomorrow);
        bundle.putParcelable(Intents.BUS_DETAILS, bus);
        bundle.putParcelable(Intents.MEMBERSHIP_STATUS, valuePack);
        bundle.putParcelable(Intents.PICKUP_EXTRA, pickup);
        bundle.putParcelable(Intents.DESTINATION_EXTRA, destination);
        bundle.putLong(ORDER_ID_EXTRA, orderId);
        bundle.putInt(DIFFERENCE_AMOUNT_EXTRA, differenceAmount);
        bundle.putInt(SHUFFLE_FEE_EXTRA, shuffleFee);
        intent.putExtra(Intents.BOOKING_DETAILS, bundle);
        intent.putExtra("source", source);
        context.startActivity(intent);
    }

    public static void openCorporatePassHomeActivity(@NonNull Context context) {
        // The progress flags are checked in order, and the first step not completed opens. For
        // example, with walkthrough and registration done but verification not, the mail
        // verification screen opens. Only when all four are done does the pass viewer open.
        CorporatePreferences preferences = new CorporatePreferences(context);
        if (!preferences.isWalkthroughCompleted()) {
            Intents.openCorporatePassWalkthroughActivity(context);
        }
        else if (!preferences.isRegisterCompleted()) {
            Intents.openCorporatePassSelectCompanyActivity(context);
        } else if (!preferences.isVerificationCompleted()) {
            Intents.openCorporatePassVerifyMailActivity(context);
        } else if (!preferences.isPassCreatedCompleted()) {
            Intents.openCorporatePassSelectStopsActivity(context);
        } else {
            Intents.openCorporatePassViewerActivity(context);
        }

    }

    public static void openCorporatePassWalkthroughActivity(@NonNull Context context) {
        context.startActivity(new Intent(context, PassWalkthroughActivity.class));
    }

    public static void openCorporatePassSelectCompanyActivity(@NonNull Context context) {
        // Delegates with changeCompany false, which then also sets changeJob false.
        openCorporatePassSelectCompanyActivity(context, false);
    }

    public static void openCorporatePassSelectCompanyActivity(@NonNull Context context, boolean changeCompany) {
        openCorporatePassSelectCompanyActivity(context, changeCompany, false);
    }

    public static void openCorporatePassSelectCompanyActivity(@NonNull Context context, boolean changeCompany, boolean changeJob) {
        Intent intent = new Intent(context, SelectCompanyActivity.class);
        intent.putExtra(Intents.CHANGE_COMPANY, changeCompany);
        intent.putExtra(Intents.CHANGE_JOB, changeJob);
        context.startActivity(intent);
    }

    public static void openCorporatePassVerifyMailActivity(@NonNull Context context) {
        context.startActivity(new Intent(context, VerifyMailActivity.class));
    }

    public static void openCorporatePassVerifyMailActivity(@NonNull Context context, @Nullable Company company,
                                                           @Nullable CompanyDetailsResponse companyDetails, boolean changeCompany) {
        // At least one of the two must be given, or an IllegalArgumentException is thrown before
        // anything starts. When both are given, only company is sent.
        if (company == null && companyDetails == null) {
            throw new IllegalArgumentException("company or companyDetails should be non null value");
        }
        Intent intent = new Intent(context, VerifyMailActivity.class);
        if (company != null) {
            intent.putExtra(Intents.COMPANY, company);
        } else {
            intent.putExtra(Intents.COMPANY_DETAILS, companyDetails);
        }
        intent.putExtra(Intents.CHANGE_COMPANY, changeCompany);
        if (changeCompany) {
            // When changing company, CLEAR_TOP brings back an existing verify screen in the task
            // and finishes the screens above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        context.startActivity(intent);
    }

    public static void openCorporatePassSelectStopsActivity(@NonNull Context context) {
        // Starts the corporate stop selection screen without extras, as the home routing does. The
        // overloads below add company, email and mode flags.
        context.startActivity(new Intent(context, MainActivity.class));
    }

    public static void openCorporatePassSelectStopsActivity(@NonNull Context context,
                                                            @NonNull Company company, @NonNull String email) {
        openCorporatePassSelectStopsActivity(context, company, email, false);
    }

    public static void openCorporatePassSelectStopsActivity(@NonNull Context context,
                                                            @NonNull Company company, @NonNull String email, boolean isEditDetails) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(Intents.COMPANY, company);
        intent.putExtra(Intents.EMAIL, email);
        intent.putExtra(Intents.EDIT_DETAILS, isEditDetails);
        context.startActivity(intent);
    }

    public static void openCorporatePassSelectStopsActivity(@NonNull Context context, @NonNull Company company, @NonNull String email, boolean isEditDetails, boolean changeJob) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(Intents.COMPANY, company);
        intent.putExtra(Intents.EMAIL, email);
        intent.putExtra(Intents.EDIT_DETAILS, isEditDetails);
        intent.putExtra(Intents.CHANGE_JOB, changeJob);
        context.startActivity(intent);
    }

    /**
     * Takes newCompany as the second argument, which sets it apart from the four-argument overload
     * that ends with isEditDetails, and sends NEW_COMPANY instead of EDIT_DETAILS.
     */
    public static void openCorporatePassSelectStopsActivity(@NonNull Context context,
                                                            boolean newCompany, @NonNull Company company, @NonNull String email) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(Intents.COMPANY, company);
        intent.putExtra(Intents.EMAIL, email);
        intent.putExtra(Intents.NEW_COMPANY, newCompany);
        context.startActivity(intent);
    }

    public static void openCorporatePassConfirmationActivity(@NonNull Context context, @NonNull PassRequestData passDetails) {
        Intent intent = new Intent(context, PassConfirmationActivity.class);
        intent.putExtra(Intents.PASS_REQUEST, passDetails);
        context.startActivity(intent);
    }

    public static void openCorporatePassViewerActivity(@NonNull Context context) {
        context.startActivity(new Intent(context, PassViewerActivity.class));
    }

    public static void openCorporatePassViewerActivity(@NonNull Context context, @NonNull CompanyDetailsResponse companyDetails) {
        openCorporatePassViewerActivity(context, companyDetails, false);
    }

    /**
     * Clearing uses NEW_TASK with CLEAR_TOP, not CLEAR_TASK, so only the screens above an existing
     * viewer in the task are finished.
     */
    public static void openCorporatePassViewerActivity(@NonNull Context context, @NonNull CompanyDetailsResponse companyDetails, boolean clearBackStack) {
        Intent intent = new Intent(context, PassViewerActivity.class);
        if (clearBackStack) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra(Intents.COMPANY_DETAILS, companyDetails);
        context.startActivity(intent);
    }

    public static void openLoginActivity(@NonNull Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    public static void openBusTimeRequestActivity(Context context, Stop originStop, Stop destinationStop) {
        Intent intent = new Intent(context, BusTimeRequestActivity.class);
        Bundle bundle = new Bundle();
        // Stops go into a nested Bundle with putSerializable, unlike the Parcelable use elsewhere,
        // so the receiver must read them back with getSerializable under the same
        // BusTimeRequestActivity keys.
        bundle.putSerializable(BusTimeRequestActivity.SELECTED_PICKUP_STOP, originStop);
        bundle.putSerializable(BusTimeRequestActivity.SELECTED_DESTINATION_STOP, destinationStop);
        intent.putExtra(BusTimeRequestActivity.SELECTED_STOP_DATA, bundle);
        context.startActivity(intent);
    }

    public static void openPlayStoreToApp(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_NEW_DOCUMENT exists only from API 21, hence the version check. With
        // NO_HISTORY and MULTIPLE_TASK, the store page opens as its own document and does not stay
        // behind in history.
        if (Build.VERSION.SDK_INT >= 21) {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // If no app handles market: URIs, the same details page opens over HTTP in any
            // browser. This second start is not guarded.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    public static void openEmergencyContactsActivity(Context context) {
        Intent intent = new Intent(context, EmergencyContactsActivity.class);
        context.startActivity(intent);
    }

    public static void openRideShareActivity(Context context, Order order) {
        Intent intent = new Intent(context, ShareRideActivity.class);
        intent.putExtra(Intents.ORDER, order);
        context.startActivity(intent);

    }


    /**
     * Sends origin and destination as LatLng plus display text, using the same keys as the
     * itinerary helper. It never clears the back stack, unlike the boolean overload below.
     */
    public static void openTripScreenActivity(Context context,
                                              LatLng originLatLng,
                                              String originText,
                                              LatLng destinationLatLng,
                                              String destinationText) {
        Intent intent = new Intent(context, TripScreenActivity.class);
        intent.putExtra(Intents.ORIGIN_LAT_LNG_EXTRA, originLatLng);
        intent.putExtra(Intents.ORIGIN_DISPLAY_TEXT_EXTRA, originText);
        intent.putExtra(Intents.DESTINATION_LAT_LNG_EXTRA, destinationLatLng);
        intent.putExtra(Intents.DESTINATION_DISPLAY_TEXT_EXTRA, destinationText);
        context.startActivity(intent);
    }

    public static void openTripScreenActivity(Context context, boolean clearBackStack) {
        Intent intent = new Intent(context, TripScreenActivity.class);
        if (clearBackStack) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        context.startActivity(intent);
    }


    /**
     * Same confirmation data as openConfirmTripActivity, but put as top-level extras on a
     * different activity class, with no order id or fee values.
     */
    public static void openTripConfirmActivity(Context context,
                                               Autobus tripDetails,
                                               boolean tomorrow,
                                               ValuePack valuePack,
                                               Parcelable src,
                                               Parcelable dest) {
        Intent intent = new Intent(context, TripConfirmActivity.class);
        intent.putExtra(Intents.TOMORROW_EXTRA, tomorrow);
        intent.putExtra(Intents.BUS_DETAILS, tripDetails);
        intent.putExtra(Intents.MEMBERSHIP_STATUS, valuePack);
        intent.putExtra(Intents.PICKUP_EXTRA, src);
        intent.putExtra(Intents.DESTINATION_EXTRA, dest);
        context.startActivity(intent);
    }

    public static void openSearchRoute(PreferencesStorage store, Context context, AnalyticsProvider analytics) {
        // Follows openStartScreen's lookup chain, but every fallback logs the map-screen event and
        // opens pickup and destination selection with isAppLaunch false.
        String preferredCity = new LoginPreferences().getPreferredCity();
        if (preferredCity == null) {
            Log.e(TAG, "No preferred city found!");
            analytics.logEventWithCustomerId(Analytics.Event.QB_NEW_SEARCH_MAP_SCREEN);
            Intents.openPickupDestinationSelectActivity(context, false, store);
            return;
        }

        CitySpecificSetting settings = store.getCitySpecificSettings(preferredCity);
        if (settings == null) {
            Log.i(TAG, "No specific settings found for " + preferredCity + ".");
            analytics.logEventWithCustomerId(Analytics.Event.QB_NEW_SEARCH_MAP_SCREEN);
            Intents.openPickupDestinationSelectActivity(context, false, store);
            return;
        }

        Integer startingScreen = settings.getStartingScreen();
        if (startingScreen == null) {
            Log.i(TAG, "No starting screen setting found.");
            analytics.logEventWithCustomerId(Analytics.Event.QB_NEW_SEARCH_MAP_SCREEN);
            Intents.openPickupDestinationSelectActivity(context, false, store);
            return;
        }

        MenuUtility.MenuItem menuItem = MenuUtility.getMenuItemForId(startingScreen);
        if (menuItem == null) {
            Log.i(TAG, "Invalid starting screen specified.");
            analytics.logEventWithCustomerId(Analytics.Event.QB_NEW_SEARCH_MAP_SCREEN);
            Intents.openPickupDestinationSelectActivity(context, false, store);
            return;
        }

        // Only the two route items divert to RoutesActivity. Any other configured screen, for
        // example payments, leads to the map selection screen here, whereas openStartScreen would
        // open payments.
        switch (menuItem) {
            case ROUTES:
                analytics.logEventWithCustomerId(Analytics.Event.QB_NEW_SEARCH_ROUTE_SCREEN);
                openRoutesActivity(context, false, false);
                break;
            case REQUEST_ROUTE:
                analytics.logEventWithCustomerId(Analytics.Event.QB_NEW_SEARCH_ROUTE_SCREEN);
                openRoutesActivity(context, true, false);
                break;
            default:
                analytics.logEventWithCustomerId(Analytics.Event.QB_NEW_SEARCH_MAP_SCREEN);
                Intents.openPickupDestinationSelectActivity(context, false, store);
        }
    }


    public static void openWebViewActivity(Context context, String url) {
        openWebViewActivity(context, url, null);
    }

    public static void openWebViewActivity(Context context, String url, String headerName) {
        Intent intent = new Intent(context, WebActivity.class);
        // Without a header name, the "header" key is left out and the web screen uses its own
        // default title.
        if (headerName != null) {
            intent.putExtra("header", headerName);
        }
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static void openModifyCostActivity(Context context,
                                              int differenceAmount,
                                              FareBreakup breakup,
                                              int shuffleFee) {
        // The amounts are sent as ints. The breakup is cast to Parcelable to pick that overload of
        // putExtra.
        Intent intent = new Intent(context, ModifyCostActivity.class);
        intent.putExtra(Intents.DIFFERENCE_AMOUNT_EXTRA, differenceAmount);
        intent.putExtra(Intents.FARE_BREAKUP_EXTRA, (Parcelable) breakup);
        intent.putExtra(Intents.SHUFFLE_FEE_EXTRA, shuffleFee);
        context.startActivity(intent);
    }

    /**
     * Sends only the discounted breakup, without the amount or fee keys, so the cost screen can
     * tell the two entry modes apart by the keys present.
     */
    public static void openModifyCostActivityWithDetail(Context context,
                                                        DiscountedFareBreakup discountedFareBreakup) {
        Intent intent = new Intent(context, ModifyCostActivity.class);
        intent.putExtra(Intents.DISCOUNTED_FARE_BREAKUP_EXTRA, (Parcelable) discountedFareBreakup);
        context.startActivity(intent);
    }

    public static void openPermissionActivity(Context context) {
        context.startActivity(new Intent(context, PermissionActivity.class));
    }

    public static void openPageFromLink(Activity context, String link) {
        // Switching on a String throws NullPointerException for a null link. An unknown link
        // matches the empty default branch and opens nothing.
        switch (link) {
            case "passes":
                Intents.openEZPassesActivity(context);
                break;
            case "corporate_pass":
                Intents.openCorporatePassHomeActivity(context);
                break;
            case "pass_detail":
                // Opens the plans list with both sections shown, through startActivity, so no
                // result comes back to the caller.
                Intents.openSubscriptionPlan(context, true, true);
                break;
            case "share_earn":
                Intents.openInviteFriendActivity(context, false);
                break;
            default:
        }
    }

    public static void openSubscriptionPlan(Activity context, boolean b, boolean isEzPassButtonVisible, int REQUEST_SELECT_PLAN) {
        Intent intent = new Intent(context, AllPlansActivity.class);
        intent.putExtra(Intents.SHOW_VALUE_PACKS, b);
        intent.putExtra(Intents.SHOW_EZ_PASSES, isEzPassButtonVisible);
        // Same extras as the three-argument overload, but started for a result, so the selection
        // returns to the calling activity's onActivityResult with the given request code.
        context.startActivityForResult(intent, REQUEST_SELECT_PLAN);
    }


    public static void openSubscriptionPlan(Activity context, boolean b, boolean isEzPassButtonVisible) {
        Intent intent = new Intent(context, AllPlansActivity.class);
        intent.putExtra(Intents.SHOW_VALUE_PACKS, b);
        intent.putExtra(Intents.SHOW_EZ_PASSES, isEzPassButtonVisible);
        context.startActivity(intent);
    }


    /**
     * For Login & Signup Screen
     */
    public static void openCustomerVerificationScreen(@NonNull Activity activity) {
        // Clears the task so the verification screen becomes the root. The fade-in and hold
        // animation is applied right after the start so it covers this transition.
        Intent intent = new Intent(activity, CustomerVerificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }


    /**
     * Request codes passed to startActivityForResult. With the support library's FragmentActivity,
     * request codes must fit in 16 bits, which every value here does.
     */
    public static final int ADD_CARD_ACTIVITY = 600;
    public static final int MAKE_PAYMENT_ACTIVITY = 601;
    public static final int ADD_MONEY_ACTIVITY = 602;
    public static final int PAYMENT_ACTIVITY_NEW = 603;
    public static final int NETBANKING_LIST = 604;

    public static final int MANUAL_EMERGENCY = 705;


    public static final int ALARM_NOTIFICATION_ID = 200;

    public static final int GENERIC_POPUP_ALARM = 700;

    public static final int GENERIC_POPUP_TRACKING = 701;

    public static final int EMERGENCY_DISCARD = 702;

    public static final int REQUEST_SELECT_HOME = 703;

    public static final int REQUEST_SELECT_WORK = 704;

    public static final int FEEDBACK_OK = 706;

    public static final int RECHARGE_WALLET = 707;

    public static final int DESTINATION_RESULT = 713;

    public static final int PICKUP_RESULT = 712;

    public static final int BLOCKED_CUSTOMER = 723;

    public static final int PURCHASE_SUBSCRIPTION = 714;

    public static final int PASS_FLOW = 716;

    public static final int GET_TIME = 717;

    public static final int GET_PICKUP_CORPORATE_TIME = 718;

    public static final int GET_RETURN_PICKUP_CORPORATE_TIME = 719;

    public static final int GET_PAYMENT_OPTION = 721;

    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 722;

    public static final int GOOGLE_SIGN_IN = 724;

    public static final int GENERIC_POPUP_REGISTER = 789;

    public static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 725;

    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 726;

    public static final int PERMISSIONS_REQUEST_READ_SMS = 727;

    public static final int INVALID_BOOKING = 710;

    public static final int FULL_BOOKED = 711;

    public static final int DISPLAY_ALL_PLANS = 715;

    /**
     * Opens the signup flow greeting screen.
     */
    public static void openGreetingScreen(@NonNull Activity activity, @Nullable Profile profile) {
        // The profile is added only when it is present. No flags are set, so the greeting screen
        // goes on top of the caller and back returns to it.
        Intent intent = new Intent(activity, GreetingActivity.class);
        if(profile != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(Intents.USER_PROFILE, profile);
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }

    /**
     * This API will be used to open Signup Flow Location Select Screen
     */
    public static void openMapSelectionScreen(@NonNull Activity activity, @NonNull Fragment fragment, String type, Place place) {
        // The place goes under the literal key "PLACE" only when it is not null, but "type" is
        // always put, even when it is null.
        Intent intent = new Intent(activity, MapLocationSelectActivity.class);
        Bundle bundle = new Bundle();
        if(place != null) {
            bundle.putParcelable("PLACE", place);
        }
        bundle.putString("type", type);
        intent.putExtras(bundle);
        // Starting through the fragment sends the result to the fragment's onActivityResult. The
        // transition is still set on the activity, because that is where pending transitions are
        // applied.
        fragment.startActivityForResult(intent, MAP_LOCATION_ACTIVITY_REQUEST_CODE);
        activity.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.hold);
    }

    /**
     * This API will be used to open Signup Flow Profile Verification Screen
     */
    public static void openProfileVerificationActivity(@NonNull Activity activity, @Nullable Profile profile) {
        Intent intent = new Intent(activity, ProfileVerificationActivity.class);
        if (profile != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(Intents.USER_PROFILE, profile);
            intent.putExtras(bundle);
        }
        // CLEAR_TASK with NEW_TASK already empties the task, so CLEAR_TOP has no further effect
        // here. This version sends no INTER_STATE_SKIP, so the receiver sees its default value.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }


    public static void openLoginOrSignupScreen(@NonNull Activity activity) {
        // Returns to the login or signup splash screen and clears the task, so back cannot reach
        // screens from the signed-in session.
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

}
