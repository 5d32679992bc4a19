/*
 * The screen contract that VerifyMailPresenter drives: it shows company data, hints, the email and
 * code forms, loading state and popups, provides its launch bundle, and opens the next screens.
 */
package com.calnovo.customer.components.corporate_pass;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calnovo.customer.components.MvpView;
import com.calnovo.customer.models.Company;
import com.calnovo.customer.models.CompanyDetailsResponse;

public interface VerifyMailView extends MvpView {

    void showCompanyDetails(@NonNull Company company);

    void showHint(@NonNull String hint);

    void showSubmitForm();

    /**
     * The presenter passes true when the user asks to change company and false when no company is
     * registered.
     */
    void launchSelectCompanyActivity(boolean animate);

    void launchSelectStopsActivity(@NonNull Company company, @NonNull String email);

    /**
     * The presenter always uses this overload, with corporate set to true.
     */
    void launchSelectStopsActivity(@NonNull Company company, @NonNull String email, boolean corporate);

    void showVerifyForm(@NonNull String email);

    void showError(@NonNull String message);

    void showErrorPopup(@NonNull String message);

    void hideLoading();

    void showLoading();

    /**
     * A null bundle makes the presenter fetch the company details from the server.
     */
    @Nullable
    Bundle getBundle();

    void showGeneralErrorPopup(@NonNull String title, @NonNull String message);

    void showGeneralPopup(@NonNull String title, @NonNull String text);

    void launchPassViewerActivity(@NonNull CompanyDetailsResponse companyDetailsResponse);
}
