/*
 * Runs a two-step password reset. In the first step the user enters an email and the server is
 * asked to send a reset code. In the second step the user enters that code plus a new password
 * twice. The steps are two layouts whose visibility is swapped: a successful code request or a tap
 * on the token text moves forward. Back, from the toolbar or the system, returns from step two to
 * step one and clears its fields, or finishes from step one. Each network call checks
 * connectivity, shows an overlay, runs on the io scheduler and handles results on the main thread.
 */
package com.calnovo.customer.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.R;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.models.ResetPassword;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.utils.ValidationUtils;
import com.calnovo.widget.ToastFactory;

import org.json.JSONObject;

import retrofit2.HttpException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ForgotPasswordActivity extends BaseCustomerActivity {

    String TAG = "ForgotPasswordActivity";

    private RelativeLayout emailLayout;
    private RelativeLayout passwordSetLayout;

    private TextInputLayout emailLabel;
    private EditText emailEt;
    private TextInputLayout newPasswordLabel;
    private EditText newPasswordEt;
    private TextInputLayout confirmPasswordLabel;
    private EditText confirmPasswordEt;
    private TextInputLayout resetCodeLabel;
    private EditText resetCodeEt;

    private ProgressBar mProgressBar;
    private ViewGroup mTransparentOverlay;

    /**
     * Filled by injection, which replaces the null initial value before any click can reach a
     * network call.
     */
    @Inject
    private Api mApi = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        emailLayout = (RelativeLayout) findViewById(R.id.email_layout);
        passwordSetLayout = (RelativeLayout) findViewById(R.id.password_set_layout);

        RelativeLayout imgBack =  (RelativeLayout) findViewById(R.id.imgBack);
        Button tokenSendBtn = (Button) findViewById(R.id.token_send_btn);
        Button passwordResetBtn = (Button) findViewById(R.id.password_reset_btn);
        TextView tokenTv = (TextView) findViewById(R.id.tokenTv);

        emailLabel = (TextInputLayout) findViewById(R.id.til_email);
        newPasswordLabel = (TextInputLayout) findViewById(R.id.new_password_til);
        confirmPasswordLabel = (TextInputLayout) findViewById(R.id.confirm_password_til);
        resetCodeLabel = (TextInputLayout) findViewById(R.id.reset_code_til);


        emailEt = (EditText) findViewById(R.id.et_email);
        newPasswordEt = (EditText) findViewById(R.id.new_password_et);
        confirmPasswordEt = (EditText) findViewById(R.id.confirm_password_et);
        resetCodeEt = (EditText) findViewById(R.id.reset_code_et);

        mTransparentOverlay = (ViewGroup) findViewById(R.id.transparent_overlay);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_general);
        // MULTIPLY tints the spinner's indeterminate drawable with the green colour resource.
        mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.MULTIPLY);

        // Only afterTextChanged does work: it clears the email error as soon as the user edits the
        // field.
        emailEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                emailLabel.setErrorEnabled(false);
            }
        });

        imgBack.setOnClickListener(v -> handleBackPress());
        // Lets a user who already has a code go straight to step two without sending a new
        // request.
        tokenTv.setOnClickListener(v -> {
            emailLayout.setVisibility(View.GONE);
            passwordSetLayout.setVisibility(View.VISIBLE);
        });
        tokenSendBtn.setOnClickListener(v -> {
            if (!validateEmail()) {
                return;
            }
            // validateEmail checks the raw text, while the request receives the trimmed value.
            sendResetCode(emailEt.getText().toString().trim());
        });
        // Checks run in order (reset code, new password, confirmation, then match) and stop at the
        // first failure. A single tap therefore sets at most one new error.
        passwordResetBtn.setOnClickListener(v -> {
            if (!validateResetCode()) {
                return;
            }
            if (!validatePassword(newPasswordEt, newPasswordLabel)) {
                return;
            }
            if (!validatePassword(confirmPasswordEt, confirmPasswordLabel)) {
                return;
            }
            // Both values are trimmed before comparison, so "abc12345 " and "abc12345" count as
            // equal.
            if (!newPasswordEt.getText().toString().trim().equals(confirmPasswordEt.getText().toString().trim())) {
                confirmPasswordLabel.setError(getString(R.string.mismatch_password_msg));
                return;
            }
            setNewPassword(resetCodeEt.getText().toString().trim(), newPasswordEt.getText().toString().trim());

        });

    }


    private void handleBackPress() {
        // A visible email layout means the user is on step one, so back leaves the screen.
        // Otherwise back returns to step one and empties the step-two fields.
        if (emailLayout.getVisibility() == View.VISIBLE) {
            finish();
        } else {
            emailLayout.setVisibility(View.VISIBLE);
            passwordSetLayout.setVisibility(View.GONE);
            resetCodeEt.setText("");
            newPasswordEt.setText("");
            confirmPasswordEt.setText("");
        }

    }

    private boolean validateEmail() {
        boolean result = true;

        // A failed check sets the missing-email message on the label and returns false.
        if (!ValidationUtils.isValidEmail(emailEt.getText())) {
            result = false;
            emailLabel.setError(getString(R.string.missing_email));
        } else {
            emailLabel.setErrorEnabled(false);
            // After the error is cleared, the hint style is reset to the normal label appearance.
            emailLabel.setHintTextAppearance(R.style.LabelHintAppearance);
        }
        return result;
    }

    private boolean validatePassword(EditText passwordEditText, TextInputLayout passwordLabel) {
        boolean result = true;
        final CharSequence password = passwordEditText.getText();
        // Needs at least 8 characters: 7 is rejected, 8 passes. Length is counted on trimmed
        // text.
        if (TextUtils.isEmpty(password) || password.toString().trim().length() <= 7) {
            result = false;
            passwordLabel.setError(getString(R.string.invalid_password));
        } else {
            passwordLabel.setErrorEnabled(false);
            passwordLabel.setHintTextAppearance(R.style.LabelHintAppearance);
        }

        return result;
    }

    private boolean validateResetCode() {
        boolean result = true;
        final CharSequence password = resetCodeEt.getText();

        // The code needs at least three characters, counted without trimming. "12" is rejected,
        // "123" passes, and so does "  1".
        if (TextUtils.isEmpty(password) || password.length() <= 2) {
            result = false;
            resetCodeLabel.setError(getString(R.string.missing_reset_code));
        } else {
            resetCodeLabel.setErrorEnabled(false);
            resetCodeLabel.setHintTextAppearance(R.style.LabelHintAppearance);
        }

        return result;
    }

    private void sendResetCode(String email) {
        // The keyboard is hidden and the overlay shown before the connectivity check, so the
        // offline branch must hide the overlay again.
        hideKeyboard();
        showProressDialog();
        if (NetworkUtils.isConnected(this)) {
            subscribe(mApi.getCustomerApi().getForgotPasswordResetCode(email)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Object>() {
                        @Override
                        public void onCompleted() {
                            hideProgressDialog();
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, " " + e);
                            hideProgressDialog();
                            // Every failure, whether network or server, shows the same "registered
                            // email" warning.
                            ToastFactory.showWarningToast(ForgotPasswordActivity.this, getString(R.string.enter_registered_email));
                        }

                        @Override
                        public void onNext(Object response) {
                            Log.d(TAG, " response " + response);
                            emailLayout.setVisibility(View.GONE);
                            passwordSetLayout.setVisibility(View.VISIBLE);
                        }
                    }));
        } else {
            hideProgressDialog();
            ToastFactory.showErrorToast(this, R.string.no_internet_connection);
        }
    }

    private void setNewPassword(String resetCode, String password) {
        hideKeyboard();
        showProressDialog();
        if (NetworkUtils.isConnected(this)) {
            subscribe(mApi.getCustomerApi().setNewPassword(new ResetPassword(resetCode, password))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Object>() {
                        @Override
                        public void onCompleted() {
                            hideProgressDialog();
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG + " newpass ", " " + e);
                            hideProgressDialog();
                            // Only HTTP errors are parsed. The body is read as text and parsed as
                            // a JSON object, and its "error" value becomes the toast. For example,
                            // {"error":"Invalid code"} shows "Invalid code". Other failures only
                            // hide the overlay.
                            if (e instanceof HttpException) {
                                try {
                                    String res = ((HttpException) e).response().errorBody().string();
                                    JSONObject obj = new JSONObject(res);
                                    if (obj.has("error")) {
                                        String errorMessage = obj.getString("error");
                                        ToastFactory.showErrorToast(ForgotPasswordActivity.this, errorMessage);
                                    }
                                } catch (Exception ex) {
                                    // error body missing or not JSON: no message to show
                                }
                            }
                        }

                        @Override
                        public void onNext(Object response) {
                            Log.d(TAG + " newpass ", " response " + response);
                            ToastFactory.showSuccessToast(ForgotPasswordActivity.this, getString(R.string.password_reset_done));
                            finish();
                        }
                    }));
        } else {
            hideProgressDialog();
            ToastFactory.showErrorToast(this, R.string.no_internet_connection);
        }
    }

    /**
     * The overlay is shown together with the spinner while a request is in progress.
     */
    private void showProressDialog() {
        mTransparentOverlay.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressDialog() {
        mTransparentOverlay.setVisibility(View.GONE);
    }

    /**
     * System back follows the same step-aware logic as the toolbar back button.
     */
    @Override
    public void onBackPressed() {
        handleBackPress();
    }

}
