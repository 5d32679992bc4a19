/*
 * Holds build-wide API settings: server base URLs, service keys, the app version string, dump and
 * server address file names, and the current build flavour and type. Every field except the two
 * file names is a non-final static, so other code can reassign it at runtime. The two enums map
 * each flavour or build type to a lowercase name and back through a lookup table.
 */
package com.calnovo.api;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public final class ApiConstants {

    public static String API_URL = "https://api.acmeride.example/";
    public static String API_WEB_URL = "https://acmeride.example/";
    public static String PUBNUB_PUBLISH_KEY = "YOUR_PUBNUB_PUBLISH_KEY";
    public static String PUBNUB_SUBSCRIBE_KEY = "YOUR_PUBNUB_SUBSCRIBE_KEY";
    public static String WEB_ENGAGE_LICENCE_KEY_STAGING = "YOUR_WEBENGAGE_LICENCE_KEY_STAGING";
    public static String WEB_ENGAGE_LICENCE_KEY_PROD = "YOUR_WEBENGAGE_LICENCE_KEY_PROD";

    public static String CURRENT_APP_VERSION = "0";

    public static final String API_DUMP_FILE = "calnovo_api_dump.txt";
    public static final String SERVER_IP_FILE = "calnovo_server_address.txt";

    /**
     * BUILD_FLAVOUR and BUILD_FLAVOUR_NAME are separate fields, as are BUILD_TYPE and
     * BUILD_TYPE_NAME; assigning one does not update its partner.
     */
    public static FLAVOUR BUILD_FLAVOUR = FLAVOUR.PRODUCTION;
    public static String BUILD_FLAVOUR_NAME = FLAVOUR.PRODUCTION.toString();
    public static BUILD BUILD_TYPE = BUILD.RELEASE;
    public static String BUILD_TYPE_NAME = BUILD.RELEASE.toString();


    public enum FLAVOUR {

        PRODUCTION("production"),
        DELTA("delta"),
        STAGING("staging"),
        BETA("beta"),
        ALPHA("alpha"),
        /**
         * The string form is "experiment", not the constant name, so
         * findFlavourType("experimental") returns null.
         */
        EXPERIMENTAL("experiment"),
        GAMMA("gamma");

        private final String name;
        private static final Map<String, FLAVOUR> valuesMap;

        static {
            // This runs after all constants are constructed, so values() is complete. Each name
            // maps to its constant, and a repeated name would keep only the last one.
            valuesMap = new HashMap<>();
            for (int i = 0; i < FLAVOUR.values().length; i++) {
                FLAVOUR value = FLAVOUR.values()[i];
                valuesMap.put(value.name, value);
            }
        }

        FLAVOUR(String name) {
            this.name = name;
        }

        /**
         * This overloads Object.equals rather than overriding it. It compares the stored lowercase
         * name, so DELTA.equals("delta") is true and a null argument gives false.
         */
        public boolean equals(String otherName) {
            return otherName != null && name.equals(otherName);
        }

        public boolean equals(FLAVOUR flavour) {
            return flavour != null && name.equals(flavour.name);
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Returns null for an unknown or null name, because the table holds no null key.
         */
        @Nullable
        public static FLAVOUR findFlavourType(@Nullable String name) {
            return valuesMap.get(name);
        }

    }

    public enum BUILD {

        DEBUG("debug"),
        EXPERIMENTAL("experiment"),
        RELEASE("release");

        private final String name;
        private static final Map<String, BUILD> valuesMap;

        static {
            valuesMap = new HashMap<>();
            for (int i = 0; i < BUILD.values().length; i++) {
                BUILD value = BUILD.values()[i];
                valuesMap.put(value.name, value);
            }
        }

        BUILD(String name) {
            this.name = name;
        }

        public boolean equals(String otherName) {
            return otherName != null && name.equals(otherName);
        }

        public boolean equals(BUILD build) {
            return build != null && name.equals(build.name);
        }

        @Override
        public String toString() {
            return name;
        }

        @Nullable
        public static BUILD findBuildType(@Nullable String name) {
            return valuesMap.get(name);
        }

    }

}
