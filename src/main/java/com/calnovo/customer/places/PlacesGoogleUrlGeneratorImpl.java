package com.calnovo.customer.places;

import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.places.GooglePlacesImpl;

import okhttp3.HttpUrl;

/**
 * Places / Geocoding URL generator of the app: geocoding requests are signed with the client id
 * and crypto key that the server's customer properties deliver (map_client_id, google_crypto_key).
 */
public class PlacesGoogleUrlGeneratorImpl extends GooglePlacesImpl.UrlGenerator {

    /**
     * Host of the Google Maps web services. Static and not final, like ApiConstants.API_URL, so a
     * test can point it at a local server; its scheme, host and port replace those of every URL.
     */
    public static String GOOGLE_MAPS_API_URL = "https://maps.googleapis.com/";

    @Inject
    private PreferencesStorage preferencesStorage;

    @Override
    protected String getClientId() {
        return preferencesStorage.getGoogleClientId();
    }

    @Override
    protected String getCryptoKey() {
        return preferencesStorage.getGoogleCryptoKey();
    }

    /**
     * The host is swapped after signing, which is safe: the signature covers only path and query.
     */
    @Override
    public HttpUrl getUrl() {
        HttpUrl url = super.getUrl();
        HttpUrl base = HttpUrl.parse(GOOGLE_MAPS_API_URL);
        if (url == null || base == null) {
            return url;
        }
        return url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }
}
