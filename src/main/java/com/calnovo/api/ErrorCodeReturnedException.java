/*
 * Carries an HTTP status code, plus an optional server error id and message, as an IOException.
 * With the one-argument constructor the error id stays NO_ERROR_CODE (-1) and the message stays
 * null.
 */
package com.calnovo.api;

import java.io.IOException;

public class ErrorCodeReturnedException extends IOException {

    public static final int NO_ERROR_CODE = -1;

    private int httpStatusCode;
    private int errorCode = NO_ERROR_CODE;
    private String serverMessage;

    public ErrorCodeReturnedException(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public ErrorCodeReturnedException(int httpStatusCode, int errorCode, String serverMessage) {
        this(httpStatusCode);
        this.errorCode = errorCode;
        this.serverMessage = serverMessage;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getServerMessage() {
        return serverMessage;
    }
}
