package com.calnovo.customer.utils;

import android.text.TextUtils;

/**
 * Checks on the home and work addresses saved in the customer profile.
 */
public final class AddressSelectorUtils {

    private AddressSelectorUtils() {
    }

    /**
     * True when the address text and both coordinates are present. The coordinates are not
     * parsed here, so callers still meet text that is not a number.
     */
    public static boolean checkAddressValidation(String address, String latitude, String longitude) {
        return !TextUtils.isEmpty(address) && !TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude);
    }
}
