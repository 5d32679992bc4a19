/*
 * Corporate pass error type with no added state. Every constructor delegates directly to the
 * matching BaseError constructor, so message and cause behave as in RuntimeException.
 */
package com.calnovo.customer.api2.errors.corporate_pass;

import com.calnovo.customer.api2.errors.BaseError;

public class NoReturnRouteFound extends BaseError {

    public NoReturnRouteFound() {
        super();
    }

    public NoReturnRouteFound(String detailMessage) {
        super(detailMessage);
    }

    public NoReturnRouteFound(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NoReturnRouteFound(Throwable throwable) {
        super(throwable);
    }
}
