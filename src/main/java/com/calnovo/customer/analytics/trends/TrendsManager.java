/*
 * Keeps the trends API client and the user identity as static state shared by the whole app.
 * initialize stores the API and copies the customer id, preferred city, device id and session
 * token into public statics. Payload reads these statics when it is constructed. Until initialize
 * has run, both logging methods return without doing anything. Both post on the io scheduler and
 * are fire-and-forget: responses are ignored or only logged, and errors are logged, never retried
 * or passed on.
 */
package com.calnovo.customer.analytics.trends;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.api2.TrendsApi;

import rx.Subscriber;
import rx.schedulers.Schedulers;

public class TrendsManager {

    public static final String TAG = "TrendsManager";

    public static String TREND_API_USER = "trends";

    public static String TREND_API_PASS = "YOUR_TRENDS_API_PASSWORD";

    public static String TREND_API_URL = "http://203.0.113.24/";

    public static String USER_CITY = "unknown";

    public static String DEVICE_ID = "unknown";

    public static String SESSION_TOKEN = "unknown";

    public static String USER_ID = "unknown";

    /**
     * Stays null until initialize is called, and acts as the gate that turns off both logging
     * methods.
     */
    private static TrendsApi mTrendsApi;

    public static void initialize(Context context, TrendsApi api, LoginPreferences loginPref, PreferencesStorage preferencesStorage) {
        mTrendsApi = api;
        // These are copies taken at initialize time, so a later login or city change is not seen
        // until initialize is called again.
        USER_ID = loginPref.getId();
        USER_CITY = loginPref.getPreferredCity();
        DEVICE_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        SESSION_TOKEN = preferencesStorage.getAnalyticsSessionToken();
    }

    public static void logGPEvent(Event event) {
        if (mTrendsApi == null) return;

        // A Payload built here takes the statics as they are at this moment.
        final Payload payload = new Payload(event);

        // toObject may return a RequestBody or the fallback JSONObject; whichever it is, it is
        // passed on unchanged.
        mTrendsApi.postEventWithGP(payload.toObject())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber<Payload.Response>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "logGPeventError", e);
                    }

                    @Override
                    public void onNext(Payload.Response response) {
                    }
                });
    }


    public static void logEvent(final Payload payload) {

        if (mTrendsApi == null) return;

        // The event name goes as a separate first argument, read from the payload's EVENT_NAME
        // entry.
        mTrendsApi.postEvent(payload.getEventName(), payload.toObject())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber<Payload.Response>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "logevent failed for " + e.toString());
                        Log.d(TAG, "logevent failed for " + payload.getEventName());
                    }

                    @Override
                    public void onNext(Payload.Response response) {
                        Log.d(TAG, "logevent success for " + payload.getEventName());
                    }
                });
    }


    /**
     * Each constant maps to the JSON key that Payload writes; the key for RESULTS is the one
     * Payload compresses.
     */
    public enum Parameter {

        EVENT_NAME("event"),
        CREATED_AT("created_at"),
        CITY("city"),
        VERSION("version"),
        SSO("session_token"),
        CUSTOMER_ID("customer_id"),
        DEVICE_ID("device_id"),
        FORMAT("format"),
        MEDIUM("medium"),
        ORIGIN_LAT("origin_latitude"),
        ORIGIN_LONG("origin_longitude"),
        ORIGIN_TEXT("origin_as_text"),
        DESTINATION_LAT("destination_latitude"),
        DESTINATION_LONG("destination_longitude"),
        DESTINATION_TEXT("destination_as_text"),
        RESULTS("trips_dump");

        private final String name;

        Parameter(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    public enum Constants {
        MEDIUM_GOOGLE("Google");

        private final String name;

        Constants(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    /**
     * Each name becomes the EVENT_NAME value of a payload and, in logEvent, the separate name
     * argument as well.
     */
    public enum Event {
        OPEN_APP("open_app"),
        LOGIN("login_event"),
        HOME_SCREEN_SUGGESTIONS("home_screen_suggestion_event");

        private final String name;

        Event(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

}
