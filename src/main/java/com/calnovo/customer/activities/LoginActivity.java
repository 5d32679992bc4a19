/*
 * Login screen: it takes an email and password, checks them locally, then sends a Customer built
 * from those fields and some device details to the customer API with RxJava. The request runs on
 * the io scheduler and its results arrive on the main thread. A successful response is saved to
 * SharedPreferences, PreferencesStorage and LoginPreferences, then SplashActivity starts and this
 * screen finishes. Failures, including having no connection, are logged through MyWebengage and
 * shown as a popup or a toast depending on the server's error JSON. The login and sign-up buttons
 * both reset the NewPerson singleton before use, and the forgot-password row opens its own screen.
 */
package com.calnovo.customer.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.calnovo.customer.BuildConfig;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api.RegistrationResponse;
import com.calnovo.customer.api.RegistrationResponseJsonParser;
import com.calnovo.customer.api2.Api;
import com.calnovo.entity.Customer;
import com.calnovo.entity.NewPerson;
import com.calnovo.entity.json.CustomerJsonParser;
import com.calnovo.http.HttpHandler;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.utils.ValidationUtils;
import com.calnovo.widget.ToastFactory;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.HttpException;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseCustomerActivity {

    @InjectView(R.id.rl_forgot_password)
    private RelativeLayout mForgotPasswordContainer;
    @InjectView(R.id.et_email)
    private EditText mEmail;

    @InjectView(R.id.til_email)
    private TextInputLayout mEmailLabel;

    @InjectView(R.id.et_password)
    private EditText mPassword;

    @InjectView(R.id.til_password)
    private TextInputLayout mPasswordLabel;

    @InjectView(R.id.btn_login)
    private Button mLogin;

    @InjectView(R.id.btn_sign_up)
    private Button mSignUp;

    @InjectView(R.id.pb_general)
    private ProgressBar mProgressBar;

    @InjectView(R.id.transparent_overlay)
    private ViewGroup mTransparentOverlay;

    @Inject
    private PreferencesStorage preferencesStorage = null;


    @Inject
    private LoginPreferences mLoginPreferences = null;


    @Inject
    private Api mApi = null;
    @Inject
    private HttpHandler httpHandler    = null;

    @Inject
    private CustomerJsonParser customerJsonParser = null;

    @Inject
    private RegistrationResponseJsonParser registrationResponseJsonParser = null;
    private NewPerson mPerson = NewPerson.getInstance();
    @Inject
    private AnalyticsProvider mAnalyticsProvider;
    private Uri intentData;
    String TAG = "LoginActivity";
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = this;
        // Screen-open analytics are skipped when no provider was injected, because this field has
        // no fallback.
        if (this.mAnalyticsProvider != null) {
            mAnalyticsProvider.startLogOpenScreen("Login screen");
            this.mAnalyticsProvider.logOpenScreenEvent("Login Screen");
        }
        // MULTIPLY blends the green colour into the spinner's indeterminate drawable, tinting it
        // without replacing the drawable.
        this.mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.MULTIPLY);
        // The lambdas below use this named local, which is the same object as this.
        final LoginActivity loginActivity = this;

        // Login resets the NewPerson singleton and marks it "manual" before checking the fields. A
        // bad email shows the inline error set by validateEmail, and an empty password shows a
        // toast instead. attemptLogin runs only when both checks pass.
        mLogin.setOnClickListener(v -> {
            NewPerson.destroy();
            NewPerson.getInstance().oauthType = "manual";
            Intents.openGreetingScreen(loginActivity, null);
            loginActivity.hideKeyboard();
            if (loginActivity.validateEmail()) {
                if (loginActivity.validatePassword()) {
                    loginActivity.attemptLogin();
                } else {
                    ToastFactory.showErrorToast(loginActivity, loginActivity.getString(R.string.enter_password));
                }
            }
        });

        mForgotPasswordContainer.setOnClickListener(v-> startActivity(new Intent(loginActivity,ForgotPasswordActivity.class)));

        // Sign-up also takes a freshly reset NewPerson marked "manual", so profile verification
        // starts from a new instance.
        mSignUp.setOnClickListener(v-> {
            Log.i("Click action","click signup");
            NewPerson.destroy();
            NewPerson.getInstance().oauthType = "manual";
            Intents.openProfileVerificationActivity(loginActivity, null);
        });
    }


    /**
     * On a valid email, any earlier error is cleared and the normal hint style restored; otherwise
     * the missing_email error appears under the field. Either way the boolean tells the click
     * handler whether to go on.
     */
    private boolean validateEmail() {
        if (ValidationUtils.isValidEmail(this.mEmail.getText())) {
            this.mEmailLabel.setErrorEnabled(false);
            this.mEmailLabel.setHintTextAppearance(R.style.LabelHintAppearance);
            return true;
        }
        this.mEmailLabel.setError(getString(R.string.missing_email));
        return false;
    }

    /**
     * Any non-empty text passes. For example, a single space passes here, but attemptLogin trims
     * it and sends "".
     */
    private boolean validatePassword() {
        CharSequence text = this.mPassword.getText();
        if (TextUtils.isEmpty(text) || text.length() < 1) {
            return false;
        }
        return true;
    }

    /**
     * Builds the login payload: email and password trimmed, login type fixed at "1", os fixed at
     * "android", the app's version code, the device's Settings.Secure ANDROID_ID, model,
     * manufacturer and whether notifications are enabled. The overlay is shown before the
     * connectivity check, so both branches must hide it again.
     */
    private void attemptLogin() {
        String email = this.mEmail.getText().toString().trim();
        String pass = this.mPassword.getText().toString().trim();
        Customer customer = new Customer();
        customer.setEmail(email);
        customer.setPass(pass);
        customer.setTypeLogin("1");
        customer.setAppVersion(BuildConfig.VERSION_CODE);
        String android_id = Settings.Secure.getString(this.mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        customer.setDeviceId(android_id);
        String osName = "android";
        customer.setOs(osName);
        customer.setModel(Build.MODEL);
        customer.setManufacture(Build.MANUFACTURER);
        customer.setAreNotificationsEnabled(NotificationManagerCompat.from(this).areNotificationsEnabled());
        showProressDialog();
        // When offline, no request is made: the event is logged with code -1, the overlay hidden
        // and a toast shown.
        if (!NetworkUtils.isConnected(this)) {
            MyWebengage.logErrorWebenaggeevent(-1, getResources().getString(R.string.no_internet_connection));
            hideProgressDialog();
            ToastFactory.showErrorToast(this, R.string.no_internet_connection);
        } else {
            // Because of subscribeOn(io) with observeOn(main), the callbacks below can touch
            // views. A success gives onNext and then onCompleted; a failure gives only onError.
            this.mApi.getCustomerApi().loginCustomer(customer).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<RegistrationResponse>() {
                @Override
                public void onCompleted() {
                    // onNext has already stored the account and finished the activity by the time
                    // this runs; this only removes the overlay.
                    LoginActivity.this.hideProgressDialog();
                }

                @Override
                public void onError(Throwable e) {
                    Log.e(LoginActivity.this.TAG, "1 " + e);
                    LoginActivity.this.hideProgressDialog();
                    try {
                        // Only an HttpException carries a server error body to parse; any other
                        // throwable gets the generic email_login_error message.
                        if (e instanceof HttpException) {
                            HttpException httpException = (HttpException) e;
                            ResponseBody body = httpException.response().errorBody();
                            String errorBody = body.string();
                            Log.e(LoginActivity.this.TAG, "-1 " + errorBody);
                            Log.e(LoginActivity.this.TAG, "2 " + errorBody);
                            // Expects a body shaped like {"errors":{"message":...,"title":...}}.
                            // getJSONObject throws if "errors" is missing or not an object, and
                            // the catch below then shows the generic error.
                            JSONObject errors = new JSONObject(errorBody).getJSONObject("errors");
                            if (errors != null && errors.has("message")) {
                                String message = errors.getString("message");
                                MyWebengage.logErrorWebenaggeevent(httpException.code(), message);
                                String title = "";
                                if (errors.has("title")) {
                                    title = errors.getString("title");
                                }
                                // A titled error is shown as a popup, otherwise as a toast
                                if (title != null && !title.isEmpty()) {
                                    // The popup has a single OK button, no "no" button, and
                                    // is_cancel false.
                                    Intent intent = new Intent(LoginActivity.this, GenericPopup.class);
                                    intent.putExtra("btn_yes", true);
                                    intent.putExtra("yes_btn_txt",
                                            LoginActivity.this.getResources().getString(R.string.ok));
                                    intent.putExtra("btn_no", false);
                                    intent.putExtra("is_cancel", false);
                                    intent.putExtra("title", title);
                                    intent.putExtra("mess", message);
                                    LoginActivity.this.startActivity(intent);
                                } else {
                                    ToastFactory.showErrorToast(LoginActivity.this, message);
                                }
                            } else {
                                // An errors object without "message" is logged with the HTTP code
                                // and shown as the generic email error.
                                MyWebengage.logErrorWebenaggeevent(httpException.code(),
                                        LoginActivity.this.getString(R.string.email_login_error));
                                ToastFactory.showErrorToast(LoginActivity.this,
                                        LoginActivity.this.getString(R.string.email_login_error));
                            }
                        } else {
                            MyWebengage.logErrorWebenaggeevent(-1,
                                    LoginActivity.this.getString(R.string.email_login_error));
                            ToastFactory.showErrorToast(LoginActivity.this,
                                    LoginActivity.this.getString(R.string.email_login_error));
                        }
                    } catch (Exception ex) {
                        // Reached when reading the body or parsing the JSON fails. It falls back
                        // to code -1 and the generic email error, like a non-HTTP failure.
                        MyWebengage.logErrorWebenaggeevent(-1, LoginActivity.this.getString(R.string.email_login_error));
                        Log.e(LoginActivity.this.TAG, ex.getMessage());
                        LoginActivity activity = LoginActivity.this;
                        ToastFactory.showErrorToast(activity, activity.getString(R.string.email_login_error));
                    }
                }

                @Override
                public void onNext(RegistrationResponse registrationResponse) {
                    // The whole response goes to setAccount, which stores it and leaves this
                    // screen.
                    Log.d(LoginActivity.this.TAG, " response " + registrationResponse);
                    LoginActivity.this.setAccount(registrationResponse);
                }
            });
        }
    }

    /**
     * Opens GenericPopup with the info title and a refer_ok button, waiting for a result under
     * PopupSms.CLOSE_POPUP_SMS, and uses the bottom-in/top-out slide.
     */
    private void showPopup(String msg) {
        Intent intent = new Intent(this, GenericPopup.class);
        intent.putExtra("btn_yes", true);
        intent.putExtra("yes_btn_txt", getString(R.string.refer_ok));
        intent.putExtra("btn_no", false);
        intent.putExtra("title", getString(R.string.info_title));
        intent.putExtra("mess", msg);
        intent.putExtra("is_cancel", false);
        startActivityForResult(intent, PopupSms.CLOSE_POPUP_SMS);
        overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
    }

    private void showProressDialog() {
        this.mTransparentOverlay.setVisibility(View.VISIBLE);
        this.mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressDialog() {
        this.mTransparentOverlay.setVisibility(View.GONE);
    }

    /**
     * Writes city and preferred_city into a private SharedPreferences file; apply() commits them
     * in memory at once and writes to disk in the background. Next it copies phone, suggestion,
     * order, holiday and layout flags into PreferencesStorage and hands the whole response to
     * LoginPreferences. MyWebengage.login then reads LoginPreferences, so setAccount must run
     * first. Finally SplashActivity is started and this activity is finished, so Back does not
     * return to login.
     */
    private void setAccount(RegistrationResponse registrationResponse) {
        SharedPreferences.Editor editor = getSharedPreferences("com.taxipixi.taxiexchange.login", Context.MODE_PRIVATE).edit();
        editor.putString("city", registrationResponse.getCity());
        editor.putString("preferred_city", registrationResponse.getPreferredCity());
        editor.apply();
        this.preferencesStorage.storePhoneNumber(registrationResponse.getPhone());
        this.preferencesStorage.setServerBasedSuggestion(registrationResponse.isServerBasedSuggestion());
        this.preferencesStorage.setHasOrders(registrationResponse.hasOrders());
        this.preferencesStorage.setHoliday(registrationResponse.getHoliday());
        this.preferencesStorage.setLastWorkingDay(registrationResponse.getLastWorkingDay());
        this.preferencesStorage.setTwoColumn(registrationResponse.isTwoColumn());
        this.mLoginPreferences.setAccount(registrationResponse);
        MyWebengage.login(this.mLoginPreferences);
        startActivity(new Intent(this,SplashActivity.class));
        finish();
    }
}
