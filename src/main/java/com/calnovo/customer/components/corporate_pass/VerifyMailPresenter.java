/*
 * Drives the corporate pass email verification screen: it gets the company, registers a work
 * email, resends or checks the emailed code, and then sends the user to the next screen.
 * attachView reads the view's bundle and either fetches company details or shows them at once.
 * submitMail, resendVerificationCode and verifyCode each run a network call on compute schedulers,
 * with loading shown around it. The email, company and companyDetails fields are shared between
 * these flows. CorporatePreferences flags record how far registration has got, so a reopened
 * screen can go straight back to the code form.
 */
package com.calnovo.customer.components.corporate_pass;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.api2.errors.BaseError;
import com.calnovo.customer.api2.errors.corporate_pass.EmailVerificationIsAlreadyCompleted;
import com.calnovo.customer.api2.errors.corporate_pass.NotRegistered;
import com.calnovo.customer.api2.errors.corporate_pass.VerificationCodeExpired;
import com.calnovo.customer.api2.errors.corporate_pass.VerificationCodeInvalid;
import com.calnovo.customer.api2.internal.models.Message;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.components.BasePresenter;
import com.calnovo.customer.models.Company;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.models.PassRegister;
import com.calnovo.customer.models.VerificationCode;
import com.calnovo.customer.storage.CorporatePreferences;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.utils.ValidationUtils;

public class VerifyMailPresenter extends BasePresenter<VerifyMailView> {

    //field injection
    @Inject private Api api;
    /**
     * Its register, verification and pass-created flags are written together by
     * setRegisterComplete and setVerificationComplete.
     */
    @Inject private CorporatePreferences corporatePreferences;
    @Inject private Context context;

    /**
     * Set once an email has been submitted or accepted; the stops screen launch and verifyCode's
     * error path read it back.
     */
    private String email;
    /**
     * Comes from the bundle or is built from companyDetails in showCompanyDetails; submitMail
     * reads its id, so it must be set before the user can submit.
     */
    private Company company;
    private CompanyDetailsResponse companyDetails;

    /**
     * True when the screen was opened to pick another company; it stops loadCompanyDetails from
     * skipping ahead for a user who is already verified.
     */
    private boolean changeCompany;

    @Override
    public void attachView(VerifyMailView view) {
        super.attachView(view);

        // The bundle is nullable; without it every field stays unset and the details are fetched
        // below.
        Bundle bundle = view.getBundle();
        if(bundle != null) {
            company = bundle.getParcelable("company");
            companyDetails = bundle.getParcelable("company_details");
            changeCompany = bundle.getBoolean("change_company");
        }

        // If only companyDetails arrived, showCompanyDetails builds company from it; if neither
        // arrived, both come from the server.
        if(company == null && companyDetails == null) {
            loadCompanyDetails();
        } else {
            showCompanyDetails();
        }
    }

    private void loadCompanyDetails() {
        subscribe(api.getCorporateApi().getCompanyDetails()
                .compose(ObservableUtils.applyComputeSchedulers())
                .doOnSubscribe(() -> startLoading())
                .doOnCompleted(() -> stopLoading())
                .subscribe(new NetworkSubscriber<CompanyDetailsResponse>(context, true) {
                    @Override
                    public void onError(Throwable e) {
                        // doOnCompleted does not run on an error, so loading is hidden here
                        // explicitly.
                        stopLoading();
                        if(getView() != null) {
                            // NotRegistered means there is no company yet, so the user is sent to
                            // company selection without the animation.
                            if (e instanceof NotRegistered) {
                                getView().launchSelectCompanyActivity(false);
                                return;
                            } else if (e instanceof BaseError && e.getMessage() != null) {
                                getView().showGeneralErrorPopup("", e.getMessage());
                                return;
                            }
                        }

                        // Errors that are not handled above fall through to NetworkSubscriber's
                        // default handling.
                        super.onError(e);
                    }

                    @Override
                    public void onNext(CompanyDetailsResponse companyDetailsResponse) {
                        companyDetails = companyDetailsResponse;

                        CompanyDetailsResponse.Response response = companyDetails.getResponse();
                        // A verified user who is not changing company leaves this screen: with no
                        // pass yet they go to stop selection, with one they go to the pass viewer.
                        // showCompanyDetails still runs afterwards.
                        if(!changeCompany && response != null && response.isVerificationStatus() && getView() != null) {
                            if(response.getPassDetails() == null) {
                                getView().launchSelectStopsActivity(new Company(companyDetails), response.getEmail(), true);
                            } else {
                                getView().launchPassViewerActivity(companyDetails);
                            }
                        }
                        showCompanyDetails();
                    }
                })
        );
    }

    private void showCompanyDetails() {
        // Built lazily, so a company passed in the bundle is never replaced.
        if(company == null) {
            company = new Company(companyDetails);
        }

        if(getView() != null) {
            getView().showHint(context.getString(R.string.corporate_pass_we_send_code_to_your_mail_id));
            getView().showCompanyDetails(company);

            // If registration was recorded earlier, the screen reopens on the code form for the
            // server's stored email instead of the email form.
            if(corporatePreferences.isRegisterCompleted() && companyDetails != null) {
                CompanyDetailsResponse.Response response = companyDetails.getResponse();
                if(response != null) {
                    showVerifyFormAfterEmailSubmitting(response.getEmail(), companyDetails);
                }
            }
        }
    }

    public void changeCompany() {
        if(getView() != null) {
            getView().launchSelectCompanyActivity(true);
        }
    }

    public void submitMail(@NonNull String mail) {
        // An invalid email only shows an inline error; no request is made.
        if(!ValidationUtils.isValidEmail(mail)) {
            showError(context.getString(R.string.corporate_pass_empty_email));
            return;
        }

        // Register, then fetch company details again, because the code's expiry time shown in the
        // hint comes from that response; the register reply itself is ignored.
        subscribe(api.getCorporateApi().register(new PassRegister(mail, company.getId()))
                .compose(ObservableUtils.applyComputeSchedulers())
                .flatMap(message -> api.getCorporateApi().getCompanyDetails())
                .compose(ObservableUtils.applyComputeSchedulers())
                .doOnSubscribe(() -> startLoading())
                .doOnCompleted(() -> stopLoading())
                .subscribe(new NetworkSubscriber<CompanyDetailsResponse>(context, true) {
                    @Override
                    public void onError(Throwable e) {
                        stopLoading();
                        // Restores the company and the hint after a failed submit, which may also
                        // switch to the code form if an earlier registration was recorded.
                        showCompanyDetails();

                        if(getView() != null) {
                            // An email the server reports as already verified counts as success:
                            // the typed email is kept, the flags are set as verified, and the user
                            // moves on to stop selection.
                            if (e instanceof EmailVerificationIsAlreadyCompleted) {
                                email = mail;
                                setVerificationComplete();
                                launchSelectStopsActivity();
                                return;
                            } else if (e instanceof BaseError && e.getMessage() != null) {
                                getView().showGeneralErrorPopup("", e.getMessage());
                                return;
                            }
                        }

                        super.onError(e);
                    }

                    @Override
                    public void onNext(CompanyDetailsResponse response) {
                        // The flag is saved first, so a reopened screen returns to the code form.
                        setRegisterComplete();
                        showVerifyFormAfterEmailSubmitting(mail, response);
                        showVerificationCodeSentMessage();
                    }
                })
        );
    }

    private void showVerificationCodeSentMessage() {
        if(getView() != null) {
            String title = context.getString(R.string.corporate_pass_verification_code_sent);
            String text = context.getString(R.string.corporate_pass_verification_code_sent_text);
            getView().showGeneralPopup(title, text);
        }
    }

    /**
     * Registered but not verified, and no pass yet.
     */
    private void setRegisterComplete() {
        corporatePreferences.setRegisterCompleted(true);
        corporatePreferences.setVerificationCompleted(false);
        corporatePreferences.setPassCreatedCompleted(false);
    }

    /**
     * Verified but no pass yet; the pass-created flag is reset in both cases.
     */
    private void setVerificationComplete() {
        corporatePreferences.setRegisterCompleted(true);
        corporatePreferences.setVerificationCompleted(true);
        corporatePreferences.setPassCreatedCompleted(false);
    }

    /**
     * Puts the expiry time from the details into the hint and shows the code form; nothing changes
     * if the view or the inner response is null.
     */
    private void showVerifyFormAfterEmailSubmitting(@NonNull String email, @NonNull CompanyDetailsResponse response) {
        CompanyDetailsResponse.Response fullResponse = response.getResponse();

        if(getView() != null && fullResponse != null) {
            // Stored only when the form is actually shown, so later calls read the email that is
            // on screen.
            this.email = email;
            getView().showHint(context.getString(R.string.corporate_pass_enter_verification_code_expired,
                    fullResponse.getVerificationCodeExpiryTime()));
            getView().showVerifyForm(this.email);
        }
    }

    private void launchSelectStopsActivity() {
        if(getView() != null) {
            getView().launchSelectStopsActivity(company, email, true);
        }
    }

    private void stopLoading() {
        if(getView() != null) {
            getView().hideLoading();
        }
    }

    private void startLoading() {
        if(getView() != null) {
            getView().showLoading();
        }
    }

    public void onNeedHelpClick() {
        if(getView() != null) {
            Intents.openCorporatePassFaq(context);
        }
    }

    /**
     * Asks for a new code, then fetches details again so that the hint shows the new expiry time.
     */
    public void resendVerificationCode() {
        subscribe(api.getCorporateApi().resendVerificationCode("")
                .compose(ObservableUtils.applyComputeSchedulers())
                .flatMap(message -> api.getCorporateApi().getCompanyDetails())
                .compose(ObservableUtils.applyComputeSchedulers())
                .doOnSubscribe(() -> startLoading())
                .doOnCompleted(() -> stopLoading())
                .subscribe(new NetworkSubscriber<CompanyDetailsResponse>(context, true) {
                    @Override
                    public void onError(Throwable e) {
                        stopLoading();

                        if(getView() != null && (e instanceof BaseError) && e.getMessage() != null) {
                            getView().showGeneralErrorPopup("", e.getMessage());
                            return;
                        }

                        super.onError(e);
                    }

                    @Override
                    public void onNext(CompanyDetailsResponse response) {
                        CompanyDetailsResponse.Response fullResponse = response.getResponse();
                        if(getView() != null && fullResponse != null) {
                            getView().showHint(context.getString(R.string.corporate_pass_enter_verification_code_expired,
                                    fullResponse.getVerificationCodeExpiryTime()));
                            // The form keeps the email stored by the earlier submit.
                            getView().showVerifyForm(email);
                        }

                        showVerificationCodeSentMessage();
                    }
        }));
    }

    public void verifyCode(@NonNull String code) {
        // An empty code gives an inline error without a request.
        if(TextUtils.isEmpty(code)) {
            showError(context.getString(R.string.corporate_pass_empty_verification_code));
            return;
        }

        subscribe(api.getCorporateApi().verifyCode(new VerificationCode(code))
                .compose(ObservableUtils.applyComputeSchedulers())
                .doOnSubscribe(() -> startLoading())
                .doOnCompleted(() -> stopLoading())
                .subscribe(new NetworkSubscriber<Message>(context, true) {
                    @Override
                    public void onError(Throwable e) {
                        stopLoading();

                        if(getView() != null) {
                            getView().showVerifyForm(email.replace("@" + company.getEmailAlias(), ""));

                            // Expired and invalid codes get fixed local messages; other API errors
                            // show the server's message.
                            if (e instanceof VerificationCodeExpired) {
                                showErrorPopup(context.getString(R.string.corporate_pass_verification_code_expired));
                                return;
                            } else if (e instanceof VerificationCodeInvalid) {
                                showErrorPopup(context.getString(R.string.corporate_pass_verification_code_invalid));
                                return;
                            } else if (e instanceof BaseError && e.getMessage() != null) {
                                getView().showGeneralErrorPopup("", e.getMessage());
                                return;
                            }
                        }

                        super.onError(e);
                    }

                    @Override
                    public void onNext(Message message) {
                        // Success marks the user as verified and goes to stop selection with the
                        // stored company and email.
                        setVerificationComplete();
                        launchSelectStopsActivity();
                    }
                })
        );
    }

    /**
     * A popup dialog, unlike showError, which shows the message inline on the form.
     */
    private void showErrorPopup(@NonNull String message) {
        if(getView() != null) {
            getView().showErrorPopup(message);
        }
    }

    private void showError(@NonNull String message) {
        if(getView() != null) {
            getView().showError(message);
        }
    }

    /**
     * Goes back to the email form; the saved flags are left as they are, so a reopened screen may
     * show the code form again.
     */
    public void onEditEmailClick() {
        if(getView() != null) {
            getView().showHint(context.getString(R.string.corporate_pass_we_send_code_to_your_mail_id));
            getView().showSubmitForm();
        }
    }
}
