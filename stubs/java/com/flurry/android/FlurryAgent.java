// Stand-in for the analytics SDK com.flurry.android.FlurryAgent (not served by any registry here):
// keeps its settings and timed events, and writes events to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean logEnabled;
    private static boolean logEvents;
    private static boolean captureUncaughtExceptions;
    private static int logLevel = Log.WARN;
    private static final Map<String, Long> timedEvents = new HashMap<>();

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        captureUncaughtExceptions = capture;
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void init(Context context, String apiKey) {
        log(Log.INFO, "init (capture uncaught exceptions: " + captureUncaughtExceptions + ")");
    }

    public static void logEvent(String eventName, boolean timed) {
        logEvent(eventName, null, timed);
    }

    public static synchronized void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        if (timed) {
            timedEvents.put(eventName, System.currentTimeMillis());
        }
        if (logEvents) {
            log(Log.DEBUG, "event " + eventName + (parameters == null ? "" : " " + parameters) + (timed ? " (timed)" : ""));
        }
    }

    public static synchronized void endTimedEvent(String eventName) {
        Long start = timedEvents.remove(eventName);
        if (start != null && logEvents) {
            log(Log.DEBUG, "event " + eventName + " ended after " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    private static void log(int level, String message) {
        if (logEnabled && level >= logLevel) {
            Log.println(level, TAG, message);
        }
    }
}
