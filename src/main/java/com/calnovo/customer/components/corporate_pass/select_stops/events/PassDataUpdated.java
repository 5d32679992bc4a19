package com.calnovo.customer.components.corporate_pass.select_stops.events;

import com.calnovo.customer.models.corporate_pass.PassRequest;

/**
 * Carries the part of the pass request that a page changed; receivers merge its non-null fields.
 */

public class PassDataUpdated {
    /**
     * Immutable: fixed at construction and never changed afterwards.
     */
    private final PassRequest passRequest;

    public PassDataUpdated(PassRequest passRequest) {
        this.passRequest = passRequest;
    }

    public PassRequest getPassRequest() {
        return passRequest;
    }
}
