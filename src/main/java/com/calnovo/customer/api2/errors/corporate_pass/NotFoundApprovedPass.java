/*
 * Marker error in the corporate pass family. Being a BaseError it needs no throws clause, and its
 * constructors simply forward any message or cause.
 */
package com.calnovo.customer.api2.errors.corporate_pass;

import com.calnovo.customer.api2.errors.BaseError;

public class NotFoundApprovedPass extends BaseError {

    public NotFoundApprovedPass() {
        super();
    }

    public NotFoundApprovedPass(String detailMessage) {
        super(detailMessage);
    }

    public NotFoundApprovedPass(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NotFoundApprovedPass(Throwable throwable) {
        super(throwable);
    }
}
