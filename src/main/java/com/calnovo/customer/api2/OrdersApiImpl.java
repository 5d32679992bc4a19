/*
 * Adapts a blocking OrderManager to the RxJava OrdersApi by wrapping each synchronous manager call
 * in an Observable. Most methods defer the call until subscription and turn any Throwable into
 * onError instead of letting it escape. Paging without a size uses ten items per page. Cancelling
 * by order builds a JSON body from the cancel reason and app ETA, then delegates to the id-based
 * cancel.
 */
package com.calnovo.customer.api2;

import com.calnovo.customer.api.OrderManager;
import com.calnovo.entity.Order;

import org.json.JSONObject;

import java.util.List;

import rx.Observable;

class OrdersApiImpl implements OrdersApi {
    /**
     * Sole collaborator, set once in the constructor; every request is forwarded to it.
     */
    private final OrderManager orderManager;

    public OrdersApiImpl(OrderManager netApi) {
        this.orderManager = netApi;
    }

    @Override
    public Observable<Order> newOrder(final Order order) {
        // defer postpones the blocking call until subscription, so building the Observable does no
        // work and each resubscription repeats the call.
        return Observable.defer(() -> {
            try {
                return Observable.just(orderManager.submitBusBooking(order, false));
            } catch (Throwable throwable) {
                return Observable.error(throwable);
            }
        });
    }

    @Override
    public Observable<Order> getOrder(long orderId) {
        return Observable.defer(() -> {
            try {
                return Observable.just(orderManager.getOrderById(orderId));
            } catch (Throwable throwable) {
                return Observable.error(throwable);
            }
        });
    }

    @Override
    public Observable<List<Order>> getOrders() {
        return Observable.defer(() -> {
            try {
                return Observable.just(orderManager.getOrders());
            } catch (Throwable throwable) {
                return Observable.error(throwable);
            }
        });
    }

    @Override
    public Observable<List<Order>> getOrdersByPage(int page) {
        // Page size is fixed at ten, so getOrdersByPage(2) behaves as getOrdersByPage(2, 10).
        return getOrdersByPage(page, 10);
    }

    @Override
    public Observable<List<Order>> getOrdersByPage(int page, int perPage) {
        return Observable.defer(() -> {
            try {
                return Observable.just(orderManager.getOrdersByPage(page, perPage));
            } catch (Throwable throwable) {
                return Observable.error(throwable);
            }
        });
    }

    @Override
    public Observable<Integer> cancelOrder(Order order) {
        // This body runs eagerly at call time rather than inside defer, so a failure reading the
        // order, such as a null order throwing NullPointerException, comes back at once as an
        // error Observable.
        try {
            // With no cancel reason, json stays null and the id-based cancel receives null.
            String json = null;
            if (null != order.getCancelReason()) {
                // JSONObject.quote escapes the reason as a JSON string, while the ETA is
                // concatenated unquoted; for example, reason late and ETA 5 give
                // {"cancel_reason":"late","eta_app":5}.
                json = "{"
                        + "\"cancel_reason\":"
                        + JSONObject.quote(order.getCancelReason()) + ","
                        + "\"eta_app\":" + order.getLatestEtaFromApp()
                        + "}";
            }
            return cancelOrder(order.getOrderId(), json);
        } catch (Throwable throwable) {
            return Observable.error(throwable);
        }
    }

    @Override
    public Observable<Integer> cancelOrder(long orderId, String json) {
        return Observable.defer(() -> {
            try {
                // The manager's boolean result becomes 1 for true and 0 for false.
                return Observable.just(orderManager.cancelOrder(orderId, json) ? 1 : 0);
            } catch (Throwable throwable) {
                return Observable.error(throwable);
            }
        });
    }

    @Override
    public Observable<String> trackLocation(String orderId) {
        return Observable.defer(() -> {
            try {
                return Observable.just(orderManager.trackOrder(orderId));
            } catch (Throwable throwable) {
                return Observable.error(throwable);
            }
        });
    }
}
