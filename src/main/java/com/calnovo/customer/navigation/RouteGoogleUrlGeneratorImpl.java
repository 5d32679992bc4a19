package com.calnovo.customer.navigation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.navigation.RouteProvider;
import com.calnovo.utils.GoogleCryptoUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;

/**
 * Google Directions request URL. One instance builds one URL: RouteProvider takes a new one from
 * its Provider for every search. The paid request is signed with the client id and crypto key
 * that the server's customer properties deliver; the free request, or a paid one without those
 * credentials, carries the web API key instead. Nothing here is context-scoped, because
 * RouteProvider takes instances on its background thread.
 */
public class RouteGoogleUrlGeneratorImpl implements RouteProvider.UrlGenerator {

    /**
     * Host of the Google Maps web services. Static and not final, like ApiConstants.API_URL, so a
     * test can point it at a local server before the first request.
     */
    public static String GOOGLE_MAPS_API_URL = "https://maps.googleapis.com/";

    private static final String DIRECTIONS_PATH = "maps/api/directions/json";

    /**
     * US symbols keep the decimal separator a dot, which the "lat,lng" pair relies on.
     */
    private final DecimalFormat coordinateFormat = new DecimalFormat("#.######",
            new DecimalFormatSymbols(Locale.US));

    private final PreferencesStorage preferencesStorage;
    private final HttpUrl.Builder urlBuilder;
    private boolean freeApi;

    @Inject
    public RouteGoogleUrlGeneratorImpl(PreferencesStorage preferencesStorage) {
        this.preferencesStorage = preferencesStorage;
        this.urlBuilder = HttpUrl.parse(GOOGLE_MAPS_API_URL).newBuilder().addPathSegments(DIRECTIONS_PATH);
    }

    @NonNull
    @Override
    public RouteProvider.UrlGenerator mode(@NonNull RouteProvider.SearchData.TravelMode mode) {
        urlBuilder.addQueryParameter("mode", mode.getMode());
        return this;
    }

    @NonNull
    @Override
    public RouteProvider.UrlGenerator origin(@NonNull LatLng origin) {
        urlBuilder.addQueryParameter("origin", format(origin));
        return this;
    }

    @NonNull
    @Override
    public RouteProvider.UrlGenerator destination(@NonNull LatLng destination) {
        urlBuilder.addQueryParameter("destination", format(destination));
        return this;
    }

    /**
     * Sent as one "waypoints" parameter with the points joined by "|". Null or empty adds nothing.
     */
    @NonNull
    @Override
    public RouteProvider.UrlGenerator waypoints(@Nullable List<LatLng> waypoints) {
        if (waypoints != null && !waypoints.isEmpty()) {
            StringBuilder value = new StringBuilder();
            for (LatLng waypoint : waypoints) {
                if (value.length() > 0) {
                    value.append('|');
                }
                value.append(format(waypoint));
            }
            urlBuilder.addQueryParameter("waypoints", value.toString());
        }
        return this;
    }

    @NonNull
    @Override
    public RouteProvider.UrlGenerator useFreeApi() {
        freeApi = true;
        return this;
    }

    @NonNull
    @Override
    public RouteProvider.UrlGenerator departureTimeNow() {
        urlBuilder.addQueryParameter("departure_time", "now");
        return this;
    }

    @NonNull
    @Override
    public RouteProvider.UrlGenerator trafficModel(@TrafficModel int trafficModel) {
        switch (trafficModel) {
            case TRAFFIC_MODEL_OPTIMISTIC:
                urlBuilder.addQueryParameter("traffic_model", "optimistic");
                break;
            case TRAFFIC_MODEL_BEST_GUESS:
                urlBuilder.addQueryParameter("traffic_model", "best_guess");
                break;
            case TRAFFIC_MODEL_PESSIMISTIC:
                urlBuilder.addQueryParameter("traffic_model", "pessimistic");
                break;
        }
        return this;
    }

    /**
     * Call once, after every other parameter: the signature covers the query built so far.
     */
    @NonNull
    @Override
    public HttpUrl getUrl() {
        String clientId = preferencesStorage.getGoogleClientId();
        String cryptoKey = preferencesStorage.getGoogleCryptoKey();
        if (!freeApi && !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(cryptoKey)) {
            HttpUrl signed = GoogleCryptoUtils.getSignature(clientId, cryptoKey, urlBuilder.build());
            if (signed != null) {
                return signed;
            }
        }
        return urlBuilder.addQueryParameter("key", CalnovoApp.getInstance().getString(R.string.google_places_web_api_key)).build();
    }

    private String format(LatLng latLng) {
        return coordinateFormat.format(latLng.latitude) + "," + coordinateFormat.format(latLng.longitude);
    }
}
