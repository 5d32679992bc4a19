// Stand-in for the WebEngage SDK entry point com.webengage.sdk.android.WebEngage (the engagement /
// analytics service is not served here): keeps the config, the user, the analytics and the push
// registration id it is given, and logs them.
package com.webengage.sdk.android;

import android.util.Log;

public class WebEngage {

    static final String TAG = "WebEngage";

    private static final WebEngage INSTANCE = new WebEngage();

    private final User user = new User();
    private final Analytics analytics = new Analytics();
    private WebEngageConfig config;
    private String registrationId;

    public static WebEngage get() {
        return INSTANCE;
    }

    void engage(WebEngageConfig config) {
        this.config = config;
        Log.i(TAG, "engaged with " + config);
    }

    public User user() {
        return user;
    }

    public Analytics analytics() {
        return analytics;
    }

    public void setRegistrationID(String registrationId) {
        this.registrationId = registrationId;
        Log.i(TAG, "push registration id " + registrationId);
    }
}
