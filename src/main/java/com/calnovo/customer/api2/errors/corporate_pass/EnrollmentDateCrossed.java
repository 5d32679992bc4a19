/*
 * Unchecked BaseError subclass with no fields of its own. The four constructors mirror
 * RuntimeException's, passing message and cause to the superclass as given.
 */
package com.calnovo.customer.api2.errors.corporate_pass;

import com.calnovo.customer.api2.errors.BaseError;

public class EnrollmentDateCrossed extends BaseError {

    public EnrollmentDateCrossed() {
        super();
    }

    public EnrollmentDateCrossed(String detailMessage) {
        super(detailMessage);
    }

    public EnrollmentDateCrossed(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public EnrollmentDateCrossed(Throwable throwable) {
        super(throwable);
    }
}
