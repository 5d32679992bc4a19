/*
 * Corporate pass error that adds no state of its own. As a BaseError it is unchecked, and every
 * constructor forwards its message and cause unchanged.
 */
package com.calnovo.customer.api2.errors.corporate_pass;

import com.calnovo.customer.api2.errors.BaseError;

public class AlreadyRegistered extends BaseError {

    public AlreadyRegistered() {
        super();
    }

    public AlreadyRegistered(String detailMessage) {
        super(detailMessage);
    }

    public AlreadyRegistered(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AlreadyRegistered(Throwable throwable) {
        super(throwable);
    }
}
