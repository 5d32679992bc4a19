/*
 * Fills device and app details into a Customer, sends it through the customer API's
 * sign-up-or-sign-in call with the ObservableUtils IO scheduler transformer, and reports the
 * outcome through three abstract callbacks. onExecute runs when the request is subscribed. A
 * successful response is first written into LoginPreferences and PreferencesStorage, and only then
 * passed to onSuccess. Failed responses and thrown errors are turned into one of the integer codes
 * declared here and passed to onError.
 */
package com.calnovo.customer.activities.signuprevamp;

import android.app.Activity;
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
import com.calnovo.customer.api.SignCustomerTask;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.entity.Customer;

import java.io.IOException;
import java.lang.reflect.Field;

import retrofit2.HttpException;

import rx.Observable;
import rx.Observer;

public abstract class SignCustomerTaskNew {
    /**
     * Tag for the null-response log line; it is built from SignCustomerTask's simple name, not
     * this class's.
     */
    private static final String TAG = SignCustomerTask.class.getSimpleName();
    private Context context;
    private Activity activity;

    /**
     * The code paths below only ever pass GENERIC, PHONE_NOT_VERIFIED, NO_INTERNET,
     * ACCOUNT_EXCEEDED or INTERNAL_SERVER to onError.
     */
    public static final int GENERIC_ERROR_CODE = 0;
    public static final int EMAIL_TAKEN_ERROR_CODE = 1;
    public static final int PHONE_TAKEN_ERROR_CODE = 2;
    public static final int PHONE_NOT_VERIFIED_ERROR_CODE = 3;
    public static final int REFERRAL_INVALID_ERROR_CODE = 4;
    public static final int NO_INTERNET_ERROR_CODE = 5;
    /**
     * These two values are compared directly with the HttpException status code, so they must
     * equal the HTTP status numbers they match.
     */
    public static final int ACCOUNT_EXCEEDED_ERROR_CODE = 403;
    public static final int INTERNAL_SERVER_ERROR_CODE = 500;

    /**
     * PHONE_ERROR is searched for as a substring of the lowercased failure message: "Phone not
     * verified" becomes "phone not verified", which contains "phone" and yields code 3.
     */
    public static final String EMAIL_ERROR = "email";
    public static final String PHONE_ERROR = "phone";
    public static final String REFERRER_ERROR = "referrer_code";

    public SignCustomerTaskNew(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Returns as soon as the request is subscribed; results arrive later through the callbacks.
     * The passed customer is modified in place before sending. The subscription is not kept, so
     * this class cannot cancel it.
     */
    public void SignCustomer(Customer customer, Api api, LoginPreferences loginPreferences, PreferencesStorage mPreferencesStorage) {

        boolean areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Look up the code name of the running SDK version
        String codeName = "";
        // Walks the public fields of Build.VERSION_CODES. codeName is assigned before the value
        // check, so after the break it holds the matching field's name, and if nothing matches it
        // holds the last field visited. On a device whose SDK_INT is 28 the loop stops at the
        // field with value 28, such as P.
        for(Field f : Build.VERSION_CODES.class.getFields()){
            codeName = f.getName();
            int var = -1;
            try {
                // The fields are static, so the object argument is ignored. If getInt throws, var
                // stays -1, which never equals SDK_INT, so the loop moves on.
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
        // Produces the release plus code name, for example "9 (P)".
        customer.setOsVersion(osVer + " (" + codeName + ")");
        // doOnSubscribe makes onExecute run when subscribe is called, before any response arrives.
        Observable<RegistrationResponse> orderResponseObservable = api.getCustomerApi().
                signUpOrSignInCustomer(customer)
                .compose(ObservableUtils.<RegistrationResponse>applyIoSchedulers())
                .doOnSubscribe(this::onExecute);

        orderResponseObservable.subscribe(new Observer<RegistrationResponse>() {
            @Override public void onCompleted() {}

            @Override public void onNext(RegistrationResponse response) {
                Log.d("SignCustomerTask","Customer Signup is being submitted");
                if (response != null) {
                    // Success needs both an empty errors string and a true status; if either
                    // fails, the error branch runs.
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
                        // The country code is stored only when a country is present, with a "+"
                        // prefix: a lookup result of "91" is stored as "+91".
                        if (response.getCountry() != null) {
                            final String countryCodeFromCountryName = CountryCodes.getCountryCodeFromCountryName(context,response.getCountry());
                            mPreferencesStorage.storeCountryCode(String.format("+%s", countryCodeFromCountryName));
                        }

                        // The profile is read from loginPreferences after setAccount has run.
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
                        // onSuccess is called only after every preference above has been written.
                        onSuccess(response);
                    }  else {
                        // A non-empty message mentioning "phone" in any letter case gives
                        // PHONE_NOT_VERIFIED. Any other message, or none at all, gives GENERIC.
                        if (!TextUtils.isEmpty(response.getMessage())) {
                            if (response.getMessage().toLowerCase().contains(PHONE_ERROR)) {
                                SignCustomerTaskNew.this.onError(PHONE_NOT_VERIFIED_ERROR_CODE);

                            } else {
                                SignCustomerTaskNew.this.onError(GENERIC_ERROR_CODE);
                            }
                        } else {
                            SignCustomerTaskNew.this.onError(GENERIC_ERROR_CODE);
                        }
                    }
                } else {
                    Log.d(TAG, "Response is Null");
                    SignCustomerTaskNew.this.onError(GENERIC_ERROR_CODE);
                }
            }

            @Override
            public void onError(Throwable e) {
                // An IOException becomes NO_INTERNET. For an HttpException, status 403 and 500 are
                // passed through and any other status becomes GENERIC. Every other throwable
                // becomes GENERIC.
                if (e instanceof IOException) {
                    SignCustomerTaskNew.this.onError(NO_INTERNET_ERROR_CODE);
                } else if (e instanceof HttpException) {
                    switch (((HttpException) e).code()) {
                        case ACCOUNT_EXCEEDED_ERROR_CODE:
                            SignCustomerTaskNew.this.onError(ACCOUNT_EXCEEDED_ERROR_CODE);
                            break;
                        case INTERNAL_SERVER_ERROR_CODE:
                            SignCustomerTaskNew.this.onError(INTERNAL_SERVER_ERROR_CODE);
                            break;
                        default:
                            SignCustomerTaskNew.this.onError(GENERIC_ERROR_CODE);
                            break;
                    }

                } else {
                    SignCustomerTaskNew.this.onError(GENERIC_ERROR_CODE);
                }
            }
        });
    }

    /**
     * The callbacks are package-private, so subclasses must live in this package.
     */
    abstract void onError(int errorCode);

    abstract void onExecute();

    /**
     * Receives the same response whose fields were just stored.
     */
    abstract void onSuccess(RegistrationResponse preferencesStorage);
}
