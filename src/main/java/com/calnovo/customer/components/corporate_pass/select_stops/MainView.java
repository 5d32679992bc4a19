/*
 * Screen contract that MainPresenter drives: a loading indicator, inline and popup errors, a
 * header, three alternative content layouts, confirmation of a priced pass, navigation to company
 * selection or the pass viewer, and access to the launch arguments.
 */
package com.calnovo.customer.components.corporate_pass.select_stops;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calnovo.customer.components.MvpView;
import com.calnovo.customer.models.Company;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.models.corporate_pass.PassRequestData;
import com.calnovo.customer.models.corporate_pass.SelectStopsData;

import java.util.Date;

public interface MainView extends MvpView {
    void showLoading();
    void hideLoading();
    void showError(@NonNull String message);
    /**
     * The presenter passes dates one and two months ahead as the next enrollment window.
     */
    void showSignUpDatePassedError(@NonNull Date fromDate, @NonNull Date toDate);
    void showGeneralErrorPopup(@NonNull String title, @NonNull String message);
    void showHeader(@NonNull Company company,
                    @NonNull String name, @NonNull String email);
    void showDemandGenerationViews(@Nullable SelectStopsData selectStopsData);
    void showRouteRequestViews(@Nullable SelectStopsData selectStopsData);
    void showPassCreationViews(@Nullable SelectStopsData selectStopsData, boolean isRoutesEnabled);
    void showCreatingPassInfo(@NonNull PassRequestData passRequestData);
    /**
     * True when the user chose to change company, false after a registration error.
     */
    void launchSelectCompanyActivity(boolean fromMain);
    void launchPassViewerActivity(@NonNull CompanyDetailsResponse companyDetails);
    /**
     * A null bundle leaves the presenter's launch flags at their defaults.
     */
    @Nullable
    Bundle getBundle();
}
