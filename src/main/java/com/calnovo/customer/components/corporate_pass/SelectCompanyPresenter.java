/*
 * Decides what the company picker shows and where the user goes next, based on the user's company
 * details and the company list fetched from the API. attachView reads the change_company and
 * change_job flags from the view's extras before calling loadData, because loadData branches on
 * them. loadData fetches the details and fetches the full company list only when a company has to
 * be picked. It then either shows that list or sends the user straight to email verification, stop
 * selection or the pass viewer. search filters the loaded list into filteredCompanies, and
 * onCompanyClick and onConfirmClick act on entries of that filtered list. Completed steps are
 * written to CorporatePreferences.
 */
package com.calnovo.customer.components.corporate_pass;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.api2.errors.corporate_pass.ExistingActivePass;
import com.calnovo.customer.api2.errors.corporate_pass.NotRegistered;
import com.calnovo.customer.async.BaseSubscriber;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.components.BasePresenter;
import com.calnovo.customer.models.Company;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.storage.CorporatePreferences;
import com.calnovo.customer.utils.ObservableUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class SelectCompanyPresenter extends BasePresenter<SelectCompanyView> {

    private static final String TAG = "SelectCompanyPresenter";

    @Inject
    private CorporatePreferences corporatePreferences;
    @Inject
    private Context context;
    @Inject
    private Api api;
    @Inject
    private PreferencesStorage preferencesStorage;

    /**
     * Stored only in loadData's list-showing branch, and null there for a user the API reports as
     * NotRegistered.
     */
    private CompanyDetailsResponse companyDetails;
    /**
     * Full list from the API, used as the search source; filteredCompanies holds what the view
     * currently shows, so click positions index into it.
     */
    private List<Company> companies;
    private List<Company> filteredCompanies;
    /**
     * Last tapped company, kept so onConfirmClick can act on it after the confirmation dialog.
     */
    private Company selectedCompany;

    private boolean changeCompany;
    private boolean changeJob;

    @Override
    public void attachView(SelectCompanyView view) {
        super.attachView(view);
        Bundle bundle = view.getBundle();
        // Without extras, both flags keep their default of false.
        if (bundle != null) {
            changeCompany = bundle.getBoolean("change_company");
            changeJob = bundle.getBoolean("change_job");
        }
        loadData();
    }

    public void onCompanyClick(int position) {
        selectedCompany = filteredCompanies.get(position);
        if (selectedCompany != null && getView() != null) {
            // Not changing company: go straight to email verification for the picked company,
            // without any details.
            if (!changeCompany) {
                getView().launchVerifyEmailActivity(selectedCompany, null, changeCompany);
            } else {
                // When changing company without loaded details, a tap does nothing.
                if (companyDetails != null && companyDetails.getResponse() != null) {
                    CompanyDetailsResponse.Response response = companyDetails.getResponse();
                    // Picking the current company again opens the existing pass, unless the job is
                    // being changed or there is no pass; in those cases stop selection opens with
                    // the current email. Picking another company asks for confirmation first.
                    if (response.getCompanyId() == selectedCompany.getId()) {
                        if (response.getPassDetails() != null && !changeJob) {
                            setPassCreated();
                            getView().launchPassViewerActivity(companyDetails);
                        } else {
                            getView().launchSelectStopsActivity(new Company(companyDetails), response.getEmail(), changeJob);
                        }
                    } else {
                        getView().showConfirmationDialog(companyDetails.getResponse().getCompanyName(), selectedCompany.getName());
                    }
                }
            }
        }
    }

    public void onConfirmClick() {
        if (selectedCompany != null && getView() != null) {
            getView().launchVerifyEmailActivity(selectedCompany, null, changeCompany);
        }
    }

    public void search(@NonNull String filter) {
        // Drops the previous subscription stored under the "search" key before registering the new
        // one under the same key.
        unsubscribe("search");
        subscribe("search", makeSearch(filter)
                .compose(ObservableUtils.applyComputeSchedulers())
                .subscribe(new BaseSubscriber<List<Company>>() {
                    @Override
                    public void onError(Throwable error) {
                        super.onError(error);
                        Log.e(TAG, "error during searching companies", error);
                    }

                    @Override
                    public void onNext(List<Company> companies) {
                        // Replacing the clickable list as well as the shown list keeps adapter
                        // positions matching onCompanyClick.
                        filteredCompanies = companies;
                        showCompanies(filteredCompanies);
                    }
                }));
    }

    @NonNull
    private Observable<List<Company>> makeSearch(@NonNull String filter) {
        // defer runs the filtering only when subscribed, using companies as it is at that moment.
        // The match is a case-insensitive substring test on name or email alias: filter "AC"
        // matches name "Acme" or alias "acme.com". An empty filter keeps every company.
        return Observable.defer(() -> {
            List<Company> filteredCompanies = new ArrayList<>();
            for (Company company : companies) {
                if (company.getName().toLowerCase().contains(filter.toLowerCase())
                        || company.getEmailAlias().toLowerCase().contains(filter.toLowerCase())) {
                    filteredCompanies.add(company);
                }
            }
            return Observable.just(filteredCompanies);
        });
    }

    private void loadData() {
        subscribe(api.getCorporateApi().getCompanyDetails()
                        .onErrorResumeNext(throwable -> {
                            if (throwable instanceof NotRegistered) {
                                return Observable.just(null);
                            }
                            return Observable.error(throwable);
                        })
                        .flatMap(details -> {
                            // The list is fetched only when a company must be picked, and zip
                            // pairs it with the details. Otherwise the pair carries a null list.
                            // The trigger flag is passed to the companies request.
                            if (changeCompany || (details == null || !details.isEnrolled())) {
                                return Observable.zip(Observable.just(details),
                                        api.getCompaniesApi().getCompanies(preferencesStorage.getCorporateProfileTrigger()),
                                        Pair::create);
                            }
                            return Observable.just(Pair.create(details, (List<Company>) null));
                        })
                        .compose(ObservableUtils.applyComputeSchedulers())
                        .doOnSubscribe(this::startLoading)
                        .doOnCompleted(this::stopLoading)
                        .subscribe(new NetworkSubscriber<Pair<CompanyDetailsResponse, List<Company>>>(context, true) {
                            @Override
                            public void onNext(Pair<CompanyDetailsResponse, List<Company>> result) {
                                List<Company> companies = result.second;
                                CompanyDetailsResponse details = result.first;

                                if (getView() != null) {
                                    // This is the same test as in flatMap, so in this branch the
                                    // company list was actually fetched.
                                    if (changeCompany || details == null || !details.isEnrolled()) {
                                        //first step
                                        companyDetails = details;
                                        SelectCompanyPresenter.this.companies = companies;
                                        filteredCompanies = companies;
                                        getView().showCompaniesList(companies);
                                    } else {
                                        CompanyDetailsResponse.Response response = details.getResponse();
                                        // Enrolled user with details: an unverified email goes to
                                        // verification with the details. A verified user without a
                                        // pass goes to stop selection, and one with a pass goes to
                                        // the viewer. The completion flags are saved before each
                                        // launch.
                                        if (response != null) {
                                            //check if an email has been verified
                                            if (!response.isVerificationStatus()) {
                                                getView().launchVerifyEmailActivity(null, details, changeCompany);
                                            } else if (response.getPassDetails() == null) {
                                                setRegistered();
                                                getView().launchSelectStopsActivity(new Company(details), details.getResponse().getEmail(), changeJob);
                                            } else {
                                                setPassCreated();
                                                getView().launchPassViewerActivity(details);
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable error) {
                                // ExistingActivePass shows its detail message in a popup; every
                                // other error goes to NetworkSubscriber's own handling.
                                if (error instanceof ExistingActivePass) {
                                    if (getView() != null) {
                                        getView().showGeneralErrorPopup(((ExistingActivePass) error).getDetailMessage());
                                    }
                                } else {
                                    super.onError(error);
                                }
                                if (getView() != null) {
                                    getView().hideLoading();
                                }
                            }
                        }));
    }

    /**
     * Marks verification and registration as complete; unlike setPassCreated, it does not mark the
     * pass as created.
     */
    private void setRegistered() {
        corporatePreferences.setVerificationCompleted(true);
        corporatePreferences.setRegisterCompleted(true);
    }

    /**
     * Marks all three corporate steps as complete: verification, registration and pass creation.
     */
    private void setPassCreated() {
        corporatePreferences.setVerificationCompleted(true);
        corporatePreferences.setRegisterCompleted(true);
        corporatePreferences.setPassCreatedCompleted(true);
    }

    private void showCompanies(@NonNull List<Company> companies) {
        if (getView() != null) {
            getView().showCompaniesList(companies);
        }
    }

    private void startLoading() {
        if (getView() != null) {
            getView().showLoading();
        }
    }

    private void stopLoading() {
        if (getView() != null) {
            getView().hideLoading();
        }
    }

}
