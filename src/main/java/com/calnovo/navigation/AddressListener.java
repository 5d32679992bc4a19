package com.calnovo.navigation;

import android.location.Address;

/**
 * Result of a reverse geocoding lookup (GetAddressesTask).
 */
public interface AddressListener {

    void onNewAddress(Address address);

    void onNoAddressFound();

    void onError();
}
