// Stand-in for the crash reporter com.crashlytics.android.Crashlytics (not served by any registry
// here): a kit for Fabric.with that keeps the user it is told of; its reports go to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private static String userIdentifier;
    private static String userName;
    private static String userEmail;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }

    /** Reports a caught exception as a non-fatal crash. */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal for user " + userIdentifier + " (" + userName + ", " + userEmail + ")", throwable);
    }
}
