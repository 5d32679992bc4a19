/*
 * Declares the entry point to the app's remote APIs: one getter per API group, each marked
 * non-null, plus reinit, which takes login preferences and an order manager so an implementation
 * can rebuild its clients.
 */
package com.calnovo.customer.api2;

import android.support.annotation.NonNull;

import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.api.OrderManager;

public interface Api {

    /**
     * ApiImpl implements this by rebuilding every client, so API objects fetched before the call
     * keep the old settings.
     */
    void reinit(LoginPreferences loginPreferences, OrderManager orderManager);

    @NonNull
    WalletApi getWalletApi();

    @NonNull
    SubscriptionApi getSubscriptionApi();

    @NonNull
    CustomerApi getCustomerApi();

    @NonNull
    TradeAreasApi getTradeAreasApi();

    @NonNull
    StopPointApi getStopPointApi();

    @NonNull
    RouteGroupApi getRouteGroupApi();

    @NonNull
    ReferrerApi getReferrerApi();

    @NonNull
    CabTripsApi getCabTrips();

    @NonNull
    OrdersApi getOrdersApi();

    @NonNull
    DeltaTransitDataApi getDeltaTransitDataApi();

    @NonNull
    OrdersApiNew getOrdersApiNew();

    @NonNull
    CompaniesApi getCompaniesApi();

    @NonNull
    CorporateApi getCorporateApi();

    @NonNull
    FaqsApi getFaqsApi();

    @NonNull
    TrendsApi getTrendsApi();

}
