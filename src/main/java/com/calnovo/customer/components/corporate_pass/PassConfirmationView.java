/*
 * Declares what the confirmation presenter needs from its screen: the bundle holding the pass
 * request, a rendering of the pass summary, a loading indicator, error popups, and navigation to
 * the pass viewer once the pass is saved.
 */
package com.calnovo.customer.components.corporate_pass;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calnovo.customer.components.MvpView;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.models.PassPrice;
import com.calnovo.customer.models.PassTerms;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.customer.models.corporate_pass.OfferingDetail;
import com.calnovo.customer.models.corporate_pass.PassRequest;

import java.util.Date;

public interface PassConfirmationView extends MvpView {

    /**
     * A null bundle leaves the presenter with no request to read.
     */
    @Nullable
    Bundle getBundle();

    /**
     * The price arrives null both when none was given and when its estimated cost is exactly zero;
     * without request dates, the period is next month's first to last day.
     */
    void showCreatingPassInfo(@NonNull CompanyDetailsResponse companyDetails, @NonNull SelectStopsContent.Route route,
                              @Nullable PassPrice passPrice, @Nullable PassTerms passTerms,
                              @NonNull SelectStopsContent.PreferredTime preferredTime,
                              @NonNull OfferingDetail.Offering offering, boolean editDetails,
                              @NonNull Date startDate, @NonNull Date endDate, @NonNull String title, PassRequest passRequest);

    /**
     * Receives the company details fetched after the create or edit call, not the pass itself.
     */
    void launchPassViewerActivity(@NonNull CompanyDetailsResponse passInfo);

    void showLoading();

    void hideLoading();

    /**
     * The presenter passes the upper-cased info string as the title and a BaseError's message as
     * the body.
     */
    void showErrorPopup(String title, String message);

    void showGeneralErrorPopup(@NonNull String title, @NonNull String message);
}
