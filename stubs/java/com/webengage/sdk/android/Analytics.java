// Stand-in for the WebEngage SDK event tracker com.webengage.sdk.android.Analytics (not served
// here): keeps the last screen and the tracked events and logs them.
package com.webengage.sdk.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Analytics {

    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private String screen;

    Analytics() {
    }

    public void track(String eventName) {
        events.add(eventName);
        Log.i(WebEngage.TAG, "track " + eventName);
    }

    public void track(String eventName, Map<String, ? extends Object> attributes) {
        events.add(eventName);
        Log.i(WebEngage.TAG, "track " + eventName + " " + attributes);
    }

    public void screenNavigated(String screenName) {
        screen = screenName;
        Log.i(WebEngage.TAG, "screen " + screenName);
    }
}
