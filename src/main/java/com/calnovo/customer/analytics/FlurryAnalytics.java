/*
 * Implements the Analytics interface by sending events to FlurryAgent. The constructor sets
 * verbose logging and capture of uncaught exceptions, then initialises the agent; because the
 * class is a Guice singleton, this runs once per injector. Every public logging overload builds a
 * Parameter map where needed and goes through one of two private internalLogEvent methods. These
 * turn Parameter keys into their string names and pass a timed flag, which separates logEvent from
 * logTimedEvent. A timed event is closed by endTimedEvent, which matches on the event's name.
 */
package com.calnovo.customer.analytics;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class FlurryAnalytics implements Analytics {

    private static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

    @Inject
    public FlurryAnalytics(Context context) {
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.setLogEvents(true);
        FlurryAgent.setLogLevel(Log.VERBOSE);
        // Every logging option is set before init is called with the key.
        FlurryAgent.init(context, FLURRY_KEY);
    }

    @Override
    public void logEvent(Event event) {
        internalLogEvent(event, false);
    }

    @Override
    public void logEvent(Event event, Parameter parameterKey, String parameterValue) {
        Map<Parameter, String> parameters = new HashMap<>();
        parameters.put(parameterKey, parameterValue);
        logEvent(event, parameters);
    }

    @Override
    public void logEvent(Event event, Parameter parameterKey, String parameterValue, Parameter nextKey, String nextValue) {
        Map<Parameter, String> parameters = new HashMap<>();
        parameters.put(parameterKey, parameterValue);
        // If nextKey equals parameterKey, nextValue replaces the first value and only one entry is
        // sent.
        parameters.put(nextKey, nextValue);
        logEvent(event, parameters);
    }

    @Override
    public void logEvent(Event event, Map<Parameter, String> parameters) {
        internalLogEvent(event, parameters, false);
    }

    @Override
    public void logTimedEvent(Event event) {
        internalLogEvent(event, true);
    }

    @Override
    public void logTimedEvent(Event event, Parameter parameterKey, String parameterValue) {
        Map<Parameter, String> parameters = new HashMap<>();
        parameters.put(parameterKey, parameterValue);
        logTimedEvent(event, parameters);
    }

    @Override
    public void logTimedEvent(Event event, Parameter parameterKey, String parameterValue, Parameter nextKey, String nextValue) {
        Map<Parameter, String> parameters = new HashMap<>();
        parameters.put(parameterKey, parameterValue);
        parameters.put(nextKey, nextValue);
        logTimedEvent(event, parameters);
    }

    @Override
    public void logTimedEvent(Event event, Map<Parameter, String> parameters) {
        internalLogEvent(event, parameters, true);
    }

    @Override
    public void endTimedEvent(Event event) {
        // Matches on the name string, so pass the same Event that was given to logTimedEvent.
        FlurryAgent.endTimedEvent(event.getName());
    }

    private void internalLogEvent(Event event, boolean timed) {
        FlurryAgent.logEvent(event.getName(), timed);
    }

    private void internalLogEvent(Event event, Map<Parameter, String> parameters, boolean timed) {
        Map<String, String> flurryParameters = new HashMap<>();

        for (Map.Entry<Parameter, String> pair : parameters.entrySet()) {
            // Keys become their getName strings; if two keys share a name, the entry iterated last
            // wins.
            flurryParameters.put(pair.getKey().getName(), pair.getValue());
        }

        FlurryAgent.logEvent(event.getName(), flurryParameters, timed);
    }
}
