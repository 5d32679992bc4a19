/*
 * Corporate pass error carrying only its type. The constructors pass message and cause to
 * BaseError untouched, so nothing extra is stored here.
 */
package com.calnovo.customer.api2.errors.corporate_pass;

import com.calnovo.customer.api2.errors.BaseError;

public class NotRegistered extends BaseError {

    public NotRegistered() {
        super();
    }

    public NotRegistered(String detailMessage) {
        super(detailMessage);
    }

    public NotRegistered(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NotRegistered(Throwable throwable) {
        super(throwable);
    }
}
