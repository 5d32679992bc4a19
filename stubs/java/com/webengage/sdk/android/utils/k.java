// Stand-in for the WebEngage SDK helper com.webengage.sdk.android.utils.k (the SDK is not served
// here): request body encoding and response gzip detection.
package com.webengage.sdk.android.utils;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.Map;

public class k {

    /** A Map body as a JSON object. */
    public static String a(Map map) {
        return new JSONObject(map).toString();
    }

    /** True when the response body is gzip-encoded. */
    public static boolean a(HttpURLConnection connection) {
        return "gzip".equalsIgnoreCase(connection.getContentEncoding());
    }
}
