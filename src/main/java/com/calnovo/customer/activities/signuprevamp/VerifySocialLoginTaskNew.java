/*
 * Fills device and app details into a Customer and sends it through the customer API's
 * sign-up-or-sign-in call, using the ObservableUtils IO scheduler transformer. A progress dialog
 * is created when the task is constructed. onExecute shows it on subscription, and it is dismissed
 * as soon as onNext or onError runs. A successful response is written into LoginPreferences and
 * PreferencesStorage before being handed to onSuccessResponse. Failed responses and thrown errors
 * are turned into integer codes for onError.
 */
package com.calnovo.customer.activities.signuprevamp;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.calnovo.customer.BuildConfig;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.api.CountryCodes;
import com.calnovo.customer.api.RegistrationResponse;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.entity.Customer;
import com.calnovo.utils.ProgressDialogFactory;

import java.io.IOException;
import java.lang.reflect.Field;

import retrofit2.HttpException;

import rx.Observer;

public abstract class VerifySocialLoginTaskNew {

    private static final String TAG = VerifySocialLoginTaskNew.class.getSimpleName();
    /**
     * One dialog per task instance. The null checks below cover the factory returning null.
     */
    private Dialog progressDialog;
    private Context context;

    public static final int GENERIC_ERROR_CODE = 0;
    public static final int EMAIL_TAKEN_ERROR_CODE = 1;
    public static final int PHONE_TAKEN_ERROR_CODE = 2;
    public static final int PHONE_NOT_VERIFIED_ERROR_CODE = 3;
    public static final int REFERRAL_INVALID_ERROR_CODE = 4;
    public static final int NO_INTERNET_ERROR_CODE = 5;
    public static final int ACCOUNT_EXCEEDED_ERROR_CODE = 403;
    public static final int INTERNAL_SERVER_ERROR_CODE = 500;

    public static final String EMAIL_ERROR = "email";
    public static final String PHONE_ERROR = "phone";
    public static final String REFERRER_ERROR = "referrer_code";

    public VerifySocialLoginTaskNew(Context context) {
        this.context = context;
        // The dialog comes from ProgressDialogFactory at construction, so building a task creates
        // its dialog before any request is made.
        progressDialog = ProgressDialogFactory.showSimpleProgressDialog(context);
    }

    /**
     * Returns once the request is subscribed; the outcome arrives later through the callbacks. The
     * passed customer is modified in place.
     */
    public void SignInCustomer(Customer customer, Api api, LoginPreferences loginPreferences, PreferencesStorage mPreferencesStorage) {

        boolean areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Look up the code name of the running SDK version
        String codeName = "";
        // codeName is set before the value check, so it ends as the matching field's name, or as
        // the last field visited if none matches. A getInt failure leaves var at -1, which never
        // matches SDK_INT.
        for(Field f : Build.VERSION_CODES.class.getFields()){
            codeName = f.getName();
            int var = -1;
            try {
                var = f.getInt(new Object());
            } catch (IllegalArgumentException | IllegalAccessException | NullPointerException e) {
                e.printStackTrace();
            }
            if(var ==  Build.VERSION.SDK_INT){
                break;
            }
        }

        customer.setDeviceId(androidId);
        String osVer = Build.VERSION.RELEASE;
        customer.setOs("android");
        customer.setAppVersion(BuildConfig.VERSION_CODE);
        customer.setAreNotificationsEnabled(areNotificationsEnabled);
        // Gives a value such as "9 (P)": the release, then the code name in parentheses.
        customer.setOsVersion(osVer + " (" + codeName + ")");


        // doOnSubscribe runs onExecute, which shows the dialog, when subscribe is called and
        // before the response arrives.
        api.getCustomerApi().
                signUpOrSignInCustomer(customer)
                .compose(ObservableUtils.<RegistrationResponse>applyIoSchedulers())
                .doOnSubscribe(this::onExecute).subscribe(new Observer<RegistrationResponse>() {
            @Override public void onCompleted() {}

            @Override public void onNext(RegistrationResponse response) {
                // The dialog is dismissed before the response is examined, so it is already gone
                // by the time onSuccessResponse or onError runs.
                if (progressDialog !=  null && progressDialog.isShowing())
                    progressDialog.dismiss();
                Log.d("SignCustomerTask","Customer Signup is being submitted");
                if (response != null) {
                    // Both an empty errors string and a true status are required; otherwise the
                    // failure branch maps the message to a code.
                    if (TextUtils.isEmpty(response.getErrors()) && response.getStatus()) {
                        loginPreferences.setAccount(response);
                        MyWebengage.login(loginPreferences);
                        String preferredCity = response.getPreferredCity();
                        // An empty or null preferred city falls back to the response's city.
                        if (TextUtils.isEmpty(preferredCity)) {
                            loginPreferences.setPreferredCity(response.getCity());
                        } else {
                            loginPreferences.setPreferredCity(preferredCity);
                        }
                        loginPreferences.setCity(response.getCity());
                        // The country code is saved only when a country is present, with a "+"
                        // prefix, so "91" is stored as "+91".
                        if (response.getCountry() != null) {
                            final String countryCodeFromCountryName = CountryCodes.getCountryCodeFromCountryName(context,response.getCountry());
                            mPreferencesStorage.storeCountryCode(String.format("+%s", countryCodeFromCountryName));
                        }

                        mPreferencesStorage.setProfile(loginPreferences.getProfile());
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
                        // Called only after all preference writes above have finished.
                        onSuccessResponse(response);
                    } else {
                        if (!TextUtils.isEmpty(response.getMessage())) {
                            // A message containing "phone" in any letter case maps to
                            // PHONE_NOT_VERIFIED; any other message, or none, maps to GENERIC.
                            if (response.getMessage().toLowerCase().contains(PHONE_ERROR)) {
                                VerifySocialLoginTaskNew.this.onError(PHONE_NOT_VERIFIED_ERROR_CODE);

                            } else {
                                VerifySocialLoginTaskNew.this.onError(GENERIC_ERROR_CODE);
                            }
                        } else {
                            VerifySocialLoginTaskNew.this.onError(GENERIC_ERROR_CODE);
                        }
                    }
                } else {
                    Log.d(TAG, "Response is Null");
                    VerifySocialLoginTaskNew.this.onError(GENERIC_ERROR_CODE);
                }
            }

            @Override
            public void onError(Throwable e) {
                // The error path dismisses the dialog too, so it closes whichever callback fires.
                if (progressDialog !=  null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // IOException becomes NO_INTERNET. HttpException status 403 or 500 passes through,
                // and any other status becomes GENERIC. All other throwables become GENERIC.
                if (e instanceof IOException) {
                    VerifySocialLoginTaskNew.this.onError(NO_INTERNET_ERROR_CODE);
                } else if (e instanceof HttpException) {
                    switch (((HttpException) e).code()) {
                        case ACCOUNT_EXCEEDED_ERROR_CODE:
                            VerifySocialLoginTaskNew.this.onError(ACCOUNT_EXCEEDED_ERROR_CODE);
                            break;
                        case INTERNAL_SERVER_ERROR_CODE:
                            VerifySocialLoginTaskNew.this.onError(INTERNAL_SERVER_ERROR_CODE);
                            break;
                        default:
                            VerifySocialLoginTaskNew.this.onError(GENERIC_ERROR_CODE);
                            break;
                    }

                } else {
                    VerifySocialLoginTaskNew.this.onError(GENERIC_ERROR_CODE);
                }
            }
        });
    }

    /**
     * Package-private and not abstract. The isShowing check keeps a second subscription from
     * showing the same dialog again.
     */
    void onExecute() {
         if(progressDialog !=  null && !progressDialog.isShowing())
             progressDialog.show();

    }

    /**
     * Receives one of GENERIC, PHONE_NOT_VERIFIED, NO_INTERNET, ACCOUNT_EXCEEDED or
     * INTERNAL_SERVER, after the dialog has been dismissed.
     */
    protected abstract void onError(int errorCode);

    protected abstract void onSuccessResponse(RegistrationResponse preferencesStorage);
}
