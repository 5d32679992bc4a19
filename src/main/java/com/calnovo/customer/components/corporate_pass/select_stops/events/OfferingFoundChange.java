/*
 * Immutable event carrying whether an offering was found; the flag is fixed at construction and
 * only read afterwards.
 */
package com.calnovo.customer.components.corporate_pass.select_stops.events;

/**
 * Represents event of offering found change.
 */

public class OfferingFoundChange {
    private final boolean offeringFound;

    public OfferingFoundChange(boolean offeringFound) {
        this.offeringFound = offeringFound;
    }

    public boolean isOfferingFound() {
        return offeringFound;
    }
}
