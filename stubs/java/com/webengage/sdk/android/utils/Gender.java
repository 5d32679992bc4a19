// Stand-in for the WebEngage SDK enum com.webengage.sdk.android.utils.Gender (not served here).
package com.webengage.sdk.android.utils;

public enum Gender {
    MALE,
    FEMALE
}
