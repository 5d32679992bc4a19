/*
 * Handles the route-selection step. On attach it reads the fragment arguments, fetches the
 * candidate routes between the two stops of the chosen route, appends a "not applicable" option,
 * preselects a route and pushes everything to SelectRouteView. Selection state is shared with the
 * rest of the flow through EventBus PassDataUpdated events. It posts one for every selection and,
 * being registered itself, also receives its own posts in onEvent, which keeps passRequest holding
 * both legs. The isHomeToOffice flag chooses the direction everywhere: which leg of PassRequest is
 * used, the source and destination order, and the not-applicable text.
 */
package com.calnovo.customer.components.corporate_pass.select_stops;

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
import com.calnovo.customer.components.corporate_pass.select_stops.events.PassDataUpdated;
import com.calnovo.customer.models.CompanyDetailsResponse;
import com.calnovo.customer.models.PassDetails;
import com.calnovo.customer.models.SelectStopsContent;
import com.calnovo.customer.models.corporate_pass.PassRequest;
import com.calnovo.customer.models.corporate_pass.RouteDetail;
import com.calnovo.customer.models.corporate_pass.SelectStopsData;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.utils.DateUtils;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("CyclicClassDependency")
public class SelectRoutePresenter extends BasePresenter<SelectRouteView> {

    @Inject
    private Context context;

    @Inject
    private Api api;

    /**
     * Every update that onEvent makes to the shared selection fields happens inside a block on
     * this object.
     */
    private final Object lock = new Object();

    private SelectStopsData selectStopsData;

    private boolean isHomeToOffice;

    private SelectStopsContent.Route route;

    private String  placeTitle;
    /**
     * Collects the latest home-to-office and office-to-home route details seen in events;
     * onNextButtonClick validates against it.
     */
    private PassRequest passRequest;
    /**
     * The route whose selected flag is currently set; onRouteSelectClick clears that flag before
     * moving it to another route.
     */
    private RouteDetail selectedRoute;
    /**
     * The last fetched list, including the appended not-applicable entry; click positions from the
     * adapter index into it.
     */
    private List<RouteDetail> routeDetails;

    /**
     * The arguments must be read before loadRoutes, which needs route and isHomeToOffice. The
     * fetch is asynchronous, so passRequest and the EventBus registration are set up after it
     * starts.
     */
    @Override
    public void attachView(final SelectRouteView view) {
        super.attachView(view);
        final Bundle bundle = view.getBundle();
        selectStopsData = bundle.getParcelable("select_stops_data");
        route = bundle.getParcelable("route");
        placeTitle = bundle.getString("place_title");
        // The "is_pickup" argument becomes the direction flag: true means this screen picks the
        // home-to-office leg.
        isHomeToOffice = bundle.getBoolean("is_pickup");

        loadRoutes();

        showPlaceTitle(placeTitle);
        showEnrollTip();
        passRequest = new PassRequest();
        EventBus.getDefault().register(this);
    }

    @Override
    public void detachView(final boolean retainInstance) {
        super.detachView(retainInstance);
        // Balances the register call in attachView, so a detached presenter stops receiving
        // PassDataUpdated events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each leg present in the event is copied into passRequest, but selectedRoute follows only
     * this screen's leg. For example, a home-to-office screen that receives only a return detail
     * records it and leaves its own selection alone. A Route that differs from the current one by
     * equals replaces it and triggers a fresh fetch.
     */
    public void onEvent(@NonNull final PassDataUpdated passDataUpdated) {
        synchronized (lock) {
            if (passDataUpdated.getPassRequest().getRouteDetail() != null) {
                passRequest.setRouteDetail(passDataUpdated.getPassRequest().getRouteDetail());

                if (isHomeToOffice) {
                    selectedRoute = passDataUpdated.getPassRequest().getRouteDetail();
                }
            }

            if (passDataUpdated.getPassRequest().getReturnRouteDetail() != null) {
                passRequest.setReturnRouteDetail(passDataUpdated.getPassRequest()
                        .getReturnRouteDetail());

                if (!isHomeToOffice) {
                    selectedRoute = passDataUpdated.getPassRequest().getReturnRouteDetail();
                }
            }

            if (passDataUpdated.getPassRequest().getRoute() != null && !passDataUpdated.getPassRequest().getRoute().equals(route)) {
                route = passDataUpdated.getPassRequest().getRoute();
                loadRoutes();
            }
        }
    }

    /**
     * Runs only when pass terms exist. The first date is the calendar from DateUtils with its day
     * of month set to the enrollment cut-off day, and the second is that calendar's month plus
     * one, shown without a day.
     */
    private void showEnrollTip() {
        if (selectStopsData.getPassTerms() != null) {
            final Calendar calendar = DateUtils.getCalender();
            calendar.set(Calendar.DAY_OF_MONTH, selectStopsData.getPassTerms()
                    .getEnrollmentCutOffDate());
            final Calendar monthAfter = DateUtils.getCalender();
            monthAfter.add(Calendar.MONTH, 1);

            final String enrollBeforeText = context.getString(R.string.corporate_pass_enroll_before,
                    formatDate(calendar.getTime()), formatDateWithoutDay(monthAfter.getTime()));
            showEnrollTip(enrollBeforeText);
        }
    }

    @NonNull
    private static String formatDate(@NonNull final Date date) {
        // Locale.US keeps the month abbreviations in English whatever the device language is.
        final SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        return format.format(date);
    }

    @NonNull
    private static String formatDateWithoutDay(@NonNull final Date date) {
        final SimpleDateFormat format = new SimpleDateFormat("MMM yyyy", Locale.US);
        return format.format(date);
    }

    /**
     * Does nothing without a route. Home-to-office fetches from the route's pickup id to its
     * destination id, and the other direction swaps them.
     */
    private void loadRoutes() {
        if (route != null) {
            final String source;
            final String destination;
            if (isHomeToOffice) {
                source = route.getPickup().getId();
                destination = route.getDestination().getId();
            } else {
                source = route.getDestination().getId();
                destination = route.getPickup().getId();
            }
            // The loading dialog opens on subscribe and closes on completion. Completion does not
            // fire on error, so onError closes it itself.
            subscribe(api.getCorporateApi().getAllRoutes(source, destination)
                    .compose(ObservableUtils.applyIoSchedulers())
                    .doOnSubscribe(this::startLoading)
                    .doOnCompleted(this::stopLoading)
                    .subscribe(new NetworkSubscriber<List<RouteDetail>>(context, false) {
                        @Override
                        public void onError(final Throwable e) {
                            stopLoading();
                            // A BaseError that has a message shows a popup with an empty title;
                            // any other failure goes to NetworkSubscriber's own handling.
                            if (getView() != null && e
                                    instanceof BaseError && e.getMessage() != null) {
                                getView().showGeneralErrorPopup("", e.getMessage());
                            } else {
                                super.onError(e);
                            }
                        }

                        @Override
                        public void onNext(final List<RouteDetail> routeDetailList) {
                            // The not-applicable entry always goes last, so the user can decline
                            // this leg; onNextButtonClick recognises it through isNotApplicable.
                            if (isHomeToOffice) {
                                routeDetailList.add(RouteDetail.createNotApplicableRoute(context,
                                        "You do not wish to take the service from home to office"));
                            } else {
                                routeDetailList.add(RouteDetail.createNotApplicableRoute(context,
                                        "You do not wish to take the service from office to home"));
                            }
                            routeDetails = routeDetailList;
                            // Preselect the route already present in the company's pass details
                            if (selectStopsData.getCompanyDetailsResponse() != null && selectStopsData.getCompanyDetailsResponse().getResponse() != null) {
                                final CompanyDetailsResponse.Response response =
                                        selectStopsData.getCompanyDetailsResponse().getResponse();
                                if (response.getPassDetails() != null && !response
                                        .getPassDetails().isEmpty()) {
                                    // Only the first pass details entry is used, matched by route
                                    // group id for home-to-office and by return group id
                                    // otherwise; with no match, selectedRoute becomes null.
                                    final PassDetails passDetails = response.getPassDetails().get(0);
                                    final RouteDetail selectedRoute;
                                    if (isHomeToOffice) {
                                        selectedRoute = findRouteById(passDetails.getRouteGroupId(),
                                                routeDetailList);
                                    } else {
                                        selectedRoute = findRouteById(passDetails.getReturnGroupId
                                                (), routeDetailList);
                                    }
                                    SelectRoutePresenter.this.selectedRoute = selectedRoute;
                                }
                            }

                            // With no remembered selection, the first route is selected. A
                            // remembered route is reselected only if indexOf finds it in the new
                            // list; if it returns -1, nothing is selected. Selection happens
                            // before the list is shown, so the selected flag is already set when
                            // items bind.
                            if (selectedRoute == null) {
                                onRouteSelectClick(0);
                            } else {
                                final int index = routeDetailList.indexOf(selectedRoute);
                                if (index != -1) {
                                    onRouteSelectClick(index);
                                }
                            }

                            showRouteDetails(routeDetailList);
                        }
                    }));
        }
    }

    @Nullable
    private static RouteDetail findRouteById(@NonNull final String routeId, @NonNull final
    List<RouteDetail> routeDetailList) {
        // Linear scan that returns the first route whose group id equals routeId, or null if none
        // matches.
        for (final RouteDetail routeDetail : routeDetailList) {
            if (routeDetail.getRouteGroupId().equals(routeId)) {
                return routeDetail;
            }
        }
        return null;
    }

    /**
     * Only the office-to-home screen checks the legs. A leg that was never received counts the
     * same as a not-applicable one, so if both legs are missing or not applicable the user sees an
     * error and stays on this screen.
     */
    public void onNextButtonClick() {
        if (!isHomeToOffice) {
            final boolean pickupApplicable = passRequest.getRouteDetail() != null && !passRequest
                    .getRouteDetail().isNotApplicable();
            final boolean returnApplicable = passRequest.getReturnRouteDetail() != null &&
                    !passRequest.getReturnRouteDetail().isNotApplicable();
            if (!pickupApplicable && !returnApplicable) {
                showError("Please select at least one among home to office and office to home " +
                        "routes");
                return;
            }
        }

        if (getView() != null) {
            getView().goToNextScreen();
        }
    }

    /**
     * Requires routeDetails to be loaded and position to be within it. It moves the selected flag,
     * draws the route on the map, then posts the choice to the flow.
     */
    public void onRouteSelectClick(final int position) {
        final RouteDetail routeDetail = routeDetails.get(position);
        if (selectedRoute != null) {
            selectedRoute.setSelected(false);
        }
        routeDetail.setSelected(true);
        selectedRoute = routeDetail;

        showRoute(selectedRoute, isHomeToOffice);
        sendRouteUpdatedEvent(selectedRoute);
    }

    private void sendRouteUpdatedEvent(@NonNull final RouteDetail routeDetail) {
        // Only this screen's leg is set, so receivers that skip null legs in onEvent keep their
        // value for the other leg.
        final PassRequest passRequest = new PassRequest();
        if (isHomeToOffice) {
            passRequest.setRouteDetail(routeDetail);
        } else {
            passRequest.setReturnRouteDetail(routeDetail);
        }

        EventBus.getDefault().post(new PassDataUpdated(passRequest));
    }

    /**
     * This and the helpers below ignore calls while no view is attached, for example when a fetch
     * finishes after detach.
     */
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

    private void showError(@NonNull final String errorMessage) {
        if (getView() != null) {
            getView().showError(errorMessage);
        }
    }

    private void showRouteDetails(@NonNull final List<RouteDetail> routeList) {
        if (getView() != null) {
            getView().showRouteDetails(routeList);
        }
    }

    private void showRoute(@NonNull final RouteDetail data, final boolean isHomeToOffice) {
        if (getView() != null) {
            getView().showRoute(data, isHomeToOffice);
        }
    }

    private void showPlaceTitle(@NonNull final String pickupTitle) {
        if (getView() != null) {
            getView().showPlaceTitle(pickupTitle);
        }
    }

    private void showEnrollTip(@NonNull final String enrollBeforeText) {
        if (getView() != null) {
            getView().showEnrollTip(enrollBeforeText);
        }
    }

}
