/*
 * Central store of shared constant values: keys for intent extras, preferences and payload fields,
 * integer result codes, server error and notification status strings, a few numeric buffers and
 * customer support contact strings. Because it is an interface, every field is implicitly public
 * static final, so any class can read them directly or by implementing it.
 */
package com.calnovo;

public interface Constants {

	/**
	 * Constants for the app name
	 */
	public static final String APP_NAME = "acmeride";

	/**
	 * Constants for key for the order
	 */
	public static final String ORDER = "order";

	/**
	 * Constants for User mobile number without country code
	 */
	public static final String MOBILE_NUMBER_WO_CC = "mobile_number_wo_cc";

	/**
	 * Constants for whether the first RAC tooltip is showing
	 */
	public static final String IS_FIRST_RAC_TOOLTIP_SHOWING = "is_first_rac_tooltip_showing";
	/**
	 * Interface for Constants for Google cloud messaging registration
	 */
	public interface Gcm {
		static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	}

	public static final String TAG_VERIFICATION = "SMS Verification";

	public static final String KEY_TOKEN = "token";

	/**
	 * Constants for result
	 */
	public static final int RESULT_SUCCESS = 1;
	/**
	 * Result codes are distinct small integers starting at 1, so they can be compared with == or
	 * used in a switch. A new code needs a value not already taken.
	 */
	public static final int RESULT_FAILURE = 2;
	public static final int RESULT_CALL = 3;
	public static final int RESULT_EMAIL = 4;
	public static final String EXTRA_AUTH_CODE = "auth_code";
	public static final String COUNTRY_CODE = "country_code";
	public static final String EXTRA_MOBILE_NUMBER = "mobile_number";
	public static final String EXTRA_REGISTER_FCM = "register_fcm";
	public static final String AUTHORIZATION = "Authorization";
	public static final String EXTRA_REQUEST_CODE = "request_code";
	public static final String EXTRA_CITY = "city";
	public static final String ORDER_ID = "order_id";
	public static final String PARENT_SOURCE = "parent_source";
	public static final String LAST_FINISHED_ORDER_ID = "last_finished_order_id";
	public static final String TRAIL_ID = "trail_id";
	/**
	 * Declared double, so arithmetic with it stays in floating point even though the value is
	 * whole.
	 */
	public static final double MINIMUM_WALKING_BUFFER = 5;
	public static final String SHOW_PAYMENT_EXPLANATION = "show_payment_explanation";
	public static final String SHOW_RAC_TOOLTIP = "rac_tool_tip";
	public static final String ERROR_INSUFFICIENT_BALANCE = "insufficient_balance";
	public static final String ERROR_BOOKED_FULL = "booked_full";
    /**
     * NOTIFICATION_CLICKED and APP_DELIVERY_STATUS_CLICKED both hold "clicked", so a string
     * comparison alone cannot tell which of the two groups a value came from.
     */
    public static final String NOTIFICATION_CLICKED = "clicked";
	public static final String NOTIFICATION_DELIVERED = "delivered";
	public static final String NOTIFICATION_DISMISSED = "dismissed";
	public static final String APP_DELIVERY_STATUS_CLICKED = "clicked";
	public static final String APP_DELIVERY_STATUS_READ = "read";
	public static final String APP_DELIVERY_STATUS_UNREAD = "unread";
	public static final String SHOW_NOTIFICATION_BADGE = "show_notification_badge";
	public static final String NOTIFICATION_BADGE_COUNT = "notification_badge_count";
	/**
	 * A long literal, so it mixes with other long values without a widening cast; unlike its
	 * neighbours it is spelled in camel case.
	 */
	public static final long alarmBufferTime = 5l;
	public static final String CUSTOMER_UPDATE = "customer_update";
	public static final String CUSTOMER_SUPPORT_EMAIL_ADDRESS = "care@acmeride.example";
	public static final String CUSTOMER_SUPPORT_NUMBER_BLR = "08000000001";
	public static final String CUSTOMER_SUPPORT_NUMBER_DEL = "01100000002";
    public static final String CUSTOMER_SIGNUP = "customer_signup";
}
