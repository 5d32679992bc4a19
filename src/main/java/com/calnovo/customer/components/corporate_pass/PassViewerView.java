/*
 * Defines the contract through which a presenter drives the pass screen: loading state, launch
 * extras, navigation to email, dialer and stop or company selection, current and upcoming pass
 * display, renew and discontinue controls, error and confirmation dialogs, and payment prompts.
 * Each method is a one-way command to the view; none returns data except getBundle.
 */
package com.calnovo.customer.components.corporate_pass;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calnovo.customer.components.MvpView;
import com.calnovo.customer.models.Company;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.models.PassDetails;
import com.calnovo.customer.models.PassPrice;
import com.calnovo.customer.models.PassTerms;
import com.calnovo.entity.Stop;

import java.util.Date;

public interface PassViewerView extends MvpView {
    void showLoading();
    void hideLoading();

    /**
     * Returns the launch extras; the annotation allows null, so callers must handle a screen
     * started without extras.
     */
    @Nullable
    Bundle getBundle();

    void launchEmailIntent(@NonNull String supportEmail);
    void launchDialer(@NonNull String supportPhone);

    void launchSelectStopsActivity(@NonNull Company company, @NonNull String dateInIsoFormat, boolean isRenewAction, boolean finishActivity);
    void launchSelectCompanyActivity(boolean isRenewAction, boolean finishActivity);

    void showCompanyContacts(@NonNull String supportEmail, @NonNull String supportPhone);
    void showCurrentPassStatus(@NonNull String status);
    void showCurrentPassStatusSummary(@NonNull PassDetails passDetails, @NonNull String firstStatus, @NonNull String secondStatus, boolean canEdit, boolean canRenew);
    /**
     * The name string is shown as the pass widget's name in the implementation.
     */
    void showCurrentPass(@NonNull PassDetails passDetails, @Nullable PassTerms passTerms, @NonNull CompanyDetailsResponse companyDetailsResponse, @NonNull String name, @NonNull String formattedStartDate, @NonNull String formattedEndDate);
    void hideCurrentPass();
    void showRenewButton();
    void hideRenewButton();
    void showDiscontinueButton();
    void hideDiscontinueButton();

    void showUpcomingPassStatus(@NonNull String status);
    void showUpcomingPassStatusSummary(@NonNull PassDetails passDetails, @NonNull String firstStatus, @NonNull String secondStatus, boolean canEdit, boolean canRenew);
    void showUpcomingPass(@NonNull PassDetails passDetails, @Nullable PassTerms passTerms, @NonNull CompanyDetailsResponse companyDetailsResponse, @NonNull String name, @NonNull String formattedStartDate, @NonNull String formattedEndDate);

    /**
     * A single message is applied to both the current and the upcoming not-valid labels.
     */
    void showPassNotValidError(@NonNull String message);
    void hidePassNotValidError();

    /**
     * A null passPrice switches the dialog to show dateMessage in place of the price section.
     */
    void showCreatingPassInfo(@NonNull CompanyDetailsResponse companyDetailsResponse, @NonNull Stop pickup, @NonNull Stop destination, @Nullable PassPrice passPrice, @NonNull PassTerms passTerms, @NonNull Date start, @NonNull Date end, @NonNull String dateMessage);
    void showEditDetailsConfirmation();
    void showGeneralErrorPopup(@NonNull String title, @NonNull String message);
    void showSignUpDatePassedError(@NonNull Date timeFrom, @NonNull Date timeTo);

    void hidePassDifferenceLine();
    void showPassDifferenceLine();

    /**
     * The implementation fills this from the pass's estimated cost and the stored wallet balance.
     */
    void showUpcomingPassPaymentDetails(@NonNull PassDetails passDetails);
    void hideUpcomingPassPaymentDetails();

    void showCurrentPassPaymentDetails(@NonNull PassDetails passDetails);
    void hideCurrentPassPaymentDetails();
}
