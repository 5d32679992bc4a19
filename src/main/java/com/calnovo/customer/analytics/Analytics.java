/*
 * Defines an analytics-logging contract with no implementation: a caller names an Event constant
 * and may attach Parameter/String pairs, as one pair, two pairs or a map. logEvent records a
 * one-off occurrence, while logTimedEvent opens an event that endTimedEvent later closes. Each
 * Event, Parameter and Constants value carries a fixed string, read through getName(), so the text
 * that gets reported is separate from the Java identifier. The interface holds no state, and
 * nothing in it enforces that endTimedEvent follows a matching logTimedEvent; that order is the
 * caller's duty.
 */
package com.calnovo.customer.analytics;

import java.util.Map;

/**
 * Every method here is abstract, so an implementer must supply all nine, including all three
 * overload shapes for both the timed and untimed variants.
 */
public interface Analytics {
    /**
     * Interface fields are implicitly public static final, so every caller and implementer sees
     * this same "NA" string. It is an ordinary non-null value, and passing it as a parameter value
     * is different from passing Java null.
     */
    String NULL = "NA";

    /**
     * The bare form attaches no parameters. The signature allows no timing value to be passed, so
     * any duration must come from the later endTimedEvent call for the same Event.
     */
    void logTimedEvent(Event event);

    /**
     * Values are always Strings, so a caller must format numbers such as latitude or a count
     * before passing them.
     */
    void logTimedEvent(Event event, Parameter p, String value);

    /**
     * Two parameters can be passed positionally. If p1 and p2 are the same constant, nothing in
     * the signature stops it, and which value survives depends on the implementation.
     */
    void logTimedEvent(Event event, Parameter p1, String value1, Parameter p2, String value2);

    /**
     * With a Map the keys are Parameter constants, so each parameter appears at most once per
     * call. Putting LOCATION twice keeps only the last value. This is the form to use for three or
     * more parameters.
     */
    void logTimedEvent(Event event, Map<Parameter, String> extras);

    /**
     * Unlike logTimedEvent, this form has no matching end call in the interface, so it stands for
     * a single point in time.
     */
    void logEvent(Event event);

    /**
     * This is the single-pair shortcut. For example, logEvent(Event.OPEN_SCREEN,
     * Parameter.SCREEN_NAME, "home") carries the strings "open_screen" and "screen_name" once
     * getName() is applied.
     */
    void logEvent(Event event, Parameter p, String value);

    /**
     * Two pairs can be passed without building a map. Argument order pairs p1 with value1 and p2
     * with value2.
     */
    void logEvent(Event event, Parameter p1, String value1, Parameter p2, String value2);

    /**
     * Callers owning the map should not change it while the call is in progress, since the
     * signature says nothing about whether it is copied.
     */
    void logEvent(Event event, Map<Parameter, String> extras);

    /**
     * The only argument is the Event, so a timed event is identified by the same constant that was
     * passed to logTimedEvent. Parameters cannot be added at the end.
     */
    void endTimedEvent(Event event);

    /**
     * These are the keys for event attributes. Their reported strings mix snake_case, camel case
     * and phrases with spaces, so always use getName() rather than name() or toString(), which
     * return the constant identifier.
     */
    enum Parameter {
        LOCATION("location"),
        LATITUDE("latitude"),
        LONGITUDE("longitude"),
        LAST_UPDATED("last_updated"),
        DEVICE_ID("device_id"),
        CUSTOMER_ID("customer_id"),
        PHONE_NUMBER("phone_number"),
        TYPE("type"),
        TIME("time"),
        LOGGED("logged"),
        ARRIVAL_TIME("arrival_time"),
        SCREEN_NAME("screen_name"),
        CITY_NAME("city_name"),
        IS_SUCCESS("is_success"),
        PICKUP("pickup"),
        USER_LOCATION("user_location"),
        TRACKING_TOP_BAR("tracking_top_bar"),
        TRACKING_BOTTOM_BAR("tracking_bottom_bar"),
        DRIVER_DISTANCE_TO_PICKUP("driver_distance_to_pickup"),
        USER_DISTANCE_TO_PICKUP("user_distance_to_pickup"),
        PICKUP_INDEX("pickup_index"),
        DESTINATION_INDEX("destination_index"),
        DRIVER_INDEX("driver_index"),
        DRIVER_TO_PICKUP_STOP("driver_to_pickup_stop"),
        DESTINATION("destination"),
        USED("used"),
        ETA("eta"),
        PICKUP_TIME("pickup_time"),
        ACTUAL_PICKUP_TIME("actual_pickup_time"),
        ALARM_WINDOW("alarm_window"),
        ERROR("error"),
        ORDER_ID("order_id"),
        SAW_STOP_PICTURE("saw_stop_picture"),
        ORDER_STATUS("order_status"),
        TRIP_STATUS("trip_status"),
        CANCEL_REASON("cancel_reason"),
        PAYMENT_SUCCESS("payment_success"),
        ROUTE_ID("route_id"),
        VIEW_HISTORY("view_history"),
        USER_ACTION("user_Action"),
        PLAN_NAME("plan_name"),
        FAILURE_REASON("failure_reason"),
        ELEMENT("element"),
        POSITION("position"),
        ORIGIN("origin"),
        COUNT("count"),
        RESULTS("results"),
        USER_LAT_LNG("user_lat_long"),
        APP_SHARE("app_share"),
        CUSTOM_AMOUNT("custom_amount"),
        PAYMENT_VIRTUAL_AMOUNT("payment_virtual_amount"),
        PAYMENT_AMOUNT("payment_amount"),
        /**
         * This string and the next few contain spaces and capitals ("Next bus ETA"), so they do
         * not follow the snake_case pattern of the constants above.
         */
        NEXT_BUS_ETA("Next bus ETA"),
        NEXT_BUS_AVAILABLE("Next bus available"),
        BEST_WALKING_TIME("Best walking time"),
        WALKING_TIME("Walking Time"),
        UPCOMING_TRIPS("Upcoming trips"),
        PAYMENT_MODE("Payment_mode"),
        YES("Yes"),
        /**
         * The constant identifier here is "No" in mixed case, so code that refers to it must write
         * Parameter.No, not Parameter.NO.
         */
        No("No"),
        DATA("data"),
        SCREEN_DEEP_LINK_TYPE("screen_deep_link_type"),
        FLASH_MESSAGE_PRESENT_STATUS("flash_message_present"),
        BANNER_PRESENT_STATUS("banner_present"),
        RAC_COUNT("rac_count"),
        TIME_DIFFERENCE("time_difference"),
        DIFF_ACTUAL_PICKUP_TIME("diff_actual_pickup_time"),
        DRIVER_TO_DESTINATION_STOP("driver_to_destination_stop"),
        TRACKING_NOTIFICATION_DIFF_ETA("tracking_notification_diff_eta");

        /**
         * This field holds the reported key. It is final and set only by the constructor, so each
         * constant's string is fixed for the life of the program.
         */
        private final String name;

        /**
         * Enum constructors are implicitly private, so the only instances are the constants listed
         * above.
         */
        Parameter(String name) {
            this.name = name;
        }

        /**
         * This returns the string given in the constant's declaration, for example "user_lat_long"
         * for USER_LAT_LNG. It differs from the identifier, so renaming a constant leaves the
         * reported text unchanged.
         */
        public String getName() {
            return name;
        }
    }

    /**
     * These are the event identifiers passed to every log and end method. Enum.valueOf takes the
     * Java identifier, so turning a reported string back into a constant requires comparing
     * getName() across values().
     */
    enum Event {
        OPEN_APP("open_app"),
        CLICK_ON_LOGIN_BUTTONS("login_buttons"),
        OPEN_SCREEN("open_screen"),
        PHONE_VERIFICATION("phone_verification"),
        SELECT_NEW_STOPS("select_new_stops"),
        SELECT_NEW_CITY("select_new_city"),
        TRY_TO_PURCHASE_PACKAGE("try_to_purchase_package"),
        SWITCH_DESTINATION_AND_PICKUP("switch_destination_and_pickup"),
        INVITE_NEW_USERS("invite_new_users"),
        AUTHORIZE("authorize"),
        REGISTER("register"),
        SUBMIT_NEW_ORDER("submit_new_order"),
        SUBMIT_NEW_ORDER_SUCCESS("submit_new_order_success"),
        SUBMIT_NEW_ORDER_ERROR("submit_new_order_error"),
        SUBMIT_NEW_ORDER_ERROR_FULL_BOOKED("submit_new_order_error_full_booked"),
        BUS_BOOKING_SWIPE("bus_booking_swipe"),
        ZOOM_STOP_IMAGE("zoom_stop_image"),
        BUS_BOOKING_CLICK_ON_LOCATE("bus_booking_click_on_locate"),
        BUS_BOOKING_CLICK_ON_NEW_BOOKING("bus_booking_click_on_new_booking"),
        BUS_BOOKING_CLICK_ON_CANCEL_BOOKING("bus_booking_click_on_cancel_booking"),
        BUS_BOOKING_CLICK_ON_CONFIRM_BOOKING("bus_booking_click_on_confirm_booking"),
        BUS_BOOKING_BOARDED("bus_booking_boarded"),
        BUS_BOOKING_NOT_BOARDED("bus_booking_not_boarded"),
        BUS_BOOKING_TRACKING_STARTED("bus_booking_tracking_started"),
        CLICK_ON_PHOTO("click_on_photo"),
        WALLET("wallet"),
        NETWORK_TYPE("network_type"),
        LOGOUT("logout"),
        ROUTES_CLICK_RESERVE("routes_click_reserve"),
        ROUTES_CLICK_UNLOCK("routes_click_unlock"),
        TRACKING_UPDATE("tracking_update"),
        BOOKING_ETA_INFO("booking_eta_info"),
        SUBSCRIPTION_COMMON("subscription"),
        ALARM_SET("alarm_set_alarm"),
        ALARM_DISABLE("alarm_disable"),
        ALARM_VIEW("alarm_view"),
        ALARM_VISIBLE("alarm_visible"),
        HOME_CLICK_ORIGIN("home_click_origin"),
        HOME_CLICK_DEST("home_click_destination"),
        HOME_SWAP("home_swap"),
        HOME_REQUEST_TIME("home_request_time"),
        HOME_CLICK_RESULT("home_click_result"),
        HOME_CLICK_RECENT("home_click_recent"),
        HOME_RESULTS_DISPLAY("home_results_display"),
        HOME_NO_ITINERARIES("home_no_itineraries"),
        HOME_REQUEST_ROUTE("home_request_route"),
        HOME_SEARCH_BY_STOPS("home_search_by_stops"),
        MAP_ORIGIN_ADDRESS_BAR("map_origin_address_bar"),
        MAP_DEST_ADDRESS_BAR("map_destination_address_bar"),
        MAP_SET_ORIGIN("map_set_origin"),
        MAP_SET_DEST("map_set_destination"),
        SELECT_SUBSCRIPTION_PLAN("select_subscription_plan"),
        CONFIRM_SUBSCRIPTION_PLAN("confirm_subscription_plan"),
        CLICKED("clicked_on"),
        SEARCHED("searched_for"),
        FEEDBACK_TRIPFEEDBACK_SUBMIT("feedback_tripFeedback_submit "),
        FEEDBACK_RATEAPP_DISPLAY_API("feedback_rateApp_display_API "),
        FEEDBACK_RATEAPP_RATENOW_BTN("feedback_rateApp_ratenow_BTN"),
        FEEDBACK_RATEAPP_lATER_BTN("feedback_rateApp_later_BTN"),
        FEEDBACK_RATEAPP_NEVER_BTN("feedback_rateApp_never_BTN"),
        SAFETY_VIEW("safety_view"),
        SAFETY_SHARE("safety_share"),
        SOS_CLICK("sos_view"),
        SAFETY_SHARE_APP("safety_share_app"),
        TRIP_CONFIRM_LOW_BALANCE_API("Trip_Confirm_lowBalance_API"),
        TRIP_CONFIRM_LOW_BALANCE_RECHARGE("TripConfirm_lowBalance_recharge"),
        SUBSCRIPTION_CONFIRM_LOW_BALANCE_API("SubscriptionConfirm_lowBalance_API"),
        SUBSCRIPTION_CONFIRM_LOW_BALANCE_RECHARGE("SubscriptionConfirm_lowBalance_recharge"),
        SUBSCRIPTION_CONFIRM_LOW_REAL_BALANCE_API("SubscriptionConfirm_lowRealBalance_API"),
        CORPORATE_CONFIRM_LOW_BALANCE_RECHARGE("corporate_confirm_low_balance_recharge"),
        //Online transactions Events
        PAYMENTS_PRESET_AMOUNT("Payments_presetAmount"),
        PAYMENTS_CUSTOM_AMOUNT_SELECT("Payments_customAmount_Select"),

        //home screen events
        HOME_SUGGESTIONS_API("Test_Suggestions_API_3"),

        // quick booking events
        QUICKBOOK_SCREEN_DISPLAY("Quickbook_screen_display"),
        MAP_NEW_USER_DISPLAY("Map_new_user_display"),
        ROUTES_NEW_USER_DISPLAY("Routes_new_user_display"),
        QB_BOOK_NEXT_TRIP("QB_book_next_trip"),
        QB_VIEW_TIMINGS("QB_viewTimings"),
        QB_VIEW_SCHEDULE_DEPARTED("QB_view_schedule_departed"),
        QB_VIEW_ALTERNATIVE_DEPARTED("QB_view_alternative_departed"),
        QB_VIEW_ALTERNATIVE_NOROUTE("QB_view_alternative_noroute"),
        QB_VIEW_SCHEDULE_NOROUTE("QB_view_schedule_noroute"),
        QB_NEW_SEARCH_ROUTE_SCREEN("QB_new_search_route_screen"),
        QB_NEW_SEARCH_MAP_SCREEN("QB_new_search_map_screen"),
        //map screen events
        MAP_ORIGIN_BAR("Map_origin_bar"),
        MAP_DESTINATION_BAR("Map_destination_bar"),
        MAP_SELECT_ORIGIN("Map_select_origin"),
        MAP_SELECT_DESTINATION("Map_select_destination"),
        MAP_DESTINATION_CHOOSE_ON_MAP("Map_destination_chooseOnMap"),
        MAP_ADD_HOME("Map_add_home"),
        MAP_ADD_WORK("Map_add_work"),
        MAP_SWAP("Map_swap"),
        SUGGESTION_DISPLAY_WITH_UPCOMING_TRIPS("Suggestions_display_withUpcomingTrips"),
        SUGGESTION_DISPLAY_NO_UPCOMING_TRIPS("Suggestions_display_noUpcomingTrips"),
        SUGGESTION_VIEW_TRIPS("Suggestions_viewtrips"),
        SUGGESTION_VIEW_SCHEDULE("Suggestions_view_schedule"),
        SUGGESTION_BACK("Suggestions_back"),

        //Routes screen events
        ROUTES_VIEW_STOPS("Routes_view_stops"),
        ROUTES_SEARCH("Routes_search"),
        ROUTES_UNLOCK_TAB("Routes_Unlock_tab"),
        ROUTES_ACTIVE_TAB("Routes_active_tab"),
        ROUTES_VIEW_TRIPS_CLICK("Routes_view_trips_click"),

        //trip list screen events
        TRIP_LIST_NO_TRIPS_DISPLAY("TripList_no_trips_display"),
        TRIP_LIST_AVAILABLE_TRIPS_DISPLAY("TripList_AvailableTrips_display"),
        TRIP_LIST_SCHEDULED_TRIPS_DISPLAY("TripsList_ScheduledTrips_display"),
        TRIP_LIST_SOLD_OUT_TRIPS_DISPLAY("Trips_List_SoldOutTrips_display"),
        TRIP_LIST_NEED_THIS_CLICK("Trips_List_NeedThis_click"),
        SCHEDULE_DISPLAY("Schedule_display"),
        BANNER_CLICK("Banner_click"),
        TRIP_LIST_REQUEST_TIME("Trips_List_request_time"),
        TRIP_LIST_SELECT("Trips_List_Select"),
        /**
         * The string "tap_on_rac" does not contain "trip_list". Changing this string changes which
         * event the reported data appears under, while renaming the constant does not.
         */
        TRIP_LIST_RAC("tap_on_rac"),

        // common payments and list events
        SUBMIT_ORDER("Submit_order"),
        PAYMENTS_METHOD_OPTION("Payments_method_option"),
        PAYMENTS_METHOD_RECHARGE("Payments_method_recharge"),
        PAYMENTS_METHOD_PAY_LATER("Payments_method_payLater"),
        PAYMENTS_METHOD_PAY_LATER_SUCCESS("Payments_method_payLater_success"),
        PAYMENTS_METHOD_PAY_LATER_FAILURE("Payments_method_payLater_failure"),

        // Suggesitons 1 c events
        SUGGESTIONS_1C_DISPLAY_WITH_UPCOMING_TRIPS("Suggestions_1C_display_withUpcomingTrips"),
        SUGGESTIONS_1C_DISPLAY_WITH_NO_UPCOMING_TRIPS("Suggestions_1C_display_noUpcomingTrips"),
        SUGGESTIONS_1C_BACK("Suggestions_1C_back"),
        SUGGESTIONS_1C_TAP_STOP_ICON("Suggestions_1C_tapStopIcon"),
        SUGGESTIONS_1C_MAP_EXTEND("Suggestions_1C_mapExpand"),
        SUGGESTIONS_1C_VIEW_TRIPS("Suggestions_1C_ViewTrips"),
        SUGGESTIONS_1C_DEPARTED_VIEW_SCHEDULE("Suggestions_1C_departed_ViewSchedule"),
        SUGGESTIONS_1C_NO_ROUTE_VIEW_SCHEDULE("Suggestions_1C_noroute_viewSchedue"),

        // Suggesitons 2 c events
        SUGGESTIONS_2C_DISPLAY_WITH_UPCOMING_TRIPS("Suggestions_2C_display_withUpcomingTrips"),
        SUGGESTIONS_2C_DISPLAY_WITH_NO_UPCOMING_TRIPS("Suggestions_2C_display_noUpcomingTrips"),
        SUGGESTIONS_2C_BACK("Suggestions_2C_back"),
        SUGGESTIONS_2C_TAP_STOP_ICON("Suggestions_2C_tapStopIcon"),
        SUGGESTIONS_2C_MAP_EXTEND("Suggestions_2C_mapExpand"),
        SUGGESTIONS_2C_VIEW_TRIPS("Suggestions_2C_ViewTrips"),
        SUGGESTIONS_2C_DEPARTED_VIEW_SCHEDULE("Suggestions_2C_departed_ViewSchedule"),
        SUGGESTIONS_2C_NO_ROUTE_VIEW_SCHEDULE("Suggestions_2C_noroute_viewSchedue"),
        SUGGESTIONS_2C_DISABLED_STOP_CLICK("Suggestions_2C_disabledStopClick"),

        //My rides Events
        MYRIDES_PAGE_OPEN("MyRides_page_open"),
        MYRIDES_TRACK("MyRides_track"),
        MYRIDES_REBOOK("MyRides_rebook"),
        MYRIDES_CHANGE_TIME("MyRides_change_time"),
        MYRIDES_SEND_INVOICE("MyRides_send_invoice"),
        MYRIDES_NEW_BOOKING_CLICK("MyRides_new_booking_click"),
        MYRIDES_FEEDBACK("MyRides_feedback"),
        MYRIDES_REACH_OUT("MyRides_reach_out"),
        MYRIDES_SHARE("MyRides_Share"),

        // Banner and Popup messages data
        BANNER_PRESENT("Banner_present"),
        BANNER_LOADED("Banner_loaded"),
        FLASH_MESSAGE_PRESENT("Flash_message_present"),
        FLASH_MESSAGE_LOADED("Flash_message_loaded"),

        //Deep linking
        DEEPILINK_REDIRECTION_SUCCESSFUL("Deeplink_redirection_successful"),
        DEEPILINK_REDIRECTION_FALURE("Deeplink_redirection_failure"),

        //Rac
        TAP_ON_TIME_LIMIT("tap_on_time_limit"),
        TAP_ON_RAC_DONE("tap_on_rac_done"),
        RAC_REQUEST_CONFIRM("RAC_request_confirm"),

        //reverse tracking notification Events
        NOTIFICTION_TRACKING_ETA_DIFFERENT("notification_tracking_eta_different"),
        BUS_ETA_DEVIATION("bus_eta_deviation"),

        // routes list events
        ROUTE_LIST_SCREEN_DISPLAY("routesList_screen_display"),
        ROUTE_LIST_SELECT_ACTIVE_TAB("routesList_selectActiveTab"),
        ROUTE_LIST_SELECT_VOTE_UNLOCK_TAB("routesList_selectVoteUnlockTab"),
        ROUTE_LIST_SELECT_ROUTE("routesList_selectRoute"),
        ROUTE_LIST_MAP_EXPAND("routesList_mapExpand"),
        ROUTE_LIST_SELECT_START_STOP("routesList_selectStartStop"),
        ROUTE_LIST_SELECT_END_STOP("routesList_selectEndStop"),
        ROUTE_LIST_ALL_DEPARTED_VIEW_ALTERNATIVES("routesList_allDeparted_viewAlternatives"),
        ROUTE_LIST_ALL_DEPARTED_VIEW_SCHEDULE("routesList_allDeparted_viewSchedule"),
        ROUTE_LIST_NO_TRIPS_VIEW_ALTERNATIVES("routesList_noTrips_viewAlternatives"),
        ROUTE_LIST_NO_TRIPS_VIEW_SCHEDULE("routesList_noTrips_viewSchedule"),
        ROUTE_LIST_TRIPS_AVAILABLE_VIEW_ALTERNATIVES("routesList_tripsAvailable_viewAlternatives"),
        ROUTE_LIST_TAP_ON_VOTE_UNLOCK("routesList_tapOnVoteUnlock"),

        // suggest routes screen events
        SUGGEST_ROUTES_SCREEN_DISPLAY("suggestRoutes_screen_display"),
        SUGGEST_ROUTES_SELECT_ORIGIN("suggestRoutes_selectOrigin"),
        SUGGEST_ROUTES_SELECT_DESTINATION("suggestRoutes_selectDestination"),
        SUGGEST_ROUTES_SET_STARTING_TIME("suggestRoutes_setStartingTime"),
        SUGGEST_ROUTES_SET_RETURNING_TIME("suggestRoutes_setReturningTime"),
        /**
         * The semicolon ends the constant list. Constants added after it would not compile, so new
         * events go before this line with a comma after the previous constant.
         */
        SUGGEST_ROUTES_TAP_ON_SUGGEST("suggestRoutes_tapOnSuggest");
        /**
         * This holds the reported event string, set only by the constructor and never reassigned.
         */
        private final String name;

        Event(String name) {
            this.name = name;
        }

        /**
         * This is the string that identifies the event outside the program. Two constants sharing
         * a string would be indistinguishable once reported, since nothing here checks for
         * duplicates.
         */
        public String getName() {
            return name;
        }
    }

    /**
     * There is a single constant, TYPE_GOOGLE, whose getName() returns "Google". It follows the
     * same string-carrying pattern as Parameter and Event, but no method in this interface takes
     * it.
     */
    enum Constants {
        TYPE_GOOGLE("Google");

        /**
         * This field is not declared final, but it has no setter and is assigned only in the
         * constructor, so its value still stays "Google" for TYPE_GOOGLE.
         */
        private String name;

        /**
         * This runs once per constant when the enum class is initialized, storing the string given
         * in the declaration.
         */
        Constants(String name) {
            this.name = name;
        }

        /**
         * This returns the stored display string, not the identifier: TYPE_GOOGLE.getName() is
         * "Google", while TYPE_GOOGLE.name() is "TYPE_GOOGLE".
         */
        public String getName() {
            return name;
        }
    }
}
