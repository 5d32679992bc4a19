/*
 * Serves order lists from a local database and from the network, with a shared-preferences flag
 * recording whether the database has ever been filled from the network. getOrders merges a
 * database read with a full network fetch that replaces the stored orders and then sets the flag.
 * getOrdersFromNetwork pulls one page and merges it into the stored orders without touching the
 * flag. Single-order lookups go through OrderManager, and fetched orders are written to the
 * database before being returned.
 */
package com.calnovo.customer.api.cached;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.calnovo.customer.api.OrderManager;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.database.DatabaseHelper;
import com.calnovo.entity.Order;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

import rx.Observable;

@Singleton
public class CachingOrderManager {

    /**
     * Preference key of the flag; it turns true after a full network fetch and false in
     * clearCachingIndicator.
     */
    private static final String ORDERS_ARE_FETCHED = "orders are fetched";

    @Inject
    private SharedPreferences preferences;

    @Inject
    private OrderManager orderManager;

    @Inject
    private DatabaseHelper dbHelper;

    @Inject
    private Api api;

    @Inject
    public CachingOrderManager() {
    }

    public Observable<List<Order>> getOrders() {
        // merge emits each source's list as it arrives, so a subscriber may get two lists,
        // database first or network first; an error from either source ends the merged stream.
        return Observable.merge(
                dbHelper.queryOrders()
                        .flatMap(orders -> {
                            // An empty database list is emitted only once the flag is set, so
                            // before the first fetch the caller waits for the network list instead
                            // of seeing an empty screen.
                            if (orders.isEmpty() && !isOrdersAreFetched()) {
                                // avoid showing empty list from db if it was never filled from network
                                return Observable.empty();
                            } else {
                                return Observable.just(orders);
                            }
                        }),
                api.getOrdersApi().getOrders()
                        .doOnNext(orders -> {
                            // Stored orders are replaced before the flag is set, so the flag only
                            // reads true once the database already holds a network copy.
                            dbHelper.clearAndInsertOrders(orders);
                            preferences.edit().putBoolean(ORDERS_ARE_FETCHED, true).apply();
                        }));

    }

    public Observable<List<Order>> getOrdersFromDb() {
        return dbHelper.queryOrders()
                .flatMap(orders -> {
                    if (orders.isEmpty() && !isOrdersAreFetched()) {
                        // avoid showing empty list from db if it was never filled from network
                        return Observable.empty();
                    } else {
                        return Observable.just(orders);
                    }
                });
    }

    public Observable<List<Order>> getOrdersFromNetwork(int page) {
        // Pages hold 10 orders; insertAndUpdateOrders merges each page, so earlier pages stay
        // stored.
        return api.getOrdersApi().getOrdersByPage(page, 10)
                .doOnNext(dbHelper::insertAndUpdateOrders);
    }

    @NonNull
    public Order getOrderById(long id) throws IOException, JSONException {
        // Blocking call that throws on network or parse failure; in that case nothing is inserted.
        Order order = orderManager.getOrderById(id);
        dbHelper.insert(order);
        return order;
    }

    @NonNull
    public Order getTrackingInfo(Order order) throws IOException, JSONException {
        return orderManager.getTrackingInfo(order);
    }

    public boolean isOrdersAreFetched() {
        return preferences.getBoolean(ORDERS_ARE_FETCHED, false);
    }

    public void clearCachingIndicator() {
        // Does nothing if preferences have not been injected yet.
        if (preferences != null) {
            preferences.edit().putBoolean(ORDERS_ARE_FETCHED, false).apply();
        }
    }
}
