/*
 * Unchecked BaseError subclass with no extra state. Each constructor mirrors one of
 * RuntimeException's and delegates to it through BaseError, keeping message and cause as given.
 */
package com.calnovo.customer.api2.errors.corporate_pass;

import com.calnovo.customer.api2.errors.BaseError;

public class PassNotCreated extends BaseError {

    public PassNotCreated() {
        super();
    }

    public PassNotCreated(String detailMessage) {
        super(detailMessage);
    }

    public PassNotCreated(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PassNotCreated(Throwable throwable) {
        super(throwable);
    }
}
