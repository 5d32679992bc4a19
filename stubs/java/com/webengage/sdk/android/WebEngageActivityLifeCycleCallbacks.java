// Stand-in for the WebEngage SDK lifecycle hook com.webengage.sdk.android
// .WebEngageActivityLifeCycleCallbacks (the SDK is not served here): hands the config to WebEngage
// and logs each activity start and stop as a session event.
package com.webengage.sdk.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class WebEngageActivityLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private int started;

    public WebEngageActivityLifeCycleCallbacks(Context context, WebEngageConfig config) {
        WebEngage.get().engage(config);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(WebEngage.TAG, "created " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0) {
            Log.i(WebEngage.TAG, "session start");
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(WebEngage.TAG, "resumed " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(WebEngage.TAG, "paused " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--started == 0) {
            Log.i(WebEngage.TAG, "session end");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.d(WebEngage.TAG, "saving state of " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(WebEngage.TAG, "destroyed " + activity.getClass().getSimpleName());
    }
}
