/*
 * Turns an incoming Uri into a screen launch. openDeepLink classifies the link by host, scheme and
 * last path segment, calls the matching Intents helper, and returns true only when a screen was
 * opened. Three families are checked in order: Google Maps links, links with the web scheme that
 * open in a web view, and links with the app scheme or either app host. Every path that opens a
 * screen, and every early failure inside the app-link branch, reports through logDeepLinkEvent,
 * which reads the AnalyticsProvider that openDeepLink stores on the instance first. Unmatched
 * links fall through to a single failure event at the end.
 */
package com.calnovo.customer.managers;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.models.CustomerProperties;

import java.util.HashMap;

public class DeepLinkManager {
    private static final String TAG = DeepLinkManager.class.getSimpleName();

    /**
     * A Uri with this scheme is treated as a wrapped web link whose remainder is opened in a web
     * view.
     */
    private static final String WEB_LINK_SCHEME = "web";

    private static final String CALNOVO_URL_HOST = "calnovo.in";

    private static final String CALNOVO_URL_HOST_2 = "www.calnovo.in";

    private static final String DEEP_LINK_SCHEME = "calnovo";

    private static final String DEEP_LINK_PATH_LOCATION = "location";
    private static final String DEEP_LINK_PATH_ROUTE = "route";
    private static final String DEEP_LINK_PATH_HISTORY = "history";
    private static final String DEEP_LINK_PATH_PAYMENT = "payment";
    private static final String DEEP_LINK_PATH_SUBSCRIPTION = "subscription";
    private static final String DEEP_LINK_PATH_SUBSCRIPTION_VALUE_PACK = "value_pack";
    private static final String DEEP_LINK_PATH_SUBSCRIPTION_EZ_PASS = "ez_pass";
    private static final String DEEP_LINK_PATH_SUBSCRIPTION_CORPORATE = "corporate";

    private static final String DEEP_LINK_PATH_CORPORATE = "corporate";
    private static final String DEEP_LINK_PATH_FAQ = "faq";
    private static final String DEEP_LINK_PATH_PROFILE = "profile";
    private static final String DEEP_LINK_PATH_REFERRAL = "referral";

    /**
     * The host and the last path segment must both match for the Google Maps branch to be taken.
     */
    private static final String GOOGLE_MAPS_HOST = "maps.google.com";
    private static final String GOOGLE_MAPS_PATH = "maps";

    private static final String GOOGLE_MAPS_QUERY = "q";
    /**
     * When this prefix occurs inside the q parameter, parsing starts at its position rather than
     * at the start of the value.
     */
    private static final String GOOGLE_MAPS_QUERY_LOCATION = "loc:";

    private static final String CALNOVO_QUERY_UPCOMING = "upcoming";
    private static final String CALNOVO_QUERY_REQUEST = "request";
    private static final String CALNOVO_QUERY_UNLOCK = "unlock";
    private static final String CALNOVO_QUERY_ORIGIN = "origin";
    private static final String CALNOVO_QUERY_DEST = "destination";


    /**
     * Set at the start of every openDeepLink call, so logDeepLinkEvent, which reads this field,
     * uses the provider passed to that call.
     */
    AnalyticsProvider mAnalyticsProvider;

    /**
     * Returns false for a null Uri, for malformed location links and for any link that no branch
     * recognises; otherwise it launches exactly one screen and returns true.
     */
    public boolean openDeepLink(Context context, Uri uri, PreferencesStorage storage, AnalyticsProvider mAnalyticsProvider) {
        this.mAnalyticsProvider = mAnalyticsProvider;
        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String lastPathSegment = uri.getLastPathSegment();
        String encodedQuery = uri.getEncodedQuery();
        // Splitting a path such as /subscription/value_pack on / yields an empty first element, so
        // that path gives three segments: "", subscription and value_pack.
        String[] segments = uri.getPath().split("/");

        Log.d(TAG, "uri " + uri);
        Log.d(TAG, " segments " + segments.length);

        Log.d(TAG, " lastPathSegment: " + lastPathSegment);
        Log.d(TAG, "scheme: " + scheme);
        Log.d(TAG, "host: " + host);
        Log.d(TAG, "encodedQuery: " + encodedQuery);


        // If the start screen is not NewTrip or the q parameter is absent, nothing returns in this
        // branch and control reaches the failure event at the end of the method.
        if (GOOGLE_MAPS_HOST.equals(host) && lastPathSegment != null
                && GOOGLE_MAPS_PATH.equals(lastPathSegment)) {

            if (CustomerProperties.ScreenType.NewTrip.equals(storage.getStartScreen())
                    && uri.getQueryParameterNames().contains(GOOGLE_MAPS_QUERY)) {
                String queryString = uri.getQueryParameter(GOOGLE_MAPS_QUERY);
                String locationString = queryString.substring(Math.max(queryString.indexOf(GOOGLE_MAPS_QUERY_LOCATION), 0));
                int index = locationString.indexOf(",");
                // Worked case: the value 12.9,77.6 has its comma at index 4, so latitude comes
                // from 12.9 and longitude from 77.6. With no comma the index is -1, Math.max turns
                // the latitude slice into an empty string that parseString maps to 0, and the
                // longitude slice becomes the whole value.
                double latitude = parseString(locationString.substring(0, Math.max(index, 0)));
                double longitude = parseString(locationString.substring(index + 1));
                LatLng locationLatLng = new LatLng(latitude, longitude);
                Log.d(TAG, "LocationString: " + locationString);
                if (encodedQuery != null && encodedQuery.indexOf(")") > encodedQuery.indexOf("(")) {
                    String locationName = encodedQuery.substring(encodedQuery.indexOf("(") + 1, encodedQuery.indexOf(")"));
                }
                logDeepLinkEvent(true, "PickupDestinationSelectActivity");
                Intents.openPickupDestinationSelectActivity(context, true, storage);
                return true;
            }

        } else if (WEB_LINK_SCHEME.equals(scheme)) {
            String url  = uri.toString().substring(6);
            logDeepLinkEvent(true, WEB_LINK_SCHEME);
            Intents.openWebViewActivity(context, url);
            return true;
        } else if (DEEP_LINK_SCHEME.equals(scheme) || CALNOVO_URL_HOST.equals(host) || CALNOVO_URL_HOST_2.equals(host)) {
            if (lastPathSegment == null) {
                logDeepLinkEvent(false, "");
                return false;
            }

            // Location links read origin first and fall back to destination. isOrigin records
            // which of the two supplied the value.
            if (DEEP_LINK_PATH_LOCATION.equals(lastPathSegment)) {
                Boolean isOrigin = true;
                String locationString = uri.getQueryParameter(CALNOVO_QUERY_ORIGIN);
                if (locationString == null) {
                    isOrigin = false;
                    locationString = uri.getQueryParameter(CALNOVO_QUERY_DEST);
                    if (locationString == null) {
                        logDeepLinkEvent(false, "");
                        return false;
                    }
                }
                int index = locationString.indexOf(",");
                double latitude;
                double longitude;
                try {
                    // A value with no comma makes index -1, so substring(0, -1) throws
                    // IndexOutOfBoundsException. Like a non-numeric part, that ends in a failure
                    // event and false.
                    latitude = Double.parseDouble(locationString.substring(0, index));
                    longitude = Double.parseDouble(locationString.substring(index + 1));
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    logDeepLinkEvent(false, "");
                    return false;
                }
                LatLng locationLatLng = new LatLng(latitude, longitude);
                Log.d(TAG, "LocationString: " + locationString);
                logDeepLinkEvent(true, DEEP_LINK_PATH_LOCATION);
                Intents.openNewBookingScreen(storage, context, true);
                return true;
            } else if (DEEP_LINK_PATH_ROUTE.equals(lastPathSegment)) {

                // Only the presence of a parameter counts, not its value. When both unlock and
                // request are present, unlock wins and isRequest stays false.
                Boolean isRequest = false;
                Boolean isUnlock = false;
                if (uri.getQueryParameter(CALNOVO_QUERY_UNLOCK) != null) {
                    isUnlock = true;
                } else if (uri.getQueryParameter(CALNOVO_QUERY_REQUEST) != null) {
                    isRequest = true;
                }
                logDeepLinkEvent(true, DEEP_LINK_PATH_ROUTE);
                Intents.openRoutesActivity(context, isRequest, isUnlock);
                return true;
            } else if (DEEP_LINK_PATH_HISTORY.equals(lastPathSegment)) {
                // The upcoming view opens whenever the upcoming parameter is present, whatever its
                // value.
                Boolean isUpcoming = false;
                if (uri.getQueryParameter(CALNOVO_QUERY_UPCOMING) != null) {
                    isUpcoming = true;
                }
                logDeepLinkEvent(true, DEEP_LINK_PATH_HISTORY);
                Intents.openOrderHistoryActivity(context, isUpcoming);
                return true;

            } else if (DEEP_LINK_PATH_PAYMENT.equals(lastPathSegment)) {
                logDeepLinkEvent(true, DEEP_LINK_PATH_PAYMENT);

                Intents.openPaymentActivity(context);

                return true;

            } else if (DEEP_LINK_PATH_SUBSCRIPTION.equals(lastPathSegment)) {
                logDeepLinkEvent(true, DEEP_LINK_PATH_SUBSCRIPTION);
                Intents.openEZPassesActivity(context);
                return true;
            }

            Log.d(TAG, "dlps, segments: subscription  , " + segments[segments.length - 2]);

            // Reached only when the last segment matched none of the screens above. value_pack and
            // ez_pass both open the all-plans screen, with its two flags set the opposite way
            // round.
            if (segments.length >= 2) {
                // look for these when segment length is >=2
                if (DEEP_LINK_PATH_SUBSCRIPTION_VALUE_PACK.equals(lastPathSegment)) {
                    logDeepLinkEvent(true, DEEP_LINK_PATH_SUBSCRIPTION_VALUE_PACK);
                    Intents.openAllPlansActivity(context, true, false);
                    return true;
                } else if (DEEP_LINK_PATH_SUBSCRIPTION_EZ_PASS.equals(lastPathSegment)) {
                    logDeepLinkEvent(true, DEEP_LINK_PATH_SUBSCRIPTION_EZ_PASS);
                    Intents.openAllPlansActivity(context, false, true);
                    return true;
                } else if (DEEP_LINK_PATH_SUBSCRIPTION_CORPORATE.equals(lastPathSegment)) {
                    logDeepLinkEvent(true, DEEP_LINK_PATH_SUBSCRIPTION_CORPORATE);
                    Intents.openCorporatePassHomeActivity(context);
                    return true;
                }
            }

            // Corporate opens the corporate pass home screen here too, so it works whatever the
            // segment count. faq, profile and referral need no minimum count.
            if (DEEP_LINK_PATH_SUBSCRIPTION_CORPORATE.equals(lastPathSegment)) {
                logDeepLinkEvent(true, DEEP_LINK_PATH_SUBSCRIPTION_CORPORATE);
                Intents.openCorporatePassHomeActivity(context);
                return true;
            } else if (DEEP_LINK_PATH_FAQ.equals(lastPathSegment)) {
                logDeepLinkEvent(true, DEEP_LINK_PATH_FAQ);
                Intents.openFaqsActivity(context);
                return true;
            } else if (DEEP_LINK_PATH_PROFILE.equals(lastPathSegment)) {
                logDeepLinkEvent(true, DEEP_LINK_PATH_PROFILE);
                Intents.openProfileActivity(context);
                return true;
            } else if (DEEP_LINK_PATH_REFERRAL.equals(lastPathSegment)) {
                logDeepLinkEvent(true, DEEP_LINK_PATH_REFERRAL);
                Intents.openInviteFriendActivity(context, false);
                return true;
            }
        }
        // Every unrecognised link ends here and logs one failure event when a provider was
        // supplied.
        if (mAnalyticsProvider != null) {
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.DEEPILINK_REDIRECTION_FALURE);
        }
        return false;
    }

    /**
     * Success events carry the deep-link type under SCREEN_DEEP_LINK_TYPE. Failure events carry no
     * parameters, so the empty type strings passed alongside false are never sent.
     */
    private void logDeepLinkEvent(boolean logSuccess, String deepLinkType) {
        if (logSuccess) {
            HashMap<Analytics.Parameter, String> params = new HashMap<>();
            params.put(Analytics.Parameter.SCREEN_DEEP_LINK_TYPE, deepLinkType);
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.DEEPILINK_REDIRECTION_SUCCESSFUL, params);
        } else {
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.DEEPILINK_REDIRECTION_FALURE);
        }
    }


    /**
     * Maps any string that Double.parseDouble rejects to 0 after logging the error, so a malformed
     * coordinate reads as 0 rather than failing the link; an empty string, for example, gives 0.
     */
    private static double parseString(@NonNull String data) {
        try {
            return Double.parseDouble(data);
        } catch (NumberFormatException e) {
            Log.e(TAG, "error parsing number", e);
        }
        return 0;
    }
}
