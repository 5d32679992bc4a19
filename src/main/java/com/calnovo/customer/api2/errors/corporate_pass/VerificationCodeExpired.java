/*
 * Corporate pass error distinguished only by its class. It is unchecked through BaseError, and its
 * four constructors forward message and cause without adding any fields.
 */
package com.calnovo.customer.api2.errors.corporate_pass;

import com.calnovo.customer.api2.errors.BaseError;

public class VerificationCodeExpired extends BaseError {

    public VerificationCodeExpired() {
        super();
    }

    public VerificationCodeExpired(String detailMessage) {
        super(detailMessage);
    }

    public VerificationCodeExpired(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public VerificationCodeExpired(Throwable throwable) {
        super(throwable);
    }
}
