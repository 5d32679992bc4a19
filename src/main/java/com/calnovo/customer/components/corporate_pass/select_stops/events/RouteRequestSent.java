package com.calnovo.customer.components.corporate_pass.select_stops.events;

/**
 * Indicates that route request was sent.
 */

public class RouteRequestSent {
    // Intentionally empty //
}
