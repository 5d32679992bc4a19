/*
 * Drives a corporate monthly pass screen. On attach it takes cached company details from the
 * view's bundle, then fetches company details and pass terms from the API and shows the first one
 * or two pass entries as the current or upcoming pass. showPassDetails decides which screen slots
 * are filled. For each entry, displayPass runs showPassStatus (status text, summary, payment
 * panel, renew/discontinue buttons) and then showPass (dates and title). The companyDetails and
 * passTerms fields are set by network callbacks and read by the click handlers, so those handlers
 * expect a load to have finished. Renew and discontinue requests fetch company details again and
 * redraw the screen with the terms already held.
 */
package com.calnovo.customer.components.corporate_pass;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.api2.errors.BaseError;
import com.calnovo.customer.api2.errors.corporate_pass.NotRegistered;
import com.calnovo.customer.api2.errors.corporate_pass.PassNotCreated;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.components.BasePresenter;
import com.calnovo.customer.models.Company;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.models.MonthlyOfferingPassPrice;
import com.calnovo.customer.models.PassDetails;
import com.calnovo.customer.models.PassPrice;
import com.calnovo.customer.models.PassTerms;
import com.calnovo.customer.storage.CorporatePreferences;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

import rx.Observable;

public class PassViewerPresenter extends BasePresenter<PassViewerView> {
    /**
     * Log tag for every error logged in the subscriber callbacks below.
     */
    private static final String TAG = PassViewerPresenter.class.getSimpleName();

    @Inject
    private Context context;

    @Inject
    private Api api;

    @Inject
    private LoginPreferences loginPreferences;

    @Inject
    private CorporatePreferences corporatePreferences;

    @Inject
    private PreferencesStorage preferencesStorage;

    /**
     * Latest company details: first taken from the "company_details" bundle entry, then replaced
     * by each successful getCompanyDetails response; every click handler and status calculation
     * reads it.
     */
    private CompanyDetailsResponse companyDetails;

    /**
     * Enrollment terms; null until loaded, or when the load resumed after PassNotCreated. While
     * null, the city warning is shown, and the edit, renew and create-pass actions stop early.
     */
    @Nullable
    private PassTerms passTerms;

    @Override
    public void attachView(PassViewerView view) {
        super.attachView(view);

        // The bundle value gives showPassDetails company data even when getCompanyDetails fails
        // with PassNotCreated and the chain resumes with a null terms item.
        Bundle bundle = view.getBundle();
        if (bundle != null) {
            companyDetails = bundle.getParcelable("company_details");
        }

        // Runs on every attach, so a view attached again triggers a fresh fetch.
        loadDetails();
    }

    public void loadDetails() {
        loadCompanyDetails();
    }

    private void loadCompanyDetails() {
        // Chains two requests: company details first, stored in the field, then pass terms, so
        // onNext can draw with both. A PassNotCreated error from either request is replaced by one
        // null terms item, which draws the screen with the "not valid in city" message; other
        // errors go to onError.
        subscribe(api.getCorporateApi().getCompanyDetails()
                .compose(ObservableUtils.applyIoSchedulers())
                .flatMap(companyDetails -> {
                    // Stored before the second request because onNext receives only the terms.
                    this.companyDetails = companyDetails;
                    return api.getCompaniesApi().getPassTerms();
                })
                .onErrorResumeNext(error -> {
                    if (error instanceof PassNotCreated) {
                        // Emits a single null item and completes, so onNext runs with null terms
                        // and doOnCompleted hides the loader.
                        return Observable.just(null);
                    }

                    return Observable.error(error);
                })
                .compose(ObservableUtils.applyIoSchedulers())
                .doOnSubscribe(this::startLoading)
                .doOnCompleted(this::stopLoading)
                .subscribe(new NetworkSubscriber<PassTerms>(context, true) {
                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                        // Hidden explicitly because doOnCompleted does not run when the stream
                        // ends in error.
                        stopLoading();

                        if (getView() != null) {
                            // A user without a pass or registration has the pass-created flag
                            // cleared and is sent to company selection instead of seeing an error.
                            if (e instanceof PassNotCreated || e instanceof NotRegistered) {
                                corporatePreferences.setPassCreatedCompleted(false);
                                getView().launchSelectCompanyActivity(false, true);
                                return;
                            } else if (e instanceof BaseError && e.getMessage() != null) {
                                getView().showGeneralErrorPopup("", e.getMessage());
                                return;
                            }
                        }

                        super.onError(e);
                    }

                    @Override
                    public void onNext(PassTerms passTerms) {
                        // Kept in the field because showPassStatus and later clicks read the
                        // field, not a parameter.
                        PassViewerPresenter.this.passTerms = passTerms;
                        showPassDetails(companyDetails, passTerms);
                    }
                }));
    }

    private void loadPassDetails() {
        // Fetches only the pass terms and draws them with the stored company details, using the
        // same error mapping as the chained load minus the NotRegistered case.
        subscribe(api.getCompaniesApi().getPassTerms()
                .compose(ObservableUtils.applyComputeSchedulers())
                .doOnSubscribe(this::startLoading)
                .doOnCompleted(this::stopLoading)
                .subscribe(new NetworkSubscriber<PassTerms>(context, true) {
                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                        stopLoading();

                        if (getView() != null) {
                            if (e instanceof PassNotCreated) {
                                corporatePreferences.setPassCreatedCompleted(false);
                                getView().launchSelectCompanyActivity(false, true);
                                return;
                            } else if (e instanceof BaseError && e.getMessage() != null) {
                                getView().showGeneralErrorPopup("", e.getMessage());
                                return;
                            }
                        }

                        super.onError(e);
                    }

                    @Override
                    public void onNext(PassTerms passTerms) {
                        PassViewerPresenter.this.passTerms = passTerms;
                        showPassDetails(companyDetails, passTerms);
                    }
                }));
    }

    /**
     * Picks the screen layout. With no pass entries, the user goes to stop selection. Otherwise
     * the first entry is the current pass if its start falls in this calendar month; if not, it
     * goes to the upcoming slot and the current slot is hidden. A second entry always goes to the
     * upcoming slot. Example: today 10 March, entries starting 1 March and 1 April give a current
     * March pass, an upcoming April pass and no renew button.
     */
    private void showPassDetails(@NonNull CompanyDetailsResponse companyDetailsRaw, @Nullable PassTerms passTerms) {
        if (getView() == null) return;

        CompanyDetailsResponse.Response companyDetails = companyDetailsRaw.getResponse();
        if (companyDetails == null) return;

        final List<PassDetails> passDetails = companyDetails.getPassDetails();

        if (passDetails == null || passDetails.isEmpty()) {
            // The company is known but there is no pass yet, so stop selection opens with the
            // company email.
            getView().launchSelectStopsActivity(new Company(companyDetailsRaw), companyDetails.getEmail(), false, true);
            return;
        }

        // Missing terms only add the preferred-city warning; drawing continues below.
        if (passTerms == null) {
            getView().showPassNotValidError(context.getString(R.string.corporate_pass_not_valid_in_city, loginPreferences.getPreferredCity()));
        } else {
            getView().hidePassNotValidError();
        }

        // The renew button is shown here only when there is a single entry and it is for this
        // month. It is never hidden here; showPassStatus resets the buttons per slot.
        boolean showRenewButton = true;

        PassDetails firstPass = passDetails.get(0);
        // Only month and year are compared, the day is ignored: a pass starting 31 January counts
        // as current on 1 January of the same year.
        DateTime calendar = TimeUtils.getDateTime(DateUtils.formatDate(firstPass.getValidityStartDate()));
        DateTime today = TimeUtils.getDateTime();

        boolean currentPass = calendar.getMonthOfYear() == today.getMonthOfYear() &&
                calendar.getYear() == today.getYear();

        if (currentPass) {
            displayPass(passTerms, firstPass, false);
        } else {
            // First pass is not for current month (upcoming).
            hideCurrentPass();
            displayPass(passTerms, firstPass, true);

            showRenewButton =  false;
        }

        // Show next pass info (if it exists).
        if (passDetails.size() > 1) {
            showPassDifferenceLine();

            PassDetails secondPass = passDetails.get(1);
            displayPass(passTerms, secondPass, true);

            // Any second entry means a next pass already exists, so renewing is not offered.
            showRenewButton = false;
        } else {
            hidePassDifferenceLine();
        }

        if (showRenewButton) {
            getView().showRenewButton();
        }
    }

    private void hideCurrentPass() {
        if (getView() != null) getView().hideCurrentPass();
    }

    private void displayPass(@Nullable PassTerms passTerms, PassDetails passDetails, boolean isUpcoming) {
        // Both calls write into the same slot chosen by isUpcoming; status is drawn before the
        // dates and title.
        showPassStatus(passDetails, isUpcoming);
        showPass(passDetails, passTerms, isUpcoming);
    }

    private void showPass(@NonNull PassDetails passDetails, @Nullable PassTerms passTerms, boolean isUpcoming) {
        if (getView() == null) return;

        Date startDate = DateUtils.parseStringToDate(passDetails.getValidityStartDate());
        Date endDate = DateUtils.parseStringToDate(passDetails.getValidityEndDate());

        // If either date string fails to parse, the pass card and title are not drawn, though
        // showPassStatus has already run.
        if (startDate == null || endDate == null) return;

        if (isUpcoming) {
            getView().showUpcomingPass(passDetails, passTerms, companyDetails,
                    loginPreferences.getName(), formatDate(startDate), formatDate(endDate));
        } else {
            getView().showCurrentPass(passDetails, passTerms, companyDetails,
                    loginPreferences.getName(), formatDate(startDate), formatDate(endDate));
        }

        PassDetails.Status status = passDetails.getStatus();
        // Ended passes get the discontinued title; every other status gets a title naming the
        // month of the start date.
        if (status == PassDetails.Status.Discontinued || status == PassDetails.Status.CompanyDeclined ||
                status == PassDetails.Status.Canceled) {
            if (isUpcoming) {
                getView().showUpcomingPassStatus(context.getString(R.string.corporate_pass_status_discontinued_title));
            } else {
                getView().showCurrentPassStatus(context.getString(R.string.corporate_pass_status_discontinued_title));
            }
        } else {
            if (isUpcoming) {
                getView().showUpcomingPassStatus(context.getString(R.string.upcoming_corporate_pass_viewer_title, DateUtils.formatDateForTitle(startDate)));
            } else {
                getView().showCurrentPassStatus(context.getString(R.string.corporate_pass_viewer_title, DateUtils.formatDateForTitle(startDate)));
            }
        }
    }

    private void showPassStatus(@NonNull PassDetails passDetails, boolean isUpcoming) {
        // Builds the status label and summary for one entry, shows or hides its payment panel,
        // computes the renew flag for the summary view, and resets the slot's renew and
        // discontinue buttons. It reads the passTerms and companyDetails fields as well as its
        // parameters.
        if (getView() == null) return;

        String status = "";
        String summary = "";

        PassDetails.Status passDetailsStatus = passDetails.getStatus();
        Date startDate = DateUtils.parseStringToDate(passDetails.getValidityStartDate());
        Date endDate = DateUtils.parseStringToDate(passDetails.getValidityEndDate());

        final Calendar now = DateUtils.getCalender();
        // Moved one month ahead because the summaries name the next month: on 20 May they mention
        // June.
        now.add(Calendar.MONTH, 1);

        Calendar enrollmentCutOffDate = null;
        // Cut-off is this month with its day set to the terms' cut-off day; without terms, the
        // summaries that need it stay empty.
        if (passTerms != null) {
            enrollmentCutOffDate = DateUtils.getCalender();
            enrollmentCutOffDate.set(Calendar.DATE, passTerms.getEnrollmentCutOffDate());
        }

        boolean isCompanyNumberEnabled = false;
        switch (passDetailsStatus) {
            case PendingApproval:
                status = context.getString(R.string.corporate_pass_status_pending_approval);
                summary = "";

                hidePaymentDetails(isUpcoming);

                // Exclusive companies get a different pending-approval summary; with no response,
                // the summary stays empty.
                if (companyDetails.getResponse() != null) {
                    if (companyDetails.getResponse().isExclusive()) {
                        summary = context.getString(R.string.corporate_pass_status_pending_approval_exclusive_summary);
                    } else {
                        summary = context.getString(R.string.corporate_pass_status_pending_approval_summary);
                    }
                }
                break;

            case Approved:
                status = context.getString(R.string.corporate_pass_status_approved);

                // Approved summary names next month and the cut-off day, and may be cleared or
                // replaced below.
                if (enrollmentCutOffDate != null) {
                    summary = context.getString(R.string.corporate_pass_status_active_summary,
                            DateUtils.formatDateForTitle(now.getTime()), DateUtils.formatDateWithoutYear(enrollmentCutOffDate.getTime()));
                }

                if (companyDetails.getResponse() != null) {
                    CompanyDetailsResponse.Response response = companyDetails.getResponse();

                    // In the current slot, when a second entry exists, the summary is cleared,
                    // leaving that information to the upcoming slot.
                    if (!isUpcoming && response.getPassDetails() != null && response.getPassDetails().size() > 1) {
                        summary = "";
                    }

                    // Pay-on-app companies: a paid pass hides the payment panel, and the upcoming
                    // slot drops its summary. An unpaid pass shows the amount due after the wallet
                    // balance, rounded up; cost 120.40 with wallet 20 gives ceil(100.40) = 101. A
                    // wallet larger than the cost gives zero or a negative number.
                    if (response.isPayOnApp()) {
                        if (passDetails.isPaidForPass()) {
                            hidePaymentDetails(isUpcoming);
                            if (isUpcoming) {
                                summary = "";
                            }
                        } else {
                            int estimatedCost = (int) Math.ceil(passDetails.getEstimatedCost() -
                                    preferencesStorage.getWalletAmount().doubleValue());

                            summary = context.getString(R.string.corporate_pass_payment_summary, estimatedCost);
                            showPaymentDetails(passDetails, isUpcoming);
                        }
                    } else {
                        hidePaymentDetails(isUpcoming);
                    }
                }

                break;
            case Declined:
                status = "";
                // Declined leaves the payment panel and the company contacts untouched.
                summary = context.getString(R.string.corporate_pass_status_declined_summary);
                break;

            case Discontinued:
                isCompanyNumberEnabled = true;

                status = "";
                if (enrollmentCutOffDate != null) {
                    summary = context.getString(R.string.corporate_pass_status_discontinued_summary,
                            DateUtils.formatDateOnlyMonth(now.getTime()),
                            DateUtils.formatDateWithoutYear(enrollmentCutOffDate.getTime()));
                }
                break;

            case Canceled:
                // Canceled without terms keeps both status and summary empty.
                if (enrollmentCutOffDate != null) {
                    status = "";
                    summary = context.getString(R.string.corporate_pass_status_discontinued_summary,
                            DateUtils.formatDateOnlyMonth(now.getTime()),
                            DateUtils.formatDateWithoutYear(enrollmentCutOffDate.getTime()));
                }
                break;

            case CompanyDeclined:
                isCompanyNumberEnabled = true;

                status = "";
                summary = context.getString(R.string.corporate_pass_status_discontinued_by_company);
                break;
        }

        // Flag passed to the summary view; separate from the view's own renew button toggled
        // below.
        boolean showRenewButton = false;

        CompanyDetailsResponse.Response response = companyDetails.getResponse();
        if (response != null) {
            final Calendar calendar = DateUtils.getCalender();
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar months are zero-based, and no year is read, so month comparisons below
            // ignore the year.
            int currentMonth = calendar.get(Calendar.MONTH);


            Date passStartDate = DateUtils.parseStringToDate(passDetails.getValidityStartDate());
            if (passStartDate != null) {
                Calendar passStart = DateUtils.getCalender();
                passStart.setTime(passStartDate);
                int passStartMonth = passStart.get(Calendar.MONTH);

                // With cut-off day 20, on the 15th a pending-approval pass gets the flag; an
                // approved pass also needs its start month to equal the current month. After the
                // 20th neither does.
                if (currentDay <= response.getEnrollmentCutOffDate() && passDetailsStatus == PassDetails.Status.PendingApproval) {
                    showRenewButton = true;
                } else if ((passDetailsStatus == PassDetails.Status.Approved &&
                        currentMonth == passStartMonth &&
                        currentDay <= response.getEnrollmentCutOffDate())) {
                    showRenewButton = true;
                }

                // Reset button state.
                if (!isUpcoming) {
                    // In the current slot, a pass started this month shows the view's renew button
                    // whatever its status, and an approved one also shows discontinue. Otherwise
                    // both are hidden and an approved pass loses its summary.
                    if (currentMonth == passStartMonth) {
                        getView().showRenewButton();

                        if (passDetailsStatus == PassDetails.Status.Approved) {
                            getView().showDiscontinueButton();
                        }
                    } else {
                        getView().hideRenewButton();

                        if (passDetailsStatus == PassDetails.Status.Approved) {
                            getView().hideDiscontinueButton();
                            summary = "";
                        }
                    }
                } else {
                    getView().hideRenewButton();
                    getView().hideDiscontinueButton();
                }
            }
        }

        // Hides renew for the upcoming slot even when the response or start date was missing and
        // the block above was skipped.
        if (isUpcoming) {
            getView().hideRenewButton();
        }

        // Ended or refused passes never get the renew flag, whatever the dates gave.
        if (passDetailsStatus == PassDetails.Status.Discontinued ||
            passDetailsStatus == PassDetails.Status.Declined ||
            passDetailsStatus == PassDetails.Status.Canceled ||
            passDetailsStatus == PassDetails.Status.CompanyDeclined) {

            showRenewButton = false;
        }

        boolean isDiscontinued = false;
        if (passDetailsStatus == PassDetails.Status.Discontinued) {
            isDiscontinued = true;
        }

        if (isUpcoming) {
            getView().showUpcomingPassStatusSummary(passDetails, status, summary, showRenewButton, isDiscontinued);
        } else {
            getView().showCurrentPassStatusSummary(passDetails, status, summary, showRenewButton, isDiscontinued);
        }

        // Company contacts appear only for Discontinued and CompanyDeclined, the two cases that
        // set the flag.
        if (isCompanyNumberEnabled && response != null) {
            getView().showCompanyContacts(response.getContactEmail(), response.getContactPhoneNumber());
        }
    }

    private void hidePassDifferenceLine() {
        if (getView() != null) getView().hidePassDifferenceLine();
    }

    private void showPassDifferenceLine() {
        if (getView() != null) getView().showPassDifferenceLine();
    }

    private void showPaymentDetails(@NonNull PassDetails passDetails, boolean isUpcoming) {
        if (isUpcoming) {
            showUpcomingPaymentDetails(passDetails);
        } else {
            showCurrentPaymentDetails(passDetails);
        }
    }

    private void hidePaymentDetails(boolean isUpcoming) {
        if (isUpcoming) {
            hideUpcomingPaymentDetails();
        } else {
            hideCurrentPaymentDetails();
        }
    }

    private static String formatDate(@Nullable Date date) {
        // A null date falls back to today; Locale.US keeps the dd/MM/yyyy digits ASCII whatever
        // the device locale.
        if (date == null) date = new Date();
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(date);
    }

    private void startLoading() {
        if (getView() != null) getView().showLoading();
    }

    private void stopLoading() {
        if (getView() != null) getView().hideLoading();
    }

    private void hideCurrentPaymentDetails() {
        if (getView() != null) getView().hideCurrentPassPaymentDetails();
    }

    private void showCurrentPaymentDetails(@NonNull PassDetails passDetails) {
        if (getView() != null) getView().showCurrentPassPaymentDetails(passDetails);
    }

    private void hideUpcomingPaymentDetails() {
        if (getView() != null) getView().hideUpcomingPassPaymentDetails();
    }

    private void showUpcomingPaymentDetails(@NonNull PassDetails passDetails) {
        if (getView() != null) getView().showUpcomingPassPaymentDetails(passDetails);
    }

    public void onCompanyPhoneClick() {
        if (getView() == null) return;

        // Reads the field directly, so a load or bundle value must have set it.
        CompanyDetailsResponse.Response company = companyDetails.getResponse();
        if (company != null) {
            getView().launchDialer(company.getContactPhoneNumber());
        }
    }

    public void onCompanyEmailClick() {
        if (getView() == null) return;

        CompanyDetailsResponse.Response company = companyDetails.getResponse();
        if (company != null) {
            getView().launchEmailIntent(company.getContactEmail());
        }
    }

    public void onEditDetailsClick() {
        // Without terms nothing happens. On or before the cut-off day the edit starts at once;
        // after it, the view asks for confirmation first.
        if (passTerms == null) {
            return;
        }

        final Calendar now = DateUtils.getCalender();
        if (now.get(Calendar.DATE) <= passTerms.getEnrollmentCutOffDate()) {
            onEditDetailsConfirm();
            return;
        }

        if (getView() != null) {
            getView().showEditDetailsConfirmation();
        }
    }

    public void onEditDetailsConfirm() {
        if (getView() == null) return;

        CompanyDetailsResponse.Response company = companyDetails.getResponse();
        if (company == null) return;

        final List<PassDetails> passDetails = company.getPassDetails();
        if (passDetails == null || passDetails.isEmpty()) return;

        PassDetails passDetail = passDetails.get(0);

        // Declined, company-declined and discontinued passes are edited as renewals; Canceled and
        // the other statuses are not.
        boolean isRenewal = passDetail.getStatus() == PassDetails.Status.Declined ||
                passDetail.getStatus() == PassDetails.Status.CompanyDeclined ||
                passDetail.getStatus() == PassDetails.Status.Discontinued;

        getView().launchSelectStopsActivity(new Company(companyDetails), company.getEmail(), true, isRenewal);
    }

    public void onChangeJobClick() {
        if (getView() != null) getView().launchSelectCompanyActivity(true, true);
    }

    public void onRenewClick() {
        // Prices a renewal from the first entry. Exclusive companies skip pricing and show the
        // next-month info without a price.
        if (getView() == null) return;

        CompanyDetailsResponse.Response company = companyDetails.getResponse();
        if (company == null) return;

        final List<PassDetails> passDetails = company.getPassDetails();
        if (passDetails == null || passDetails.isEmpty()) return;

        PassDetails passDetail = passDetails.get(0);

        if (company.isExclusive()) {
            showCreatingPassInfo(null, passDetail);
            return;
        }

        String validityStartDate = passDetail.getValidityStartDate();
        Calendar newPassCalendar = DateUtils.getCalender();
        long validityStartDateStamp = DateUtils.formatDate(validityStartDate).getTime();

        // Comparing if new pass is in the future and setting current date if it's not.
        validityStartDateStamp = (validityStartDateStamp < TimeUtils.getNow()) ? TimeUtils.getNow() : validityStartDateStamp;
        newPassCalendar.setTimeInMillis(validityStartDateStamp);
        newPassCalendar.add(Calendar.MONTH, 1);

        // Set validity end date as last month date.
        Calendar validityEndCalendar = DateUtils.getCalender();
        validityEndCalendar.setTimeInMillis(newPassCalendar.getTimeInMillis());
        validityEndCalendar.add(Calendar.MONTH, 1);
        validityEndCalendar.set(Calendar.DATE, 1);
        validityEndCalendar.add(Calendar.DATE, -1);

        // Carries the first entry's route, stops, price rule, value packs and pickup times into
        // the price request with the computed window.
        MonthlyOfferingPassPrice passPrice = new MonthlyOfferingPassPrice(
                passDetail.getRouteGroupId(),
                passDetail.getReturnGroupId(),
                passDetail.getPickup().getId(),
                passDetail.getDrop().getId(),
                false,
                passDetail.getOfferingPriceRuleId(),
                passDetail.getValuePackIds(),
                DateUtils.millisToStringStandard(newPassCalendar.getTimeInMillis()),
                DateUtils.millisToStringStandard(validityEndCalendar.getTimeInMillis()),
                passDetail.getPickupTime(),
                passDetail.getReturnPickupTime()
        );

        subscribe(api.getCorporateApi().getCalculatePassPrice(passPrice)
                .compose(ObservableUtils.applyComputeSchedulers())
                .doOnSubscribe(this::startLoading)
                .doOnCompleted(this::stopLoading)
                .subscribe(new NetworkSubscriber<PassPrice>(context, true) {
                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                        stopLoading();

                        if (getView() != null && e instanceof BaseError && e.getMessage() != null) {
                            getView().showGeneralErrorPopup("", e.getMessage());
                            return;
                        }

                        super.onError(e);
                    }

                    @Override
                    public void onNext(PassPrice passPrice) {
                        // passDetail is effectively final, so the callback uses the same entry the
                        // request was built from.
                        showCreatingPassInfo(passPrice, passDetail);
                    }
                }));
    }

    /**
     * Next month info.
     */
    private void showCreatingPassInfo(@Nullable PassPrice passPrice, @NonNull PassDetails passDetail) {
        if (getView() == null) return;

        // Without terms the confirmation is not shown, since the view needs them.
        if (passTerms == null) return;

        // Dates are always the first and last day of the calendar month after today, not the
        // window priced in onRenewClick; on 15 February they are 1 March and 31 March.
        final Calendar nextMonth = DateUtils.getCalender();
        nextMonth.add(Calendar.MONTH, 1);

        nextMonth.set(Calendar.DATE, 1);
        Date startDate = nextMonth.getTime();

        nextMonth.set(Calendar.DATE, nextMonth.getActualMaximum(Calendar.DATE));
        Date endDate = nextMonth.getTime();

        String title = context.getString(R.string.corporate_pass_confirmation_title, DateUtils.formatDateForTitle(startDate));

        // A price of exactly zero is passed as null, the same as the exclusive case with no price.
        if (passPrice != null && Double.compare(passPrice.getEstimatedCost(), 0) == 0) {
            passPrice = null;
        }

        getView().showCreatingPassInfo(companyDetails, passDetail.getPickup(), passDetail.getDrop(), passPrice, passTerms, startDate, endDate, title);
    }

    public void onEditDetailsAndRenewClick() {
        // Same as onEditDetailsConfirm but with no cut-off check or confirmation step.
        if (getView() == null) return;

        CompanyDetailsResponse.Response company = companyDetails.getResponse();
        if (company == null) return;

        final List<PassDetails> passDetails = company.getPassDetails();
        if (passDetails == null || passDetails.isEmpty()) return;

        PassDetails passDetail = passDetails.get(0);

        boolean isRenewal = passDetail.getStatus() == PassDetails.Status.Declined ||
                passDetail.getStatus() == PassDetails.Status.CompanyDeclined ||
                passDetail.getStatus() == PassDetails.Status.Discontinued;

        getView().launchSelectStopsActivity(new Company(companyDetails), company.getEmail(), true, isRenewal);
    }

    public void onRenewConfirm() {
        // Renewal needs today to be strictly before the cut-off day. With cut-off 20, editing on
        // the 20th goes straight through, but renewing on the 20th shows the sign-up-passed error.
        if (!isCreatePassAvailable()) {
            showSignUpDatePassedError();
            return;
        }

        if (getView() == null) return;

        CompanyDetailsResponse.Response company = companyDetails.getResponse();
        if (company == null) return;

        final List<PassDetails> passDetails = company.getPassDetails();
        if (passDetails == null || passDetails.isEmpty()) return;

        // After the renew call succeeds, company details are fetched again, stored, and the screen
        // redrawn with the terms already held.
        subscribe(api.getCorporateApi().renewPass("")
                .compose(ObservableUtils.applyComputeSchedulers())
                .flatMap(message -> api.getCorporateApi().getCompanyDetails())
                .compose(ObservableUtils.applyComputeSchedulers())
                .doOnSubscribe(this::startLoading)
                .doOnCompleted(this::stopLoading)
                .subscribe(new NetworkSubscriber<CompanyDetailsResponse>(context, true) {
                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                        stopLoading();

                        if (getView() != null && e instanceof BaseError && e.getMessage() != null) {
                            getView().showGeneralErrorPopup("", e.getMessage());
                            return;
                        }

                        super.onError(e);
                    }

                    @Override
                    public void onNext(CompanyDetailsResponse companyDetails) {
                        PassViewerPresenter.this.companyDetails = companyDetails;
                        showPassDetails(companyDetails, passTerms);
                    }
                }));
    }

    private void showSignUpDatePassedError() {
        if (getView() != null) {
            // The error names the window from one to two months after today.
            Calendar startDate = DateUtils.getCalender();
            startDate.add(Calendar.MONTH, 1);

            Calendar endDate = DateUtils.getCalender();
            endDate.add(Calendar.MONTH, 2);

            getView().showSignUpDatePassedError(startDate.getTime(), endDate.getTime());
        }
    }

    private boolean isCreatePassAvailable() {
        // Missing terms count as unavailable.
        if (passTerms == null) return false;

        final Calendar now = DateUtils.getCalender();
        if (now.get(Calendar.DATE) < passTerms.getEnrollmentCutOffDate()) {
            return true;
        }

        return false;
    }

    public void onDiscontinueClick() {
        // Discontinues without checking the view first; on success it fetches company details and
        // redraws, like onRenewConfirm.
        subscribe(api.getCorporateApi().discontinue("")
                .compose(ObservableUtils.applyComputeSchedulers())
                .flatMap(message -> api.getCorporateApi().getCompanyDetails())
                .compose(ObservableUtils.applyComputeSchedulers())
                .doOnSubscribe(this::startLoading)
                .doOnCompleted(this::stopLoading)
                .subscribe(new NetworkSubscriber<CompanyDetailsResponse>(context, true) {
                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                        stopLoading();

                        if (getView() != null && e instanceof BaseError && e.getMessage() != null) {
                            getView().showGeneralErrorPopup("", e.getMessage());
                            return;
                        }

                        super.onError(e);
                    }

                    @Override
                    public void onNext(CompanyDetailsResponse companyDetails) {
                        PassViewerPresenter.this.companyDetails = companyDetails;
                        showPassDetails(companyDetails, passTerms);
                    }
                }));
    }

    public void onNeedHelpClick() {
        // Opens the FAQ from the injected context, but only while a view is attached.
        if (getView() != null) Intents.openCorporatePassFaq(context);
    }
}
