/*
 * Single-method listener handed a String named otp through onMessageReceived.
 */
package com.calnovo.customer.interfaces;

public interface SmsListener {
    void onMessageReceived(String otp);
}
