/*
 * Declares order operations as RxJava Observables with no HTTP annotations, so the implementing
 * class decides how each call runs; page size and cancellation data are optional through
 * overloads.
 */
package com.calnovo.customer.api2;

import com.calnovo.entity.Order;

import java.util.List;

import rx.Observable;

public interface OrdersApi {

    Observable<Order> newOrder(Order order);

    Observable<List<Order>> getOrders();

    Observable<List<Order>> getOrdersByPage(int page, int numberPerPage);

    Observable<List<Order>> getOrdersByPage(int page);

    Observable<Order> getOrder(long orderId);

    Observable<String> trackLocation(String orderId);

    Observable<Integer> cancelOrder(Order order);

    Observable<Integer> cancelOrder(long orderId, String data);
}
