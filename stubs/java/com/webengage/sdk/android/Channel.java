// Stand-in for the WebEngage SDK opt-in channels com.webengage.sdk.android.Channel (not served here).
package com.webengage.sdk.android;

public enum Channel {
    PUSH,
    SMS,
    EMAIL,
    IN_APP
}
