// Stand-in for the WebEngage SDK constants com.webengage.sdk.android.utils.WebEngageConstant (the
// SDK is not served here).
package com.webengage.sdk.android.utils;

public class WebEngageConstant {
    /** TrafficStats tag of the SDK's network traffic. */
    public static final int a_3 = 0x5745;
}
