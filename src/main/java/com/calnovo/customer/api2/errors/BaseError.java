/*
 * Unchecked base exception for API errors; each constructor hands its message and cause straight
 * to RuntimeException.
 */
package com.calnovo.customer.api2.errors;

public class BaseError extends RuntimeException {

    public BaseError() {
        super();
    }

    public BaseError(String detailMessage) {
        super(detailMessage);
    }

    public BaseError(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BaseError(Throwable throwable) {
        super(throwable);
    }
}
