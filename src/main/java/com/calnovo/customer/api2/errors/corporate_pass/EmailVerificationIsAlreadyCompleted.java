/*
 * Corporate pass error that carries nothing but its type. Callers tell it apart from its siblings
 * with instanceof or a separate catch block, and its constructors only delegate to BaseError.
 */
package com.calnovo.customer.api2.errors.corporate_pass;

import com.calnovo.customer.api2.errors.BaseError;

public class EmailVerificationIsAlreadyCompleted extends BaseError {

    public EmailVerificationIsAlreadyCompleted() {
        super();
    }

    public EmailVerificationIsAlreadyCompleted(String detailMessage) {
        super(detailMessage);
    }

    public EmailVerificationIsAlreadyCompleted(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public EmailVerificationIsAlreadyCompleted(Throwable throwable) {
        super(throwable);
    }
}
