/*
 * Unchecked error in the corporate pass family with no fields of its own. Every constructor passes
 * its arguments straight up to BaseError, so the message and cause behave as usual.
 */
package com.calnovo.customer.api2.errors.corporate_pass;

import com.calnovo.customer.api2.errors.BaseError;

public class VerificationCodeInvalid extends BaseError {

    public VerificationCodeInvalid() {
        super();
    }

    public VerificationCodeInvalid(String detailMessage) {
        super(detailMessage);
    }

    public VerificationCodeInvalid(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public VerificationCodeInvalid(Throwable throwable) {
        super(throwable);
    }
}
