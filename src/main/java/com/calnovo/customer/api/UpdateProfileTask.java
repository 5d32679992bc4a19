/*
 * Sends profile changes for a Customer through LoginManager and writes the returned Profile into
 * LoginPreferences and PreferencesStorage. call() only makes the request; storing happens in
 * onSuccess, which does nothing when the profile is null.
 */
package com.calnovo.customer.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.calnovo.api.DialogApiAsyncTask;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.entity.Customer;
import com.calnovo.entity.Profile;

public class UpdateProfileTask extends DialogApiAsyncTask<Profile> {

    private static final String TAG = "UpdateProfileTask";

    @Inject
    private LoginManager loginManager;
    @Inject
    private LoginPreferences prefs;
    @Inject
    private PreferencesStorage mPreferencesStorage;

    private Customer customer;

    public UpdateProfileTask(Context context, Customer customer) {
        super(context);

        this.customer = customer;
    }

    @Override
    public Profile call() throws Exception {

        return loginManager.updateProfile(customer);
    }

    @Override
    protected void onSuccess(Profile profile) throws Exception {

        if (profile != null) {
            prefs.setProfile(profile);
            mPreferencesStorage.setProfile(profile);
            // Same fallback as signup: a null or empty preferred city is replaced by the city.
            String preferredCity = profile.getPreferredCity();
            if (TextUtils.isEmpty(preferredCity)) {
                prefs.setPreferredCity(profile.getCity());
            } else {
                prefs.setPreferredCity(preferredCity);
            }

            prefs.setCity(profile.getCity());
            // The calling code is only refreshed for a non-empty country, yet storeCountry below
            // still runs and stores that empty or null value.
            if (!TextUtils.isEmpty(profile.getCountry())) {
                String countryCallingCode = CountryCodes.getCountryCodeFromCountryName(context, profile.getCountry());
                mPreferencesStorage.storeCountryCode("+" + countryCallingCode);
            }
            mPreferencesStorage.storeEmailID(profile.getEmail());
            mPreferencesStorage.storeName(profile.getName());
            mPreferencesStorage.storePhoneNumber(profile.getPhone());
            mPreferencesStorage.storeCountry(profile.getCountry());
            // The invite code goes only to LoginPreferences, not to PreferencesStorage.
            prefs.setInviteCode(profile.getInviteCode());
        }
    }
}
