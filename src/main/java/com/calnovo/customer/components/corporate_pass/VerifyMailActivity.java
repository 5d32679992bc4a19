/*
 * Screen where a user submits a corporate email and then enters the verification code sent to it,
 * with VerifyMailPresenter handling each action. Buttons call presenter methods. The presenter
 * answers by switching the form between two states, showing popups or toasts, or opening the next
 * screen. In the submit state the email is editable and the alias suffix is shown; in the verify
 * state the email is locked and the code field and resend link are shown. Every launch method also
 * finishes this activity.
 */
package com.calnovo.customer.components.corporate_pass;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.squareup.picasso.Picasso;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.components.BaseRoboActivity;
import com.calnovo.customer.components.corporate_pass.widgets.ErrorDialog;
import com.calnovo.customer.components.corporate_pass.widgets.VerificationCodeDialog;
import com.calnovo.customer.components.corporate_pass.widgets.VerificationErrorDialog;
import com.calnovo.customer.models.Company;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.utils.ViewUtils;
import com.calnovo.widget.ToastFactory;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_corporate_pass_verify_mail)
public class VerifyMailActivity extends BaseRoboActivity<VerifyMailView, VerifyMailPresenter> implements VerifyMailView {

    @Inject
    private Provider<VerifyMailPresenter> presenter;
    @Inject
    PreferencesStorage preferencesStorage;

    @InjectView(R.id.progress_bar)
    private ProgressBar progressBar;
    @InjectView(R.id.logo)
    private ImageView logo;
    @InjectView(R.id.email)
    private EditText email;
    @InjectView(R.id.verification_code)
    private EditText code;
    @InjectView(R.id.verification_code_hint)
    private TextView codeHint;
    @InjectView(R.id.resend_verification_code)
    private View resendVerificationCode;
    @InjectView(R.id.submit)
    private Button submit;
    @InjectView(R.id.verify)
    private Button verify;
    @InjectView(R.id.email_alias)
    private TextView emailAlias;
    @InjectView(R.id.change_company)
    private View changeCompany;
    @InjectView(R.id.actions)
    private ViewGroup actions;
    @InjectView(R.id.need_help)
    private ViewGroup needHelp;
    @InjectView(R.id.edit_email)
    private ImageView editEmail;
    @InjectView(R.id.header)
    private HeaderWidget headerWidget;

    @NonNull
    @Override
    public VerifyMailPresenter createPresenter() {
        return presenter.get();
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        headerWidget.initialize(this, "single_mode", false, getString(R.string.corporate_pass_enter_email));

        submit.setOnClickListener(v -> submitMail());
        verify.setOnClickListener(v -> verifyCode());
        // Clears any typed code before asking the presenter to send a new one.
        resendVerificationCode.setOnClickListener(v -> {
            code.setText("");
            getPresenter().resendVerificationCode();
        });
        changeCompany.setOnClickListener(v -> getPresenter().changeCompany());
        editEmail.setOnClickListener(v -> getPresenter().onEditEmailClick());
        needHelp.setOnClickListener(v -> getPresenter().onNeedHelpClick());
    }

    @Override
    public void onBackPressed() {
        if (!headerWidget.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        headerWidget.onDestroy();
    }

    @NonNull
    @Override
    public Bundle getBundle() {
        return getIntent().getExtras();
    }

    @Override
    public void showGeneralPopup(@NonNull String title, @NonNull String message) {
        VerificationCodeDialog dialog = new VerificationCodeDialog(this);
        dialog.setTitleText(title);
        dialog.setMessageText(message);
        dialog.show();
    }

    /**
     * Verify state: the email is locked and filled with the submitted address, submit is hidden,
     * and code entry, resend and the edit icon appear.
     */
    @Override
    public void showVerifyForm(@NonNull String corporatMail) {
        ViewUtils.disableEditText(email);
        email.setText(corporatMail);
        submit.setVisibility(View.INVISIBLE);
        code.setVisibility(View.VISIBLE);
        verify.setVisibility(View.VISIBLE);
        codeHint.setVisibility(View.VISIBLE);
        resendVerificationCode.setVisibility(View.VISIBLE);
        emailAlias.setVisibility(View.INVISIBLE);
        editEmail.setVisibility(View.VISIBLE);
    }

    private void submitMail() {
        String emailString = email.getText().toString().trim();
        String alias = emailAlias.getText().toString();
        getPresenter().submitMail(emailString + alias);
    }

    private void verifyCode() {
        String confirmationCode = code.getText().toString().trim();
        getPresenter().verifyCode(confirmationCode);
    }

    /**
     * Setting the hint also resets the form to the submit state, which clears the email field.
     */
    @Override
    public void showHint(@NonNull String hint) {
        codeHint.setText(hint);
        showSubmitForm();
    }

    @Override
    public void showSubmitForm() {
        email.setText("");
        ViewUtils.enableEditText(email);
        verify.setVisibility(View.INVISIBLE);
        submit.setVisibility(View.VISIBLE);
        resendVerificationCode.setVisibility(View.GONE);
        code.setVisibility(View.GONE);
        emailAlias.setVisibility(View.VISIBLE);
        editEmail.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showCompanyDetails(@NonNull Company company) {
        Picasso.with(this)
                .load(company.getLogo())
                .into(logo);
        // The label includes the "@" so that submitMail can append it directly to the typed name.
        emailAlias.setText(String.format("@%s", company.getEmailAlias()));
    }

    @Override
    public void showErrorPopup(@NonNull String title) {
        VerificationErrorDialog dialog = new VerificationErrorDialog(this);
        dialog.setMessageText(title);
        // Resend from the error dialog behaves the same as the resend link: it clears the code
        // field first.
        dialog.setResendCodeClickListener((v) -> {
            code.setText("");
            getPresenter().resendVerificationCode();
        });
        dialog.show();
    }

    @Override
    public void showError(@NonNull String error) {
        ToastFactory.showErrorToast(this, error);
    }

    @Override
    public void showGeneralErrorPopup(@NonNull String title, @NonNull String error) {
        ErrorDialog dialog = new ErrorDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(error);
        dialog.show();
    }

    /**
     * Hides both action buttons while loading. hideLoading leaves them hidden; showVerifyForm or
     * showSubmitForm makes one of them visible again.
     */
    @Override
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        submit.setVisibility(View.INVISIBLE);
        verify.setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideLoading() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * With the corporate profile trigger set, stop selection is not opened. Either way the trigger
     * is cleared and this screen closes.
     */
    @Override
    public void launchSelectStopsActivity(@NonNull Company company, @NonNull String email, boolean changeJob) {
        if (!preferencesStorage.getCorporateProfileTrigger()) {
            Intents.openCorporatePassSelectStopsActivity(this, changeJob, company, email);
        }
        preferencesStorage.setCorporateProfileTrigger(false);
        finish();
    }

    /**
     * Overload without changeJob; it opens stop selection through a different Intents helper and
     * then closes this screen.
     */
    @Override
    public void launchSelectStopsActivity(@NonNull Company company, @NonNull String email) {
        Intents.openCorporatePassSelectStopsActivity(this, company, email);
        finish();
    }

    @Override
    public void launchSelectCompanyActivity(boolean changeCompany) {
        Intents.openCorporatePassSelectCompanyActivity(this, changeCompany);
        finish();
    }

    @Override
    public void launchPassViewerActivity(@NonNull CompanyDetailsResponse details) {
        Intents.openCorporatePassViewerActivity(this, details);
        finish();
    }

    /**
     * Forwards to Activity.runOnUiThread so code running off the main thread can post UI work.
     */
    @Override
    public void runOnUIThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

}
