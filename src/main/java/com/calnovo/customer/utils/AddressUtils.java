package com.calnovo.customer.utils;

import android.location.Address;
import android.support.annotation.NonNull;

/**
 * Helpers for platform geocoder addresses.
 */
public final class AddressUtils {

    private AddressUtils() {
    }

    /**
     * The address lines joined with ", ", or the feature name when the address has no lines.
     */
    public static String addressToString(@NonNull Address address) {
        if (address.getMaxAddressLineIndex() < 0) {
            return address.getFeatureName();
        }
        StringBuilder text = new StringBuilder(address.getAddressLine(0));
        for (int line = 1; line <= address.getMaxAddressLineIndex(); line++) {
            text.append(", ").append(address.getAddressLine(line));
        }
        return text.toString();
    }
}
