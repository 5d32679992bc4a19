/*
 * Drives the corporate pass stop-selection screen. On attach it reads launch flags from the view's
 * bundle, builds a list of half-hour preferred time slots and chains network calls (company
 * details, then offices, then pass terms) into one SelectStopsData that the view renders. While
 * the screen is open, pages post PassDataUpdated events on the default EventBus, and these are
 * merged field by field into a single shared PassRequest; route and offering availability arrive
 * as separate events. A confirm click checks that request, then either submits a route request or
 * prices the pass and hands the result to the view. attachView must run first because it registers
 * on the bus and starts loading, and detachView unregisters.
 */
package com.calnovo.customer.components.corporate_pass.select_stops;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.util.Pair;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.R;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.api2.errors.BaseError;
import com.calnovo.customer.api2.errors.corporate_pass.NotRegistered;
import com.calnovo.customer.api2.errors.corporate_pass.PassNotCreated;
import com.calnovo.customer.api2.internal.models.LatLng;
import com.calnovo.customer.api2.internal.models.Message;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.components.BasePresenter;
import com.calnovo.customer.components.corporate_pass.select_stops.events.ConfirmButtonClick;
import com.calnovo.customer.components.corporate_pass.select_stops.events.OfferingFoundChange;
import com.calnovo.customer.components.corporate_pass.select_stops.events.PassDataUpdated;
import com.calnovo.customer.components.corporate_pass.select_stops.events.RouteAvailabilityChange;
import com.calnovo.customer.components.corporate_pass.select_stops.events.RouteRequestSent;
import com.calnovo.customer.models.Company;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.models.MonthlyOfferingPassPrice;
import com.calnovo.customer.models.Office;
import com.calnovo.customer.models.PassPrice;
import com.calnovo.customer.models.PassTerms;
import com.calnovo.customer.models.corporate_pass.CorporatePassTime;
import com.calnovo.customer.models.corporate_pass.OfferingDetail;
import com.calnovo.customer.models.corporate_pass.PassRequest;
import com.calnovo.customer.models.corporate_pass.PassRequestData;
import com.calnovo.customer.models.corporate_pass.RouteRequest;
import com.calnovo.customer.models.corporate_pass.SelectStopsData;
import com.calnovo.customer.storage.CorporatePreferences;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.utils.DateUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import rx.Observable;
import rx.functions.Func1;

public class MainPresenter extends BasePresenter<MainView> {

    private static final String TAG = MainPresenter.class.getSimpleName();
    /**
     * Defaults to true and is overwritten from the bundle's "new_company" flag, which also falls
     * back to true when the key is absent.
     */
    public boolean isInEditDetailsMode = true;
    @Inject
    private Api api;
    @Inject
    private LoginPreferences loginPreferences;
    @Inject
    private CorporatePreferences corporatePreferences;
    @Inject
    private Context context;
    /**
     * Stays null until the pass terms step of loadCompanyDetails succeeds, and also stays null
     * when PassNotCreated is absorbed there; onConfirmClick treats null as the pass not being
     * valid in the preferred city.
     */
    private PassTerms passTerms;
    private Company company;
    private String email;
    private boolean changeJob;
    private boolean isEditPassMode;
    private List<Office> offices;
    private SelectStopsData selectStopsData;
    private CompanyDetailsResponse companyDetails;
    private List<String> preferredTimeList;
    /**
     * The request built up across pages; it starts empty and is only filled by merges in
     * onEvent(PassDataUpdated), and the object itself is never replaced.
     */
    private PassRequest passRequest = new PassRequest();
    /**
     * Held for the whole merge in onEvent(PassDataUpdated), so the fields of one event are applied
     * together.
     */
    private final Object lock = new Object();
    /**
     * Both are false until their events arrive; onConfirmClick uses them to decide whether an
     * offering is required and which submission path to take.
     */
    private boolean isRoutesFound, isOffering;

    @Override
    public void attachView(MainView view) {
        super.attachView(view);
        // Pairs with the unregister in detachView; the default bus keeps a reference to this
        // presenter until then.
        EventBus.getDefault().register(this);
        Bundle bundle = view.getBundle();
        // Without a bundle the fields keep their defaults: company and email null, both edit flags
        // and changeJob false, isInEditDetailsMode true; loadCompanyDetails later replaces company
        // and email from the response.
        if (bundle != null) {
            company = bundle.getParcelable("company");
            email = bundle.getString("email");
            isEditPassMode = bundle.getBoolean("edit_details");
            isInEditDetailsMode = bundle.getBoolean("new_company", true);
            changeJob = bundle.getBoolean("change_job");
        }
        // The list must exist before loading starts, because the offices step stores this same
        // list into selectStopsData.
        initPreferredTimeList();
        loadCompanyDetails();
    }

    @Override
    public void detachView(boolean retainInstance) {
        super.detachView(retainInstance);
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(@NonNull RouteAvailabilityChange event) {
        isRoutesFound = event.isRoutesFound();
    }

    public void onEvent(@NonNull OfferingFoundChange event) {
        isOffering = event.isOfferingFound();
    }

    /**
     * Each non-null field of the incoming request overwrites the stored one, and null fields leave
     * the stored value alone, so a page can post only what it changed. Selectors are taken only
     * when complete: home needs a location and work needs an office. Example: an event with a
     * route and a home selector whose location is null updates the route only.
     */
    public void onEvent(@NonNull PassDataUpdated event) {
        synchronized (lock) {
            // This local shadows the field. When onNewPageOpened posts the field itself, this
            // presenter receives it too, so every field is set to its own value and nothing
            // changes.
            PassRequest passRequest = event.getPassRequest();
            if (passRequest.getRoute() != null) {
                this.passRequest.setRoute(passRequest.getRoute());
            }
            if (passRequest.getHomeSelector() != null && passRequest.getHomeSelector().getLocation() != null) {
                this.passRequest.setHomeSelector(passRequest.getHomeSelector());
            }
            if (passRequest.getWorkSelector() != null && passRequest.getWorkSelector().getOffice() != null) {
                this.passRequest.setWorkSelector(passRequest.getWorkSelector());
            }
            if (passRequest.getPreferredTime() != null) {
                this.passRequest.setPreferredTime(passRequest.getPreferredTime());
            }
            if (passRequest.getRouteDetail() != null) {
                this.passRequest.setRouteDetail(passRequest.getRouteDetail());
            }
            if (passRequest.getReturnRouteDetail() != null) {
                this.passRequest.setReturnRouteDetail(passRequest.getReturnRouteDetail());
            }
            if (passRequest.getSelectedValuePacks() != null) {
                this.passRequest.setSelectedValuePacks(passRequest.getSelectedValuePacks());
            }
            if (passRequest.getOffering() != null) {
                this.passRequest.setOffering(passRequest.getOffering());
            }
            if (passRequest.getStartDate() != null) {
                this.passRequest.setStartDate(passRequest.getStartDate());
            }
            if (passRequest.getEndDate() != null) {
                this.passRequest.setEndDate(passRequest.getEndDate());
            }
            if (passRequest.getCorporatePassTimePickup() != null) {
                this.passRequest.setCorporatePassTimePickup(passRequest.getCorporatePassTimePickup());
            }
            if (passRequest.getCorporatePassTimeReturnPickup() != null) {
                this.passRequest.setCorporatePassTimeReturnPickup(passRequest.getCorporatePassTimeReturnPickup());
            }
            if (passRequest.getTimeRange() != null) {
                this.passRequest.setTimeRange(passRequest.getTimeRange());
            }
            if (passRequest.getReturnTimeRange() != null) {
                this.passRequest.setReturnTimeRange(passRequest.getReturnTimeRange());
            }
        }
    }

    /**
     * The event may arrive on whatever thread posted it, so the click is moved to the UI thread
     * through the view; with no view attached the click is dropped.
     */
    public void onEvent(@NonNull ConfirmButtonClick event) {
        if (getView() != null) {
            getView().runOnUIThread(this::onConfirmClick);
        }
    }

    /**
     * Checks run in a fixed order and the first failure shows its message and returns: terms
     * present, enrollment cut-off not passed, home selected, office selected, then an offering
     * chosen when one is required.
     */
    @UiThread
    public void onConfirmClick() {
        // With no view attached this check is skipped, but a null passTerms still stops the click
        // at isCreatePassAvailable, whose error display also does nothing without a view.
        if (passTerms == null && getView() != null) {
            getView().showGeneralErrorPopup(context.getString(R.string.error),
                    context.getString(R.string.corporate_pass_not_valid_in_city, loginPreferences.getPreferredCity()));
            return;
        }
        if (!isCreatePassAvailable()) {
            showSignUpDatePassedError();
            return;
        }
        // False whenever the details or their response have not been loaded.
        boolean isDemandGeneration = companyDetails != null && companyDetails.getResponse() != null &&
                companyDetails.getResponse().isDemandGeneration();

        if (passRequest.getHomeSelector() == null) {
            showError(context.getString(R.string.corporate_pass_error_home_not_selected));
            return;
        } else if (passRequest.getWorkSelector() == null || passRequest.getWorkSelector().getOffice() == null) {
            showError(context.getString(R.string.corporate_pass_error_office_not_selected));
            return;
        }
        // An offering is required only once routes or offerings have been reported as found.
        if ((isRoutesFound || isOffering) && passRequest.getOffering() == null) {
            showError("Please select a pass type");
            return;
        }
        // Demand-generation companies always send a route request. Otherwise the route request is
        // sent when no routes were found, and pass creation runs when routes were found. Example:
        // isRoutesFound false, isOffering true and an offering chosen leads to submitNewRoute with
        // that offering's price rule id.
        if (isDemandGeneration || !isRoutesFound) {
            submitNewRoute();
        } else {
            tryCreatePass();
        }
    }

    /**
     * Sends the employee's details as a route request and then fetches company details again.
     * Success is reported only by posting RouteRequestSent, and the fetched details are not used.
     * It needs a home location, an office with a stop point and a non-null company.
     */
    private void submitNewRoute() {
        // A missing preferred time, or a missing start or return part of it, is sent as an empty
        // string rather than null.
        String checkInTime = passRequest.getPreferredTime() != null && passRequest.getPreferredTime().getStartingTime() != null ? passRequest.getPreferredTime().getStartingTime() : "";
        String checkOutTime =passRequest.getPreferredTime() != null && passRequest.getPreferredTime().getReturningTime() != null ? passRequest.getPreferredTime().getReturningTime() : "";
        RouteRequest.EmployeeInfo employeeInfo = new RouteRequest.EmployeeInfo()
                .setName(loginPreferences.getName())
                .setHomeAddress(passRequest.getHomeSelector().getAddress())
                .setHomeLocation(new LatLng(passRequest.getHomeSelector().getLocation().latitude, passRequest.getHomeSelector().getLocation().longitude))
                .setCompanyId(company.getId())
                .setCorporateEmail(email)
                .setOfficeStopPointId(passRequest.getWorkSelector().getOffice().getStopPoint().getId())
                .setPhone(loginPreferences.getPhoneNumber())
                .setCheckOutTime(checkOutTime)
                .setCheckInTime(checkInTime);

        // The price rule id is added only when an offering has been chosen.
        if(passRequest.getOffering()!=null)
        {
            employeeInfo.setOfferingPriceRuleId(passRequest.getOffering().getOfferingPriceRuleId());
        }

        // The details call is made only after requestRoute emits a message, so a failed route
        // request skips it and goes straight to onError.
        subscribe(api.getCorporateApi().requestRoute(new RouteRequest(employeeInfo))
                .flatMap((Func1<Message, Observable<CompanyDetailsResponse>>) message -> api.getCorporateApi().getCompanyDetails())
                .compose(ObservableUtils.applyIoSchedulers())
                .doOnSubscribe(this::startLoading)
                .doOnCompleted(this::stopLoading)
                .subscribe(new NetworkSubscriber<CompanyDetailsResponse>(context) {
                    // doOnCompleted does not fire on error, so loading is stopped here. A
                    // BaseError that has a message is shown as a popup with an empty title; any
                    // other error goes to NetworkSubscriber's own handling.
                    @Override
                    public void onError(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage(), throwable);
                        stopLoading();
                        if (getView() != null && throwable instanceof BaseError && throwable.getMessage() != null) {
                            getView().showGeneralErrorPopup("", throwable.getMessage());
                        } else {
                            super.onError(throwable);
                        }
                    }

                    @Override
                    public void onNext(CompanyDetailsResponse companyDetailsResponse) {
                        EventBus.getDefault().post(new RouteRequestSent());
                    }
                }));
    }

    /**
     * Fetches fresh company details, prices the pass through getPassResponse, and hands the
     * request, price, terms and edit flag to the view for confirmation.
     */
    private void tryCreatePass() {
        subscribe(api.getCorporateApi().getCompanyDetails()
                .flatMap(getPassResponse())
                .compose(ObservableUtils.applyComputeSchedulers())
                .doOnSubscribe(this::startLoading)
                .doOnCompleted(this::stopLoading)
                .subscribe(new NetworkSubscriber<MaybePassResponse>(context, true) {
                    // Stops loading itself because the completion hook never runs on error; the
                    // error routing matches submitNewRoute.
                    @Override
                    public void onError(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage(), throwable);
                        stopLoading();
                        if (getView() != null && throwable instanceof BaseError && throwable.getMessage() != null) {
                            getView().showGeneralErrorPopup("", throwable.getMessage());
                        } else {
                            super.onError(throwable);
                        }
                    }

                    @Override
                    public void onNext(MaybePassResponse maybePassResponse) {

                        // passPrice is null here when the company is exclusive, since pricing is
                        // skipped on that path.
                        if (getView() != null) {
                            getView().showCreatingPassInfo(new PassRequestData(selectStopsData, passRequest,
                                    maybePassResponse.passPrice, passTerms, isEditPassMode));
                        }
                    }
                }));
    }

    @NonNull
    private Func1<CompanyDetailsResponse, Observable<? extends MaybePassResponse>> getPassResponse() {
        // Exclusive companies skip pricing and emit details with no price. Every other company
        // needs a route with a pickup and a destination in the shared request.
        return companyDetailsResponse -> {
            if (companyDetailsResponse.getResponse() != null && companyDetailsResponse.getResponse().isExclusive()) {
                return Observable.just(new MaybePassResponse(null, companyDetailsResponse));
            }
            StringBuilder valuePackStr = new StringBuilder();
            if (passRequest.getSelectedValuePacks() != null) {
                for (int i = 0; i < passRequest.getSelectedValuePacks().size(); i++) {
                    OfferingDetail.ValuePack valuePack = passRequest.getSelectedValuePacks().get(i);
                    if (i > 0) {
                        valuePackStr.append(",");
                    }
                    valuePackStr.append(valuePack.getValuePackId());
                }
            }
            // Sent as an empty string when no offering is chosen or its price rule id is null.
            String offeringPriceId = "";
            if(passRequest.getOffering() != null)
            {
                if(passRequest.getOffering().getOfferingPriceRuleId() != null)
                    offeringPriceId = passRequest.getOffering().getOfferingPriceRuleId();
            }

            // Pickup times the user has not chosen are sent as null.
            CorporatePassTime corporatePassTimePickup = passRequest.getCorporatePassTimePickup();
            String pickup = corporatePassTimePickup != null ? corporatePassTimePickup.getPickupTime() : null;
            CorporatePassTime corporatePassTimeReturnPickup = passRequest.getCorporatePassTimeReturnPickup();
            String dropPickup = corporatePassTimeReturnPickup != null ? corporatePassTimeReturnPickup.getPickupTime() : null;
            MonthlyOfferingPassPrice monthlyPassPrice = new MonthlyOfferingPassPrice(
                    passRequest.getRoute().getRouteId(),
                    passRequest.getRoute().getReturnRouteGroupId(),
                    passRequest.getRoute().getPickup().getId(),
                    passRequest.getRoute().getDestination().getId(),
                    false,
                    offeringPriceId,
                    passRequest.getSelectedValuePacksIds(),
                    passRequest.getStartDate(),
                    passRequest.getEndDate(),
                    pickup,
                    dropPickup);
            // Pairs the returned price with the same company details, so onNext gets both in one
            // item.
            return api.getCorporateApi().getCalculatePassPrice(monthlyPassPrice)
                    .flatMap((Func1<PassPrice, Observable<MaybePassResponse>>) priceList ->
                            Observable.just(new MaybePassResponse(priceList, companyDetailsResponse)));
        };
    }

    /**
     * Offers the next enrollment window as one and two months from today; Calendar.add clamps the
     * day, so January 31 gives the last day of February and then March 31.
     */
    @UiThread
    private void showSignUpDatePassedError() {
        if (getView() != null) {
            Calendar calendarNextMonth = DateUtils.getCalender();
            calendarNextMonth.add(Calendar.MONTH, 1);
            Calendar calendarUpcomingMonth = DateUtils.getCalender();
            calendarUpcomingMonth.add(Calendar.MONTH, 2);
            getView().showSignUpDatePassedError(calendarNextMonth.getTime(), calendarUpcomingMonth.getTime());
        }
    }

    /**
     * Enrollment is open up to and including the cut-off day of the month. Example: with a cut-off
     * of 20, the 20th passes and the 21st fails. Without terms it is always closed.
     */
    private boolean isCreatePassAvailable() {
        if (passTerms == null) return false;
        Calendar calendar = DateUtils.getCalender();
        return calendar.get(Calendar.DAY_OF_MONTH) <= passTerms.getEnrollmentCutOffDate();
    }

    @UiThread
    public void onNewPageOpened() {
        EventBus.getDefault().post(new PassDataUpdated(passRequest));
    }

    private void initPreferredTimeList() {
        // Built only once, so attaching again reuses the existing list.
        if (preferredTimeList == null) {
            preferredTimeList = new ArrayList<>();
            LocalTime startMidnight = new LocalTime(0, 0, 0);
            LocalTime endMidnight = new LocalTime(23, 59, 59);
            DateTimeFormatter df = DateTimeFormat.forPattern("hh:mm a");
            LocalTime startTime = startMidnight.plusMinutes(30);
            // LocalTime wraps past midnight, so after the 23:00 to 23:30 slot startTime becomes
            // 00:00. The second test then fails because 23:30 is not before 00:00. The loop yields
            // 47 slots from "12:00 AM - 12:30 AM" to "11:00 PM - 11:30 PM".
            while (startTime.isBefore(endMidnight) && startMidnight.isBefore(startTime)) {
                String startTimeStr = df.print(startMidnight);
                String endTimeStr = df.print(startTime);

                preferredTimeList.add(String.format("%s - %s", startTimeStr, endTimeStr));
                startMidnight = startMidnight.plusMinutes(30);
                startTime = startTime.plusMinutes(30);
            }
            // The loop stops before wrapping past midnight, so the last slot is added by hand
            preferredTimeList.add(String.format("%s - %s", "11:30 PM", "12:00 AM"));
        }
    }

    /**
     * Runs the load pipeline: company details, then that company's offices, then pass terms zipped
     * with the offices, producing one SelectStopsData for onNext.
     */
    @UiThread
    private void loadCompanyDetails() {
        subscribe(api.getCorporateApi().getCompanyDetails()
                .compose(ObservableUtils.applyComputeSchedulers())
                .flatMap(companyDetailsResponse -> {
                    // A verified user who already has pass details and is neither editing nor
                    // changing job is sent to the pass viewer. The empty result completes the
                    // stream without onNext, and doOnCompleted still hides loading.
                    if (!isEditPassMode && !changeJob && companyDetailsResponse.getResponse() != null
                            && getView() != null &&
                            companyDetailsResponse.getResponse().isVerificationStatus() &&
                            companyDetailsResponse.getResponse().getPassDetails() != null) {
                        getView().launchPassViewerActivity(companyDetailsResponse);
                        return Observable.empty();
                    }
                    // Each load builds new screen data. Company is rebuilt from the response, and
                    // the response email, when present, replaces the one from the bundle.
                    selectStopsData = new SelectStopsData();
                    companyDetails = companyDetailsResponse;
                    company = new Company(companyDetailsResponse);
                    final CompanyDetailsResponse.Response response = companyDetailsResponse.getResponse();
                    if (response != null) {
                        email = response.getEmail();
                    }
                    selectStopsData.setCompanyDetailsResponse(companyDetails);
                    selectStopsData.setCompany(company);
                    return api.getCompaniesApi().getOffices(company.getId());
                })
                .compose(ObservableUtils.applyIoSchedulers())
                .flatMap(officeList -> {
                    offices = officeList;
                    selectStopsData.setOffices(offices);
                    selectStopsData.setPreferredTimeList(preferredTimeList);
                    // zip emits one pair, joining the offices with the single pass terms result.
                    return Observable.zip(
                            Observable.just(officeList),
                            api.getCompaniesApi().getPassTerms(),
                            Pair::create);
                })
                .onErrorResumeNext(throwable -> {
                    // PassNotCreated from any earlier step becomes a null item instead of an
                    // error, so loading continues without pass terms.
                    if (throwable instanceof PassNotCreated) {
                        return Observable.just(null);
                    }
                    return Observable.error(throwable);
                })
                .compose(ObservableUtils.applyIoSchedulers())
                .flatMap(pair -> {
                    // On a null pair passTerms keeps its earlier value, which is null on a first
                    // load.
                    if (pair != null) {
                        passTerms = pair.second;
                        selectStopsData.setPassTerms(passTerms);
                    }
                    return Observable.just(selectStopsData);
                })
                .compose(ObservableUtils.applyComputeSchedulers())
                .doOnSubscribe(this::startLoading)
                .doOnCompleted(this::stopLoading)
                .subscribe(new NetworkSubscriber<SelectStopsData>(context, true) {
                    @Override
                    public void onError(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage(), throwable);
                        stopLoading();
                        if (getView() != null) {
                            // Registration and pass-missing errors clear both stored registration
                            // flags and send the user back to company selection with fromMain
                            // false.
                            if (throwable instanceof NotRegistered ||
                                    throwable instanceof PassNotCreated) {
                                setRegisterIncomplete();
                                getView().launchSelectCompanyActivity(false);
                            } else if (throwable instanceof BaseError && throwable.getMessage() != null) {
                                getView().showGeneralErrorPopup("", throwable.getMessage());
                            } else {
                                super.onError(throwable);
                            }
                        } else {
                            super.onError(throwable);
                        }
                    }

                    @Override
                    public void onNext(@NonNull SelectStopsData data) {
                        // Nothing is shown when the response is null. Otherwise the header comes
                        // first, then either the demand-generation layout or the pass-creation
                        // layout with the routes-enabled flag.
                        CompanyDetailsResponse.Response response = companyDetails.getResponse();
                        if (response != null) {
                            showHeader(company, loginPreferences.getName(), email);
                            if (response.isDemandGeneration()) {
                                showDemandGenerationViews(data);
                            } else {
                                showPassCreationViews(data, response.isRoutesEnabled());
                            }
                        }
                    }
                })
        );
    }

    private void setRegisterIncomplete() {
        corporatePreferences.setVerificationCompleted(false);
        corporatePreferences.setRegisterCompleted(false);
    }

    /**
     * Passes true, unlike the registration-error path, so the view can tell a user-chosen company
     * change apart.
     */
    public void onChangeCompanyClick() {
        if (getView() != null) {
            getView().launchSelectCompanyActivity(true);
        }
    }

    /**
     * This helper and the ones below do nothing when the view is detached, so late network
     * callbacks cannot reach a destroyed view.
     */
    @UiThread
    private void startLoading() {
        if (getView() != null) {
            getView().showLoading();
        }
    }

    @UiThread
    private void stopLoading() {
        if (getView() != null) {
            getView().hideLoading();
        }
    }

    @UiThread
    private void showDemandGenerationViews(@Nullable SelectStopsData data) {
        if (getView() != null) {
            getView().showDemandGenerationViews(data);
        }
    }

    @UiThread
    private void showRouteRequestViews(@Nullable SelectStopsData data) {
        if (getView() != null) {
            getView().showRouteRequestViews(data);
        }
    }

    @UiThread
    private void showPassCreationViews(@Nullable SelectStopsData data, boolean isRoutesEnabled) {
        if (getView() != null) {
            getView().showPassCreationViews(data, isRoutesEnabled);
        }
    }

    @UiThread
    private void showHeader(@NonNull Company company, @NonNull String name, @NonNull String email) {
        if (getView() != null) {
            getView().showHeader(company, name, email);
        }
    }

    @UiThread
    private void showError(@NonNull String message) {
        if (getView() != null) {
            getView().showError(message);
        }
    }

    /**
     * Carries company details together with an optional price; a null passPrice means pricing was
     * skipped for an exclusive company.
     */
    private static class MaybePassResponse {

        @Nullable
        PassPrice passPrice;
        @NonNull
        CompanyDetailsResponse companyDetails;

        public MaybePassResponse(@Nullable PassPrice passPrice, @NonNull CompanyDetailsResponse companyDetails) {
            this.passPrice = passPrice;
            this.companyDetails = companyDetails;
        }
    }

}
