/*
 * BaseError subclass that can hold extra text. The single-argument constructor stores the message
 * only in its own field, read through getDetailMessage. The other constructors leave that field
 * null and pass their arguments to BaseError.
 */
package com.calnovo.customer.api2.errors.corporate_pass;

import com.calnovo.customer.api2.errors.BaseError;

public class ExistingActivePass extends BaseError {

    private String detailMessage;

    public String getDetailMessage() {
        return detailMessage;
    }

    public ExistingActivePass() {
        super();
    }

    public ExistingActivePass(String detailMessage) {
        this.detailMessage = detailMessage;
    }

    public ExistingActivePass(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ExistingActivePass(Throwable throwable) {
        super(throwable);
    }
}
