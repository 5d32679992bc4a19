/*
 * Single-method callback fired through onHomePressed, with no arguments and no result.
 */
package com.calnovo.customer.interfaces;

public interface HomePressedCallback {
    void onHomePressed();
}
