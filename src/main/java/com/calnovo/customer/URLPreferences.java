/*
 * Decides which server the app talks to: one static URLPreferences holds the API base and the web
 * base, and ServerEndpointUtil lets a caller pick one of ten named environments or supply two URLs
 * by hand. A choice can be made only while no instance exists. Otherwise getInstance rebuilds the
 * instance from the stored keys, or throws IOException when either key is missing. Every
 * constructor call writes both keys and overwrites the static ENDPOINT_URL and WEB_URL, which the
 * getters read.
 */
package com.calnovo.customer;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the API and web base URLs for the app. Both are written to the "calnovo_preferences" file,
 * so a choice survives restarts and getInstance() can rebuild from it.
 */
public class URLPreferences {
    /**
     * The single instance; it is set by getInstance or setEndpoitURL, and while it is non-null any
     * further selection throws.
     */
    private static URLPreferences mInstance;
    private static final String ERROR_URL_SET = "The EndPoint URL can be set only once";
    private static final String ERROR_NO_URL = "The EndPoint URL is not set";

    /**
     * Static rather than per instance, so getAPIURL and getWebBase return whatever the most recent
     * constructor wrote, even one whose object was discarded, as in manualSetEndpoitURL.
     */
    private static String ENDPOINT_URL;
    private static String WEB_URL;


    /**
     * Both keys go through one editor, each with an asynchronous apply. The disk write may finish
     * after this returns, but the in-memory preferences already hold the new values.
     */
    private URLPreferences(String endPointURL, String webURL){
        SharedPreferences prefs = CalnovoApp.getInstance().getSharedPreferences("calnovo_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("api_url", endPointURL).apply();
        editor.putString("api_web_url", webURL).apply();
        ENDPOINT_URL = endPointURL;
        WEB_URL = webURL;
    }

    /**
     * Lazy: the first call reads both keys and throws IOException with ERROR_NO_URL if either is
     * null, so on a fresh install an endpoint must be chosen first. Rebuilding through the
     * constructor writes the same values back. Later calls return the cached instance without
     * reading preferences.
     */
    public static URLPreferences getInstance() throws IOException {
        if (mInstance == null) {
            SharedPreferences prefs = CalnovoApp.getInstance().getSharedPreferences("calnovo_preferences", Context.MODE_PRIVATE);
            String endPointURL = prefs.getString("api_url", null);
            String webURL = prefs.getString("api_web_url", null);
            if (endPointURL != null && webURL != null) {
                mInstance = new URLPreferences(endPointURL, webURL);
            } else {
                throw new IOException(ERROR_NO_URL);
            }
        }
        return mInstance;
    }

    public String getAPIURL(){
        return ENDPOINT_URL;
    }

    public String getWebBase(){
        return WEB_URL;
    }

    public static class ServerEndpointUtil {
        static final String PRODUCTION_NAME = "production";
        static final String PRODUCTION_URL = "https://api.ridesvc.example/";
        static final String PRODUCTION_WEB_URL = "https://ridesvc.example/";
        static final String NIKHIL_NAME = "dev4 beta";
        static final String NIKHIL_BETA_URL = "https://dev4.beta.ridesvc.example/";
        static final String NIKHIL_BETA_WEB_URL = "https://beta.ridesvc.example/";
        static final String YACOBUS_NAME = "dev1 beta";
        static final String YACOBUS_BETA_URL = "https://dev1.beta.ridesvc.example/";
        static final String YACOBUS_BETA_WEB_URL = "https://beta.ridesvc.example/";
        static final String HARSH_NAME = "dev2 beta";
        static final String HARSH_BETA_URL = "https://dev2.beta.ridesvc.example/";
        static final String HARSH_BETA_WEB_URL = "https://beta.ridesvc.example/";
        static final String IVAN_NAME = "dev3 beta";
        static final String IVAN_BETA_URL = "https://dev3.beta.ridesvc.example/";
        static final String IVAN_BETA_WEB_URL = "https://beta.ridesvc.example/";
        static final String BETA_NAME = "beta";
        static final String BETA_URL = "https://beta.ridesvc.example/";
        static final String BETA_WEB_URL = "https://beta.ridesvc.example/";
        static final String ALPHA_NAME = "alpha";
        static final String ALPHA_URL = "https://alpha.ridesvc.example/";
        static final String ALPHA_WEB_URL = "https://alpha.ridesvc.example/";
        static final String STAGING_NAME = "staging";
        static final String STAGING_URL = "https://staging.ridesvc.example/";
        static final String STAGING_WEB_URL = "https://staging.ridesvc.example/";
        static final String DELTA_NAME = "delta";
        static final String DELTA_URL = "https://delta.ridesvc.example/";
        static final String DELTA_WEB_URL = "https://delta.ridesvc.example/";
        static final String GAMMA_NAME = "gamma beta";
        static final String GAMMA_URL = "https://gamma.beta.ridesvc.example/";
        static final String GAMMA_WEB_URL = "https://beta.ridesvc.example/";

        /**
         * Returns a new list of the ten option names on each call, with production last. The order
         * differs from the switch below, but every name in the list has a case there.
         */
        public static List<String> getURLOptions(){
            List<String> strings = new ArrayList<>();
            strings.add(ALPHA_NAME);
            strings.add(BETA_NAME);
            strings.add(YACOBUS_NAME);
            strings.add(HARSH_NAME);
            strings.add(IVAN_NAME);
            strings.add(NIKHIL_NAME);
            strings.add(GAMMA_NAME);
            strings.add(STAGING_NAME);
            strings.add(DELTA_NAME);
            strings.add(PRODUCTION_NAME);
            return strings;
        }

        /**
         * Throws IOException with ERROR_URL_SET once an instance exists, so the environment can
         * only be chosen before the first successful getInstance. A name matches a case only by
         * its exact string; for example, "dev2 beta" pairs the dev2 API base with the shared beta
         * web base. Any unknown name falls back to the plain beta pair, and a null option throws
         * NullPointerException from the string switch.
         */
        public static void setEndpoitURL(String option) throws IOException {
            if (mInstance != null)
                throw new IOException(ERROR_URL_SET);

            switch (option) {
                case YACOBUS_NAME:
                    mInstance = new URLPreferences(YACOBUS_BETA_URL, YACOBUS_BETA_WEB_URL);
                    break;
                case HARSH_NAME:
                    mInstance = new URLPreferences(HARSH_BETA_URL, HARSH_BETA_WEB_URL);
                    break;
                case IVAN_NAME:
                    mInstance = new URLPreferences(IVAN_BETA_URL, IVAN_BETA_WEB_URL);
                    break;
                case NIKHIL_NAME:
                    mInstance = new URLPreferences(NIKHIL_BETA_URL, NIKHIL_BETA_WEB_URL);
                    break;
                case BETA_NAME:
                    mInstance = new URLPreferences(BETA_URL, BETA_WEB_URL);
                    break;
                case ALPHA_NAME:
                    mInstance = new URLPreferences(ALPHA_URL, ALPHA_WEB_URL);
                    break;
                case PRODUCTION_NAME:
                    mInstance = new URLPreferences(PRODUCTION_URL, PRODUCTION_WEB_URL);
                    break;
                case STAGING_NAME:
                    mInstance = new URLPreferences(STAGING_URL, STAGING_WEB_URL);
                    break;
                case DELTA_NAME:
                    mInstance = new URLPreferences(DELTA_URL, DELTA_WEB_URL);
                    break;
                case GAMMA_NAME:
                    mInstance = new URLPreferences(GAMMA_URL, GAMMA_WEB_URL);
                    break;
                default:
                    mInstance = new URLPreferences(BETA_URL, BETA_WEB_URL);
                    break;
            }
        }

        /**
         * Takes both URLs as given, with no validation. Until getInstance has run, the guard
         * passes on every later call, and each call overwrites the stored keys and the static
         * fields.
         */
        public static void manualSetEndpoitURL(String apiURL, String webURL) throws IOException {
            if (mInstance != null)
                throw new IOException(ERROR_URL_SET);
            // Only persists the URLs; the instance is built lazily by getInstance()
            new URLPreferences(apiURL, webURL);
        }
    }

}
