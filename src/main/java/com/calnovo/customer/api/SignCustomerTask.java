/*
 * Submits a customer signup through LoginManager and, when a response comes back, saves the
 * account into LoginPreferences and PreferencesStorage inside call(). onSuccess is empty, so all
 * saving happens in call; a null response stores nothing and returns null.
 */
package com.calnovo.customer.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.activities.signuprevamp.DialogApiAsyncTask;
import com.calnovo.entity.Customer;

public class SignCustomerTask extends DialogApiAsyncTask<RegistrationResponse> {

    @Inject
    private LoginManager loginManager;
    @Inject
    private PreferencesStorage mPreferencesStorage;
    @Inject
    private LoginPreferences prefs;

    private Customer customer;

    public SignCustomerTask(Context context, Customer customer) {
        super(context);

        this.customer = customer;
    }

    @Override
    public RegistrationResponse call() throws Exception {

        Log.d("SignCustomerTask", "Customer Signup is being submitted");

        RegistrationResponse response =  loginManager.registerOrUpdateCustomer(customer);

        if (response != null) {
            prefs.setAccount(response);
            String preferredCity = response.getPreferredCity();
            // Falls back to the plain city when the preferred city is null or empty; for example,
            // a preferred city "" with city "Pune" stores "Pune" as the preferred city.
            if (TextUtils.isEmpty(preferredCity)) {
                prefs.setPreferredCity(response.getCity());
            } else {
                prefs.setPreferredCity(preferredCity);
            }

            prefs.setCity(response.getCity());
            if (response.getCountry() != null) {
                // The looked-up calling code is stored with a leading "+", so a code of "91"
                // becomes "+91".
                String countryCallingCode = CountryCodes.getCountryCodeFromCountryName(getContext(), response.getCountry());
                mPreferencesStorage.storeCountryCode("+" + countryCallingCode);
            }
            // Runs after setAccount and the city setters, so it copies whatever profile
            // LoginPreferences holds once those have been applied.
            mPreferencesStorage.setProfile(prefs.getProfile());
            mPreferencesStorage.storeEmailID(response.getEmail());
            mPreferencesStorage.storeName(response.getName());
            mPreferencesStorage.storePhoneNumber(response.getPhone());
            mPreferencesStorage.storeCountry(response.getCountry());
            mPreferencesStorage.setServerBasedSuggestion(response.isServerBasedSuggestion());
            mPreferencesStorage.setHasOrders(response.hasOrders());
            mPreferencesStorage.setHoliday(response.getHoliday());
            mPreferencesStorage.setLastWorkingDay(response.getLastWorkingDay());
            mPreferencesStorage.setTwoColumn(response.isTwoColumn());
            mPreferencesStorage.setAssistancePhone(response.getAssistancePhone());
            mPreferencesStorage.setMandatoryCustomerFields(response.getMandatoryCustomerFields());
            return response;
        }
        return null;
    }

    @Override
    protected void onSuccess(RegistrationResponse response) throws Exception {

    }
}
