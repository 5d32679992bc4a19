/*
 * Unchecked corporate pass error. It holds no fields and differs from the other BaseError
 * subclasses only by its class, which callers use to pick a handler.
 */
package com.calnovo.customer.api2.errors.corporate_pass;

import com.calnovo.customer.api2.errors.BaseError;

public class NoRouteFound extends BaseError {

    public NoRouteFound() {
        super();
    }

    public NoRouteFound(String detailMessage) {
        super(detailMessage);
    }

    public NoRouteFound(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NoRouteFound(Throwable throwable) {
        super(throwable);
    }
}
