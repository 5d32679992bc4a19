/*
 * Shows a rider's current and upcoming corporate passes, their status summaries, payment prompts
 * and confirmation dialogs, as the view half of a presenter pair. The injected Provider supplies
 * the presenter through createPresenter. The presenter then drives the screen by calling the
 * PassViewerView methods, which toggle visibility and fill text. Every click listener routes
 * straight back to a presenter method, so the activity itself makes no decisions about pass state.
 * The lowBalance flag links the two payment buttons to onResume: leaving for the payment screen
 * causes one reload of pass details when the user returns. Dialogs are built anew on each call and
 * hold only listeners that call back into the presenter.
 */
package com.calnovo.customer.components.corporate_pass;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.components.BaseRoboActivity;
import com.calnovo.customer.components.corporate_pass.widgets.CorporatePassWidget;
import com.calnovo.customer.components.corporate_pass.widgets.DiscontinueDialog;
import com.calnovo.customer.components.corporate_pass.widgets.EditPassDetailsDialog;
import com.calnovo.customer.components.corporate_pass.widgets.ErrorDialog;
import com.calnovo.customer.components.corporate_pass.widgets.PassCreationDialog;
import com.calnovo.customer.components.corporate_pass.widgets.SignUpDatePassedErrorDialog;
import com.calnovo.customer.models.Company;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.models.PassDetails;
import com.calnovo.customer.models.PassPrice;
import com.calnovo.customer.models.PassTerms;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.MenuUtility;
import com.calnovo.entity.Stop;
import com.calnovo.utils.DateUtils;
import com.calnovo.utils.DecimalFormating;
import com.calnovo.utils.ProgressDialogFactory;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_corporate_pass_viewer)
public class PassViewerActivity extends BaseRoboActivity<PassViewerView, PassViewerPresenter> implements PassViewerView {
    @InjectView(R.id.header)
    private HeaderWidget headerWidget;

    @InjectView(R.id.renew_pass)
    private ViewGroup renewPass;

    @InjectView(R.id.contacts)
    private ViewGroup contacts;

    @InjectView(R.id.company_email)
    private TextView companyEmail;

    @InjectView(R.id.company_phone)
    private TextView companyPhone;

    @InjectView(R.id.status_title)
    private TextView statusTitle;

    @InjectView(R.id.status_current_summary)
    private TextView statusSummary;

    @InjectView(R.id.status_upcoming_title)
    private TextView titleUpcoming;

    @InjectView(R.id.status_upcoming_summary)
    private TextView statusUpcoming;

    @InjectView(R.id.need_help)
    private ViewGroup needHelp;

    @InjectView(R.id.discontinue)
    private ViewGroup discontinue;

    @InjectView(R.id.renew)
    private Button renew;

    @InjectView(R.id.renew_group)
    private ViewGroup renewGroup;

    @InjectView(R.id.edit_details)
    private ViewGroup editDetails;

    @InjectView(R.id.consumed)
    private TextView consumed;

    @InjectView(R.id.current_pass_container)
    private ViewGroup currentPassContainer;

    @InjectView(R.id.upcoming_pass_container)
    private ViewGroup upcomingPassContainer;

    @InjectView(R.id.pass_widget)
    private CorporatePassWidget passWidget;

    @InjectView(R.id.pass_widget_upcoming)
    private CorporatePassWidget passWidgetUpcoming;

    @InjectView(R.id.date)
    private TextView date;

    @InjectView(R.id.date_upcoming)
    private TextView dateUpcoming;

    @InjectView(R.id.current_pass_not_valid)
    private TextView currentPassNotValid;

    @InjectView(R.id.upcoming_pass_not_valid)
    private TextView upcomingPassNotValid;

    @InjectView(R.id.center_line)
    private View centerLine;

    @InjectView(R.id.payment_current_pending)
    private TextView payCurrentPending;

    @InjectView(R.id.pass_current_heading)
    private TextView payCurrentHeading;

    @InjectView(R.id.payment_current_button)
    private android.widget.Button payCurrentButton;

    @InjectView(R.id.payment_upcoming_pending)
    private TextView payUpcomingPending;

    @InjectView(R.id.pass_upcoming_heading)
    private TextView payUpcomingHeading;

    @InjectView(R.id.payment_upcoming_button)
    private android.widget.Button payUpcomingButton;

    /**
     * A Provider rather than a direct instance, so the presenter is obtained from the injector
     * only when createPresenter asks for it.
     */
    @Inject
    private Provider<PassViewerPresenter> presenter;

    @Inject
    private PreferencesStorage preferencesStorage;

    private Dialog progressBar;
    /**
     * Set by either payment button just before the payment screen opens, and cleared by onResume,
     * which then reloads details once.
     */
    private boolean lowBalance = false;

    @NonNull
    @Override
    public PassViewerPresenter createPresenter() {
        // Returns whatever instance the injector's binding for PassViewerPresenter yields;
        // getPresenter() in the listeners below is expected to hand back this presenter.
        return presenter.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // RoboGuice fills the @InjectView fields during super.onCreate, so none of them may be
        // touched before this call.
        super.onCreate(savedInstanceState);

        // The header must be set up here because onBackPressed and onDestroy both delegate to it.
        headerWidget.initialize(this, "single_mode", false, MenuUtility.MenuItem.PASSES);

        // Set click handlers.
        editDetails.setOnClickListener(view -> getPresenter().onEditDetailsClick());
        // Discontinuing goes through a confirmation dialog first; only its confirm button reaches
        // the presenter.
        discontinue.setOnClickListener(view -> showDiscontinuePassDialog());

        renew.setOnClickListener(view -> getPresenter().onRenewClick());
        // This view reports onChangeJobClick, whereas the renew button reports onRenewClick.
        renewPass.setOnClickListener(view -> getPresenter().onChangeJobClick());

        companyPhone.setOnClickListener(view -> getPresenter().onCompanyPhoneClick());
        companyEmail.setOnClickListener(view -> getPresenter().onCompanyEmailClick());

        needHelp.setOnClickListener(view -> getPresenter().onNeedHelpClick());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before reloading so that only the resume right after a payment visit
        // reloads. For example, tap pay, return, and details reload once. A later resume from
        // another screen finds the flag false and does nothing.
        if(lowBalance) {
            lowBalance = false;
            getPresenter().loadDetails();
        }
    }

    @Override
    public void onBackPressed() {
        // The header gets the back press first; the activity closes only when the header reports
        // that it did not handle it.
        if (!headerWidget.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        headerWidget.onDestroy();
    }

    @Override
    public void showCompanyContacts(@NonNull String email, @NonNull String phone) {
        // showCurrentPassStatusSummary hides this group again, so the contacts stay visible only
        // when they are shown after the summary.
        contacts.setVisibility(View.VISIBLE);
        companyEmail.setText(email);
        companyPhone.setText(phone);
    }

    @Override
    public void showPassNotValidError(@NonNull String text) {
        currentPassNotValid.setVisibility(View.VISIBLE);
        currentPassNotValid.setText(text);

        upcomingPassNotValid.setVisibility(View.VISIBLE);
        upcomingPassNotValid.setText(text);
    }

    @Override
    public void hidePassNotValidError() {
        currentPassNotValid.setVisibility(View.GONE);
        upcomingPassNotValid.setVisibility(View.GONE);
    }

    @Override
    public void showCreatingPassInfo(@NonNull CompanyDetailsResponse companyDetailsResponse, @NonNull Stop pickup, @NonNull Stop destination,  @Nullable PassPrice passPrice, @NonNull PassTerms passTerms, @NonNull Date start, @NonNull Date end, @NonNull String dateMessage) {
        PassCreationDialog dialog = new PassCreationDialog(this);

        dialog.setPickup(pickup);
        dialog.setDestination(destination);

        // The date message and the price section exclude each other. With no PassPrice, only the
        // date text shows. With a price, the price and fare-detail rows show and are filled from
        // the four PassPrice amounts.
        dialog.setDisplayPassDate(passPrice == null);
        dialog.setPassDateText(dateMessage);

        dialog.setDisplayPrice(passPrice != null);
        dialog.setDisplayFareDetails(passPrice != null);

        if (passPrice != null) {
            dialog.setPrice(passPrice.getEstimatedCost());
            dialog.setPassAmount(passPrice.getMonthlyCost());
            dialog.setCustomerPay(passPrice.getEmployeeDeductibleAmount());
            dialog.setCompanyPay(passPrice.getCompanyContributionAmount());
        }

        // The start–end range is formatted through DateUtils into a string resource and is set
        // whether or not a price exists.
        String dates = getString(R.string.corporate_pass_estimated_pass_amount, DateUtils.formatMonthThreeString(start), DateUtils.formatMonthThreeString(end));
        dialog.setDate(dates);

        dialog.setTerms(passTerms.getTerms());
        // Both dialog buttons report back to the presenter. Create confirms the renewal; edit asks
        // to change details before renewing.
        dialog.setCreateClickListener(view -> getPresenter().onRenewConfirm());

        dialog.setButtonText(getString(R.string.corporate_pass_renew_my_pass));
        dialog.setDisplayEditDetails(true);
        dialog.setEditClickListener(view -> getPresenter().onEditDetailsAndRenewClick());

        dialog.show();
    }

    @NonNull
    private static String formatDate(@NonNull Date date) {
        // Formats as day, abbreviated month and four-digit year, with month names fixed to US
        // English whatever the device locale.
        return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(date);
    }

    @Override
    public void showEditDetailsConfirmation() {
        EditPassDetailsDialog dialog = new EditPassDetailsDialog(this);
        // Only the proceed button reaches the presenter; closing the dialog any other way changes
        // nothing.
        dialog.setProceedClickListener(view -> getPresenter().onEditDetailsConfirm());
        dialog.show();
    }

    private void showDiscontinuePassDialog() {
        DiscontinueDialog dialog = new DiscontinueDialog(this);
        dialog.setConfirmClickListener(view -> getPresenter().onDiscontinueClick());
        dialog.show();
    }

    @Override
    public void showGeneralErrorPopup(@NonNull String title, @NonNull String message) {
        ErrorDialog dialog = new ErrorDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.show();
    }

    @Override
    public void showSignUpDatePassedError(@NonNull Date start, @NonNull Date end) {
        SignUpDatePassedErrorDialog dialog = new SignUpDatePassedErrorDialog(this);
        dialog.setMessage(start, end);
        dialog.show();
    }

    @Override
    public void showCurrentPassStatus(@NonNull String status) {
        // The current pass status string goes into the date label above the pass widget.
        date.setText(status);
    }

    @Override
    public void showCurrentPass(@NonNull PassDetails pass, @Nullable PassTerms terms, @NonNull CompanyDetailsResponse details, @NonNull String startDate, @NonNull String formattedStartDate, @NonNull String formattedEndDate) {
        currentPassContainer.setVisibility(View.VISIBLE);
        // The third string argument, named startDate here, reaches formatPassWidget as its status
        // parameter and is shown as the widget's name.
        formatPassWidget(passWidget, details, pass, startDate, formattedStartDate,formattedEndDate);
    }

    @Override
    public void showUpcomingPassStatus(@NonNull String status) {
        dateUpcoming.setText(status);
    }

    @Override
    public void showUpcomingPass(@NonNull PassDetails pass, @Nullable PassTerms terms, @NonNull CompanyDetailsResponse details, @NonNull String startDate, @NonNull String formattedStartDate, @NonNull String formattedEndDate) {
        upcomingPassContainer.setVisibility(View.VISIBLE);
        // Showing an upcoming pass also hides the renew group, overriding what a status summary
        // may have set, so the final visibility depends on call order.
        renewGroup.setVisibility(View.GONE);
        formatPassWidget(passWidgetUpcoming, details, pass, startDate, formattedStartDate,formattedEndDate);
    }

    @Override
    public void hideCurrentPass() {
        currentPassContainer.setVisibility(View.GONE);
    }

    private void formatPassWidget(@NonNull CorporatePassWidget passWidget, @NonNull CompanyDetailsResponse companyDetailsResponse, @NonNull PassDetails pass, @NonNull String status, @NonNull String startDate, @NonNull String endDate) {
        // When the response body is null, the widget is left exactly as it was; none of its fields
        // are updated.
        if (companyDetailsResponse.getResponse() != null) {
            passWidget.setCompany(companyDetailsResponse.getResponse().getCompanyName());
            passWidget.setName(status);
            passWidget.setCardNumber(pass.getPassNumber());

            // The price is shown only when the monthly cost is not exactly zero. For example,
            // 1500.0 shows as BigDecimal 1500.0, while 0.0 hides the price row.
            if (Double.compare(pass.getMonthlyCost(), 0) != 0) {
                passWidget.setPrice(BigDecimal.valueOf(pass.getMonthlyCost()));
                passWidget.setDisplayPrice(true);
            } else {
                passWidget.setDisplayPrice(false);
            }

            boolean hasProblem = false;
            PassDetails.Status passStatus = pass.getStatus();
            // These three statuses replace the date range with the not-valid text and disable the
            // widget. Canceled is not among them, so a canceled pass still shows its dates here.
            if (passStatus == PassDetails.Status.Discontinued || passStatus == PassDetails.Status.Declined || passStatus == PassDetails.Status.CompanyDeclined ) {
                hasProblem = true;
            }

            if (hasProblem) {
                passWidget.setValidDate(getString(R.string.corporate_pass_not_valid));
            } else {
                // The start and end strings are joined with " - " into a single validity line.
                passWidget.setValidDate(String.format("%s - %s", startDate, endDate));
            }

            passWidget.setEnabled(!hasProblem);
        }
    }

    @Override
    public void showCurrentPassStatusSummary(@NonNull PassDetails pass, @NonNull String firstStatus, @NonNull String secondStatus, boolean showEditIcon, boolean showRenew) {
        // Every summary refresh hides the company contacts; showCompanyContacts must run
        // afterwards for them to appear.
        contacts.setVisibility(View.GONE);

        // TextUtils.isEmpty also treats null as empty, so a missing title hides the view instead
        // of showing blank text.
        if (TextUtils.isEmpty(firstStatus)) {
            statusTitle.setVisibility(View.GONE);
        } else {
            statusTitle.setVisibility(View.VISIBLE);
            statusTitle.setText(firstStatus);
        }

        if(secondStatus.length() == 0){
            statusSummary.setVisibility(View.GONE);
        } else {
            statusSummary.setVisibility(View.VISIBLE);
        }
        // The text is set even when the summary is hidden, so the view never keeps an older
        // message.
        statusSummary.setText(secondStatus);

        PassDetails.Status passStatus = pass.getStatus();

        // Both views are reset to GONE first, so state left from a previous status is cleared
        // before the branches below show only what applies.
        renewGroup.setVisibility(View.GONE);
        consumed.setVisibility(View.GONE);

        if (passStatus == PassDetails.Status.Approved) {
            if (pass.isPaidForPass()) {
                // The consumed line shows only for an approved, paid pass. It reads "Consumed: "
                // followed by the R.string.Rs text and the amount formatted by DecimalFormating.
                consumed.setText(String.format(Locale.US, "Consumed: %s", getString(R.string.Rs) + DecimalFormating.getStringFormatted(pass.getConsumedAmount())));
                consumed.setVisibility(View.VISIBLE);
            } else {
                consumed.setVisibility(View.GONE);
            }
        } else if (passStatus == PassDetails.Status.Discontinued || passStatus == PassDetails.Status.Declined || passStatus == PassDetails.Status.CompanyDeclined || passStatus == PassDetails.Status.Canceled) {
            renewGroup.setVisibility(View.VISIBLE);
        }

        // Editing details is offered only while the pass is awaiting approval; every other status
        // hides it.
        editDetails.setVisibility(passStatus == PassDetails.Status.PendingApproval ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showRenewButton() {
        renewGroup.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideRenewButton() {
        renewGroup.setVisibility(View.GONE);
    }

    @Override
    public void showDiscontinueButton() {
        discontinue.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideDiscontinueButton() {
        discontinue.setVisibility(View.GONE);
    }

    @Override
    public void showUpcomingPassStatusSummary(@NonNull PassDetails pass, @NonNull String firstStatus, @NonNull String secondStatus, boolean showEditIcon, boolean showRenew) {
        // Only the two upcoming texts are set; the visibility of these views is left unchanged.
        titleUpcoming.setText(firstStatus);
        statusUpcoming.setText(secondStatus);
    }

    @Override
    public void showLoading() {
        // The reference is replaced on each call, so hideLoading dismisses the dialog from the
        // latest showLoading.
        progressBar = ProgressDialogFactory.showSimpleProgressDialog(this);
    }

    @Override
    public void hideLoading() {
        // The null check covers a hideLoading that arrives before any showLoading.
        if (progressBar != null) {
            progressBar.dismiss();
        }
    }

    @NonNull
    @Override
    public Bundle getBundle() {
        // Returns the extras of the Intent that launched this screen.
        return getIntent().getExtras();
    }

    @Override
    public void launchSelectStopsActivity(@NonNull Company company, @NonNull String dateInIsoFormat, boolean isRenewAction, boolean finishActivity) {
        Intents.openCorporatePassSelectStopsActivity(this, company, dateInIsoFormat, isRenewAction);
        // When asked, this screen finishes after starting the next one, so back navigation skips
        // it.
        if(finishActivity) finish();
    }

    @Override
    public void launchSelectCompanyActivity(boolean isRenewAction, boolean finishActivity) {
        // finishActivity is passed to the Intents helper and also closes this activity here.
        Intents.openCorporatePassSelectCompanyActivity(this, isRenewAction, finishActivity);
        if(finishActivity) finish();
    }

    @Override
    public void launchEmailIntent(@NonNull String supportEmail) {
        Intents.sendEmail(this, supportEmail, null, null);
    }

    @Override
    public void launchDialer(@NonNull String supportPhone) {
        Intents.openDialer(this, supportPhone);
    }

    @Override
    public void hidePassDifferenceLine() {
        centerLine.setVisibility(View.GONE);
    }

    @Override
    public void showPassDifferenceLine() {
        centerLine.setVisibility(View.VISIBLE);
    }

    @Override
    public void showUpcomingPassPaymentDetails(@NonNull PassDetails pass) {
        payUpcomingPending.setVisibility(View.VISIBLE);
        payUpcomingHeading.setVisibility(View.VISIBLE);
        payUpcomingButton.setVisibility(View.VISIBLE);

        // The estimated cost and stored wallet balance are both rounded up to whole numbers before
        // formatting. For example, 1234.2 and 99.5 become 1235 and 100.
        payUpcomingHeading.setText(getResources().getString(R.string.corporate_pass_remaining_amount, (int) Math.ceil(pass.getEstimatedCost()), (int) Math.ceil(preferencesStorage.getWalletAmount().doubleValue())));
        payUpcomingButton.setOnClickListener(view -> {
            // The flag is set before leaving so that onResume reloads details when the payment
            // screen returns here.
            lowBalance = true;
            Intents.openPaymentActivitySameActivity(this, true);
        });
    }

    @Override
    public void hideUpcomingPassPaymentDetails() {
        payUpcomingPending.setVisibility(View.GONE);
        payUpcomingHeading.setVisibility(View.GONE);
        payUpcomingButton.setVisibility(View.GONE);
    }

    @Override
    public void showCurrentPassPaymentDetails(@NonNull PassDetails pass) {
        payCurrentHeading.setVisibility(View.VISIBLE);
        payCurrentPending.setVisibility(View.VISIBLE);
        payCurrentButton.setVisibility(View.VISIBLE);

        payCurrentHeading.setText(getResources().getString(R.string.corporate_pass_remaining_amount, (int) Math.ceil(pass.getEstimatedCost()), (int) Math.ceil(preferencesStorage.getWalletAmount().doubleValue())));
        // Same flow as the upcoming payment button: mark lowBalance, then open the payment screen.
        payCurrentButton.setOnClickListener(view -> {
            lowBalance = true;
            Intents.openPaymentActivitySameActivity(this, true);
        });
    }

    @Override
    public void hideCurrentPassPaymentDetails() {
        payCurrentHeading.setVisibility(View.GONE);
        payCurrentPending.setVisibility(View.GONE);
        payCurrentButton.setVisibility(View.GONE);
    }

    @Override
    public void runOnUIThread(Runnable r) {
        // Lets a holder of the view interface post work to the main thread through
        // Activity.runOnUiThread.
        runOnUiThread(r);
    }
}
