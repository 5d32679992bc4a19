/*
 * Unchecked exception that ProfileDeserializer throws on a phone error. It extends
 * RuntimeException directly, not BaseError, so a catch of BaseError will not see it.
 */
package com.calnovo.customer.api2.errors;

public class PhoneIsAlreadyTakenException extends RuntimeException {

    public PhoneIsAlreadyTakenException() {
        super();
    }

    public PhoneIsAlreadyTakenException(String detailMessage) {
        super(detailMessage);
    }

    public PhoneIsAlreadyTakenException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PhoneIsAlreadyTakenException(Throwable throwable) {
        super(throwable);
    }
}
