package com.calnovo.customer;

/**
 * What Android's build generates for this app. CalnovoApp copies these values into ApiConstants
 * at start-up.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.calnovo.customer";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "production";
    public static final int VERSION_CODE = 145;
}
