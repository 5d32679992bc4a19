/*
 * Immutable event carrying whether any routes were found, set once in the constructor.
 */
package com.calnovo.customer.components.corporate_pass.select_stops.events;

/**
 * Represents availability change event.
 */

public class RouteAvailabilityChange {
    private final boolean routesFound;

    public RouteAvailabilityChange(boolean routesFound) {
        this.routesFound = routesFound;
    }

    public boolean isRoutesFound() {
        return routesFound;
    }
}
