// Stand-in for the WebEngage SDK HTTP method enum com.webengage.sdk.android.utils.a.e (the SDK is
// not served here). toString() gives the method name HttpURLConnection expects.
package com.webengage.sdk.android.utils.a;

public enum e {
    GET,
    POST,
    PUT,
    DELETE
}
