/*
 * Immutable value object that carries an order together with a driver's latest location and a
 * route, so one event hands all three to whoever receives it. Equality and hashing compare all
 * three fields by value.
 */
package com.calnovo.customer.services.events;

import android.support.annotation.NonNull;

import com.calnovo.customer.models.DriverLocation;
import com.calnovo.entity.Order;
import com.calnovo.entity.Route;

public class NewDriverLocationEvent {
    private final Order order;
    private final DriverLocation driverLocation;
    private final Route route;

    /**
     * All three arguments must be non-null, because equals and hashCode call methods on each field
     * without any null checks.
     */
    public NewDriverLocationEvent(@NonNull Order order, @NonNull DriverLocation driverLocation, @NonNull Route
            route) {
        this.order = order;
        this.driverLocation = driverLocation;
        this.route = route;
    }

    @NonNull
    public Order getOrder() {
        return order;
    }

    @NonNull
    public DriverLocation getDriverLocation() {
        return driverLocation;
    }

    @NonNull
    public Route getRoute() {
        return route;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        NewDriverLocationEvent that = (NewDriverLocationEvent) o;

        if (!order.equals(that.order)) {
            return false;
        }
        if (!driverLocation.equals(that.driverLocation)) {
            return false;
        }
        return route.equals(that.route);

    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier fold over order, driverLocation and route in that order, matching
        // the fields equals compares, so equal events always hash alike.
        int result = order.hashCode();
        result = 31 * result + driverLocation.hashCode();
        result = 31 * result + route.hashCode();
        return result;
    }
}
