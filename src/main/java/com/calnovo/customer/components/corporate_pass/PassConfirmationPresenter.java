/*
 * Turns the pass request passed in the view's bundle into a confirmation screen, then submits it
 * to the corporate API. On attach, the presenter copies the parcelled request's parts into fields,
 * computes a default one-month period and a title, and hands everything to the view. A later
 * onCreateClick builds a PassInfo from the same request. The editDetails flag picks the edit call
 * or the create call. Either call is chained into a company-details fetch, whose result opens the
 * pass viewer and sets three completion flags in CorporatePreferences.
 */
package com.calnovo.customer.components.corporate_pass;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.calnovo.customer.R;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.api2.errors.BaseError;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.components.BasePresenter;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.models.PassInfo;
import com.calnovo.customer.models.PassPrice;
import com.calnovo.customer.models.PassTerms;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.customer.models.corporate_pass.OfferingDetail;
import com.calnovo.customer.models.corporate_pass.PassRequest;
import com.calnovo.customer.models.corporate_pass.PassRequestData;
import com.calnovo.customer.storage.CorporatePreferences;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PassConfirmationPresenter extends BasePresenter<PassConfirmationView> {

    @Inject
    private Context context;
    @Inject
    private Api api;
    @Inject
    private CorporatePreferences corporatePreferences;

    /**
     * Filled only in attachView from the bundle; onCreateClick reads route ids from it, so
     * attachView must have run first with a request present.
     */
    private SelectStopsContent.Route route;
    @Nullable
    private PassPrice passPrice;
    /**
     * Cleared to null by showPassInfo when the estimated cost is exactly zero, so the view treats
     * a free pass like one with no price.
     */
    @Nullable
    private PassTerms passTerms;
    private CompanyDetailsResponse companyDetails;
    /**
     * Chooses the edit call over the create call in onCreateClick, and is also passed to the view
     * for display.
     */
    private boolean editDetails;

    /**
     * Read from the bundle under the key "pass_request"; showPassInfo and onCreateClick both read
     * the request through this field.
     */
    private PassRequestData passRequestData;


    @Override
    public void attachView(PassConfirmationView view) {
        super.attachView(view);

        // With no bundle, or no parcel under "pass_request", the fields keep their prior values
        // and showPassInfo still runs.
        Bundle bundle = view.getBundle();
        if(bundle != null){
            passRequestData = bundle.getParcelable("pass_request");

            if(passRequestData != null) {
                companyDetails = passRequestData.getSelectStopsData().getCompanyDetailsResponse();
                route = passRequestData.getPassRequest().getRoute();
                passPrice = passRequestData.getPassPrice();
                passTerms = passRequestData.getPassTerms();
                editDetails = passRequestData.isEditDetails();
            }
        }

        showPassInfo();
    }

    private void showPassInfo() {
        if(getView() != null) {
            // The default period is the whole of next month: from the 15th, adding a month and
            // then setting day 1 gives the 1st of next month.
            Calendar calender = DateUtils.getCalender();
            calender.add(Calendar.MONTH, 1);
            calender.set(Calendar.DAY_OF_MONTH, 1);
            Date startDate = calender.getTime();

            // A start date string in the request replaces the default; DateUtils.formatDate turns
            // it into a Date.
            if(passRequestData.getPassRequest().getStartDate() != null) {
                startDate = DateUtils.formatDate(passRequestData.getPassRequest().getStartDate());
            }

            // This runs after startDate was captured, on the same calendar, so the end lands in
            // that same next month on its last day: the 28th, 29th, 30th or 31st.
            calender.set(Calendar.DAY_OF_MONTH, calender.getActualMaximum(Calendar.DAY_OF_MONTH));
            Date endDate = calender.getTime();

            if(passRequestData.getPassRequest().getEndDate() != null) {
                endDate = DateUtils.formatDate(passRequestData.getPassRequest().getEndDate());
            }

            // Double.compare treats only an exact 0.0 as zero; this overwrites the field, so later
            // calls also see null.
            if(passPrice != null && Double.compare(passPrice.getEstimatedCost(), 0) == 0){
                passPrice = null;
            }

            // The title embeds the start month whether the start is the default or comes from the
            // request.
            String title = context.getString(R.string.corporate_pass_confirmation_title, formatDateForTitle(startDate));

            getView().showCreatingPassInfo(companyDetails, route, passPrice, passTerms, passRequestData.getPassRequest().getPreferredTime(),
                    passRequestData.getPassRequest().getOffering(), editDetails, startDate, endDate, title, passRequestData.getPassRequest());
        }
    }

    private static String formatDateForTitle(@NonNull Date date) {
        // Locale.US keeps the full month name in English with a four-digit year, whatever the
        // device language.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", Locale.US);
        return sdf.format(date);
    }

    public void onCreateClick() {
        // Route, pickup stop and destination ids are the only values always set; every other field
        // depends on what the request holds.
        PassInfo info = new PassInfo(route.getRouteId(), route.getPickup().getId(), route.getDestination().getId());
        PassRequest passRequest = passRequestData.getPassRequest();
        
        // check preferred time
        if(passRequest.getPreferredTime() != null){
            SelectStopsContent.PreferredTime preferredTime = passRequest.getPreferredTime();
            // return time
            if(preferredTime.getReturningTime() != null){
                info.setCheckOutTime(preferredTime.getReturningTime());
            }
            // start time
            if(preferredTime.getStartingTime() != null){
                info.setCheckInTime(preferredTime.getStartingTime());
            }
        }
        
        // check home selector
        if(passRequest.getHomeSelector() != null){
            SelectStopsContent.HomeSelector homeSelector = passRequest.getHomeSelector();
            // Coordinates are joined as latitude, comma, longitude with no space; for example,
            // 12.5 and 77.6 become "12.5,77.6".
            info.setHomeLatLng(homeSelector.getLocation().latitude + "," + homeSelector.getLocation().longitude);
            info.setHomeLocation(homeSelector.getAddress());
        }
        
        // check offering
        if(passRequest.getOffering() != null){
            info.setOfferingPriceRuleId(passRequest.getOffering().getOfferingPriceRuleId());
        }
        
        // check route detail
        if(passRequest.getRouteDetail() != null){
            // Both route group ids are always sent, as an empty string when the matching route
            // detail is absent.
            info.setRouteGroupId(passRequest.getRouteDetail().getRouteGroupId());
        } else {
            info.setRouteGroupId("");
        }
        
        // return route detail 
        if(passRequest.getReturnRouteDetail() != null){
            info.setReturnRouteGroupId(passRequest.getReturnRouteDetail().getRouteGroupId());
        } else {
            info.setReturnRouteGroupId("");
        }
        
        //check if the offering contains value packs
        if(passRequest.getSelectedValuePacks() != null){
            // Copies the packs into a fresh list and collects their ids in the same order, so
            // index i in both lists names the same pack.
            List<OfferingDetail.ValuePack> selectedValuePacks = new ArrayList<>();
            List<OfferingDetail.ValuePack> packs = passRequest.getSelectedValuePacks();
            ArrayList<String> packsIds = new ArrayList<>();
            for (int i = 0; i < packs.size(); i++) {
                OfferingDetail.ValuePack valuePack = packs.get(i);
                selectedValuePacks.add(valuePack);
                packsIds.add(valuePack.getValuePackId());
            }
            info.setSelectedValuePacks(selectedValuePacks);
            info.setSelectedValuePackIds(packsIds);
        }
        
        //check if start date is not equal to null
        if(passRequest.getStartDate() != null){
            // Dates go out as the request's raw strings; when the request has none, no date is
            // sent even though the screen showed the next-month default.
            info.setPassStartDate(passRequest.getStartDate());
        }
        //check if end date is not equal to null
        if(passRequest.getEndDate() != null){
            info.setPassEndDate(passRequest.getEndDate());
        }
        
        // pickup and check out time ranges
        if(passRequest.getTimeRange() != null){
            // Overrides any check-in time set from the preferred starting time above; likewise,
            // the return range below replaces the returning time.
            info.setCheckInTime(passRequest.getTimeRange());
        }

        if(passRequest.getReturnTimeRange() != null){
            info.setCheckOutTime(passRequest.getReturnTimeRange());
        }

        if(passRequest.getCorporatePassTimePickup() != null) {
            info.setPickupTime(passRequest.getCorporatePassTimePickup().getPickupTime());
        }
        
        if(passRequest.getCorporatePassTimeReturnPickup() != null) {
            info.setReturnPickupTime(passRequest.getCorporatePassTimeReturnPickup().getPickupTime());
        }

        // Both branches end the same way on success; only the API call differs.
        if(editDetails){
            updatePassDetails(info);
        } else {
            createPass(info);
        }

    }

    private void createPass(@NonNull PassInfo info) {
        // Creates the pass, then fetches company details, which is what the view receives; the
        // create result itself is discarded by the flatMap.
        subscribe(api.getCorporateApi().createPass(info).compose(ObservableUtils.applyComputeSchedulers())
                .flatMap(pass -> api.getCorporateApi().getCompanyDetails())
                .compose(ObservableUtils.applyComputeSchedulers())
                .doOnSubscribe(this::startLoading)
                .doOnCompleted(this::stopLoading)
                .subscribe(new NetworkSubscriber<CompanyDetailsResponse>(context, true) {
                    @Override
                    public void onError(Throwable e) {
                        // Hidden here because doOnCompleted does not run when the chain ends in an
                        // error.
                        stopLoading();
                        // Only a BaseError with a message gets the popup, titled with the
                        // upper-cased info string; anything else goes to NetworkSubscriber's
                        // default handling.
                        if (getView() != null && e instanceof BaseError && e.getMessage() != null) {
                            String error =  e.getMessage();

                            try{
                                // Any exception thrown while showing the popup is swallowed, so
                                // this error path does not throw.
                                getView().showErrorPopup(context.getString(R.string.info_title).toUpperCase(), error);
                            } catch (Exception x) {

                            }
                        } else {
                            super.onError(e);
                        }
                    }

                    @Override
                    public void onNext(CompanyDetailsResponse response) {
                        // Flags are saved before the view check, so they persist even if the view
                        // has detached.
                        setPassCreatedComplete();
                        if (getView() != null) {
                            getView().launchPassViewerActivity(response);
                        }
                    }
                }));
    }

    /**
     * Same chain as createPass but through the edit endpoint; success sets the same flags and
     * opens the same viewer.
     */
    private void updatePassDetails(@NonNull PassInfo info) {

        subscribe(api.getCorporateApi().edit(info).compose(ObservableUtils.applyComputeSchedulers())
                .flatMap(response -> api.getCorporateApi().getCompanyDetails())
                .compose(ObservableUtils.applyComputeSchedulers())
                .doOnSubscribe(this::startLoading)
                .doOnCompleted(this::stopLoading)
                .subscribe(new NetworkSubscriber<CompanyDetailsResponse>(context, true) {
                    @Override
                    public void onError(Throwable e) {
                        stopLoading();
                        if (getView() != null && e instanceof BaseError && e.getMessage() != null) {
                            String error =  e.getMessage();

                            try{
                                getView().showErrorPopup(context.getString(R.string.info_title).toUpperCase(), error);
                            } catch (Exception x) {

                            }
                        } else {
                            super.onError(e);
                        }
                    }

                    @Override
                    public void onNext(CompanyDetailsResponse response) {
                        setPassCreatedComplete();
                        if (getView() != null) {
                            getView().launchPassViewerActivity(response);
                        }
                    }
                }));
    }

    private void setPassCreatedComplete() {
        // Marks registration and verification done as well as pass creation, so a successful
        // create or edit sets all three.
        corporatePreferences.setRegisterCompleted(true);
        corporatePreferences.setVerificationCompleted(true);
        corporatePreferences.setPassCreatedCompleted(true);
    }

    private void startLoading() {
        // The view may detach while a request runs, hence the null check in both loading helpers.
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
