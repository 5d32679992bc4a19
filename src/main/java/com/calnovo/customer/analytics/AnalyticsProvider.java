/*
 * Wraps the injected Analytics backend with helpers that build Parameter maps and, for most
 * logging calls, add the logged-in customer's id before forwarding to it. Session and event tokens
 * are derived from the customer id, the stored analytics session token and the current time.
 * getGlobalParameterSet keeps a single BaseAnalyticsEvent per instance and refills it on every
 * call, so every caller shares and sees the latest values. The class is a RoboGuice context
 * singleton, so those fields and that cached event are shared within one context.
 */
package com.calnovo.customer.analytics;

import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.calnovo.customer.BuildConfig;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.analytics.Analytics.Event;
import com.calnovo.customer.analytics.Analytics.Parameter;
import com.calnovo.customer.models.analytics.BaseAnalyticsEvent;
import com.calnovo.customer.utils.CryptoUtils;
import com.calnovo.entity.Order;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class AnalyticsProvider {

    @Inject
    private LoginPreferences mLoginPreferences;

    @Inject
    private PreferencesStorage mPreferencesStorage;

    @Inject
    private Analytics mAnalytics;

    /**
     * Created by the first getGlobalParameterSet call and overwritten in place by later calls, so
     * an earlier returned reference changes too.
     */
    private BaseAnalyticsEvent mBaseAnalyticsEvent;

    @NonNull
    public static String getNullSafeString(String value) {
        // Null or empty input becomes "NA", so a value is never empty; for example "" gives "NA"
        // and "42" gives "42".
        return TextUtils.isEmpty(value) ? "NA" : value;
    }

    public void startLogOpenScreen(@NonNull String screenName) {
        // The cast picks the String overload; a bare null would match both the String and the
        // Order overloads and not compile.
        startLogOpenScreen(screenName, (String) null);
    }

    public void startLogOpenScreen(@NonNull String screenName, @Nullable String type) {
        Map<Parameter, String> parameters = new HashMap<>();
        parameters.put(Parameter.CUSTOMER_ID, mLoginPreferences.getId());
        parameters.put(Parameter.SCREEN_NAME, screenName);

        if (type != null) {
            parameters.put(Parameter.TYPE, type);
        }
    }

    public void startLogOpenScreen(@NonNull String screenName, @Nullable Order order) {
        Map<Parameter, String> parameters = new HashMap<>();
        parameters.put(Parameter.CUSTOMER_ID, mLoginPreferences.getId());
        parameters.put(Parameter.SCREEN_NAME, screenName);

        if (order != null) {
            parameters.put(Parameter.ORDER_STATUS, order.getStatus());
        }
    }

    public void endLogOpenScreen() {
    }


    public Analytics getAnalytics() {
        return mAnalytics;
    }

    public void logSubscriptionEvent(String planName, String userAction) {
        Map<Parameter, String> parameters = new HashMap<>();
        parameters.put(Parameter.CUSTOMER_ID, mLoginPreferences.getId());
        parameters.put(Parameter.USER_ACTION, userAction);
        // The plan name is optional; when it is null, no PLAN_NAME key is added.
        if (planName != null) parameters.put(Parameter.PLAN_NAME, planName);

        mAnalytics.logTimedEvent(Event.SUBSCRIPTION_COMMON, parameters);
    }

    public void logSubscriptionFailEvent(String planName, String failureReason) {
        Map<Parameter, String> parameters = new HashMap<>();
        parameters.put(Parameter.CUSTOMER_ID, mLoginPreferences.getId());
        parameters.put(Parameter.FAILURE_REASON, failureReason);
        if (planName != null) parameters.put(Parameter.PLAN_NAME, planName);

        // Uses the same timed event as logSubscriptionEvent; the two differ only in carrying
        // FAILURE_REASON instead of USER_ACTION.
        mAnalytics.logTimedEvent(Event.SUBSCRIPTION_COMMON, parameters);
    }

    /**
     * Writes CUSTOMER_ID into the caller's own map and overwrites any value already there, so the
     * map passed in must be mutable.
     */
    public void logEventWithCustomerId(Event event, @NonNull Map<Parameter, String> parameters) {
        parameters.put(Parameter.CUSTOMER_ID, mLoginPreferences.getId());

        mAnalytics.logEvent(event, parameters);
    }

    public void logEventWithCustomerId(Event event, @Nullable Parameter parameter, @Nullable String parameterValue) {
        Map<Parameter, String> parameters = new HashMap<>(2);

        // A null parameter drops the value as well, leaving a map that holds only the customer id.
        if (parameter != null) parameters.put(parameter, parameterValue);

        logEventWithCustomerId(event, parameters);
    }

    public void logEventWithCustomerId(Event event) {
        logEventWithCustomerId(event, null, null);
    }

    public void logEvent(Event event, @NonNull Parameter parameter, @NonNull String parameterValue) {
        Map<Parameter, String> parameters = new HashMap<>(1);
        parameters.put(parameter, parameterValue);

        mAnalytics.logEvent(event, parameters);
    }

    public void logEvent(Event event, @NonNull Map<Parameter, String> parameters) {
        mAnalytics.logEvent(event, parameters);
    }

    public void logOpenScreenEvent(@NonNull String screenName) {
        // Any exception from the backend is swallowed, so a failed screen event is simply not
        // logged and never reaches the caller.
        try {
            Map<Parameter, String> parameters = new HashMap<>(1);
            parameters.put(Parameter.SCREEN_NAME, screenName);
            mAnalytics.logEvent(Event.OPEN_SCREEN, parameters);
        } catch (Exception e) {
            return;
        }
    }

    @NonNull
    public String generateSessionToken() {
        String customerId = mLoginPreferences.getId();
        // Without this, a null id would concatenate as "null"; with it, id "17" and a time of 500
        // give "17500", and no id gives "500".
        if (TextUtils.isEmpty(customerId)) customerId = "";

        return getNullSafeString(customerId + TimeUtils.getNow());
    }

    @NonNull
    public String generateEventToken() {
        String sessionToken = mPreferencesStorage.getAnalyticsSessionToken();
        // Hashes the stored session token followed by the current time, so two calls at different
        // times give different tokens for one session.
        return getNullSafeString(CryptoUtils.md5(sessionToken + TimeUtils.getNow()));
    }


    @NonNull
    public BaseAnalyticsEvent getGlobalParameterSet(String eventName, String from) {
        String sessionToken = mPreferencesStorage.getAnalyticsSessionToken();
        String customerId = mLoginPreferences.getId();
        int appVersion = BuildConfig.VERSION_CODE;
        // The device id is read on each call from Settings.Secure.ANDROID_ID through the
        // application's content resolver.
        String deviceId = Settings.Secure.getString(CalnovoApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        String city = mLoginPreferences.getPreferredCity();

        // The first call constructs the event and later calls update it; both pass the same eight
        // values in the same order.
        if (mBaseAnalyticsEvent == null) {
            mBaseAnalyticsEvent = new BaseAnalyticsEvent(
                    sessionToken,
                    customerId,
                    deviceId,
                    eventName,
                    from,
                    city,
                    DateUtils.getAnalyticsTimestamp(),
                    appVersion
            );

        } else {
            mBaseAnalyticsEvent.updateInfo(
                    sessionToken,
                    customerId,
                    deviceId,
                    eventName,
                    from,
                    city,
                    DateUtils.getAnalyticsTimestamp(),
                    appVersion
            );
        }

        return mBaseAnalyticsEvent;
    }
}
