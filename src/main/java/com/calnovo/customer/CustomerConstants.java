package com.calnovo.customer;

/**
 * Web pages the app opens in its WebView: the terms, privacy and cancellation policies on the
 * web host (the one CalnovoApp sets as ApiConstants.API_WEB_URL).
 */
public final class CustomerConstants {

    private static final String WEB_BASE_URL = "https://busapp.example/";

    public static final String URL_TERMS = WEB_BASE_URL + "terms";
    public static final String URL_PRIVACY = WEB_BASE_URL + "privacy";
    public static final String URL_CANCEL_POLICY = WEB_BASE_URL + "cancellation-policy";

    private CustomerConstants() {
    }
}
