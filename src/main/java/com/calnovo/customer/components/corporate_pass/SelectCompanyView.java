/*
 * The contract SelectCompanyPresenter uses to drive its screen: read the launch extras, toggle
 * loading, show the list and dialogs, and open the next step.
 */
package com.calnovo.customer.components.corporate_pass;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calnovo.customer.components.MvpView;
import com.calnovo.customer.models.Company;
import com.calnovo.customer.models.CompanyDetailsResponse;

import java.util.List;

public interface SelectCompanyView extends MvpView {

    /**
     * May be null; the presenter then keeps change_company and change_job false.
     */
    @Nullable
    Bundle getBundle();

    void showLoading();

    void hideLoading();

    void showCompaniesList(@NonNull List<Company> companies);

    void showConfirmationDialog(@NonNull String currentCompanyName, @NonNull String selectedCompanyName);

    /**
     * company is null when an enrolled user with an unverified email is sent on, and details is
     * null when a newly picked company is sent on.
     */
    void launchVerifyEmailActivity(@Nullable Company requestDto,
                                   @Nullable CompanyDetailsResponse details,
                                   boolean changeCompany);

    void launchSelectStopsActivity(@NonNull Company company,
                                   @NonNull String email, boolean changeJob);

    void launchPassViewerActivity(@NonNull CompanyDetailsResponse details);

    void showGeneralErrorPopup(String title);
}
