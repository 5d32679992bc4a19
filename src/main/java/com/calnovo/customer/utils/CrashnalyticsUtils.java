package com.calnovo.customer.utils;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.entity.Customer;

import io.fabric.sdk.android.Fabric;

/**
 * Names the signed-in customer in crash reports. Crashlytics starts only when the app starts
 * online, so before that these calls do nothing.
 */
public final class CrashnalyticsUtils {

    private CrashnalyticsUtils() {
    }

    /**
     * For a signed-in customer: the customer id with the stored name and e-mail.
     */
    public static void setUserInfo(Context context, PreferencesStorage preferencesStorage, String customerId) {
        if (!Fabric.isInitialized()) {
            return;
        }
        Crashlytics.setUserIdentifier(customerId);
        Crashlytics.setUserName(preferencesStorage.getName());
        Crashlytics.setUserEmail(preferencesStorage.getEmailID());
    }

    /**
     * During a social sign-in, before the account exists: the name and e-mail the provider gave.
     */
    public static void setUserInfo(Context context, Customer customer) {
        if (!Fabric.isInitialized()) {
            return;
        }
        Crashlytics.setUserName(customer.getName());
        Crashlytics.setUserEmail(customer.getEmail());
    }
}
