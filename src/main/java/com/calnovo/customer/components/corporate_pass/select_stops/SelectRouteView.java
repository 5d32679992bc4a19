/*
 * Lists everything SelectRoutePresenter asks of its screen: loading state, arguments, enrollment
 * text, route list, map route, titles, errors and navigation.
 */
package com.calnovo.customer.components.corporate_pass.select_stops;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.calnovo.customer.components.MvpView;
import com.calnovo.customer.models.corporate_pass.RouteDetail;

import java.util.List;

public interface SelectRouteView extends MvpView {

    void showLoading();

    void hideLoading();

    /**
     * The presenter reads its arguments from this bundle in attachView, so it must contain the
     * keys set by SelectRouteFragment.newInstance.
     */
    @NonNull
    Bundle getBundle();

    void showEnrollTip(@NonNull String enrollBeforeText);

    void showRouteDetails(@NonNull List<RouteDetail> routeList);

    void showRoute(@NonNull RouteDetail data, boolean isHomeToOffice);

    void showPlaceTitle(@NonNull String pickupTitle);

    void showError(@NonNull String errorMessage);

    void showGeneralErrorPopup(@NonNull String title, @NonNull String errorMessage);

    void goToNextScreen();
}
