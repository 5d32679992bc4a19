/*
 * Fetches the membership plans from the web service through HttpHandler, converts each JSON
 * element to a WalletSubscription with Gson and exposes the list as an RxJava Observable.
 */
package com.calnovo.customer.api;

import com.google.gson.Gson;
import com.calnovo.api.ApiConstants;
import com.calnovo.customer.models.wallet.WalletSubscription;
import com.calnovo.http.HttpHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import rx.Observable;

public class SubscriptionManager {

    private HttpHandler httpHandler;

    public SubscriptionManager(HttpHandler httpHandler) {

        this.httpHandler = httpHandler;
    }

    public Observable<List<WalletSubscription>> getWalletSubscriptions() {
        // defer postpones the HTTP request until someone subscribes, and each subscription repeats
        // it; any Throwable becomes an onError signal instead of being thrown at the subscriber.
        return Observable.defer(() -> {
            try {
                List<WalletSubscription> subscriptions = getAvailableSubscriptions();
                return Observable.just(subscriptions);
            } catch (Throwable throwable) {
                return Observable.error(throwable);
            }
        });
    }

    private List<WalletSubscription> getAvailableSubscriptions() throws Exception {

        Gson gson = new Gson();
        WalletSubscription subscription;
        List<WalletSubscription> subscriptionList = new ArrayList<>();

        JSONArray jsonArrayObject = httpHandler.getJSONArrayFromWebservice(ApiConstants.API_URL + "membership_plans");
        for (int i = 0; i < jsonArrayObject.length(); i++) {
            // Each element is read as its JSON text and parsed by Gson. Since i always equals the
            // current list size, add(i, ...) appends and keeps the server's order; an empty array
            // gives an empty list.
            subscription = gson.fromJson(jsonArrayObject.getString(i), WalletSubscription.class);
            subscriptionList.add(i, subscription);
        }
        return subscriptionList;

    }

}
