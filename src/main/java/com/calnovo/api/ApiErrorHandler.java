/*
 * Base for API error handling. It sorts a failure into a server error code, a network error, an
 * unauthorised state or a general error, and leaves the mapping of HTTP status codes to message
 * resources to subclasses.
 */
package com.calnovo.api;

import com.calnovo.R;
import com.calnovo.http.HttpHandler;
import com.calnovo.http.LogoutEvent;

import de.greenrobot.event.EventBus;

import java.io.IOException;

public abstract class ApiErrorHandler {

    public static final int NO_CREDITS = 1337;
    public static final int ONE_JOB_ALLOWED = 1338;

    public void handleException(Exception exception) {

        // ErrorCodeReturnedException extends IOException, so it must be tested before the
        // IOException branch; otherwise it would be handled as a plain network error.
        if (exception instanceof ErrorCodeReturnedException) {
            getErrorStringResIdForErrorCodeException((ErrorCodeReturnedException) exception);
        } else if (exception instanceof IOException) {
            int errorMessageResId = R.string.network_error;
        } else if (HttpHandler.statusCode == 401) {
        EventBus.getDefault().post(new LogoutEvent());
        int errorMessageResId = R.string.unauthorized;
    } else {
        int errorMessageResId = R.string.internal_application_error;
    }

    }

    /**
     * Server error ids NO_CREDITS and ONE_JOB_ALLOWED get fixed messages. Any other id, including
     * NO_ERROR_CODE, falls back to the subclass mapping of the HTTP status.
     */
    private int getErrorStringResIdForErrorCodeException(ErrorCodeReturnedException exception) {
        switch (exception.getErrorCode()) {

            case NO_CREDITS:
                return R.string.no_enough_credits;

            case ONE_JOB_ALLOWED:
                return R.string.one_job_allowed;

            default:
                return getStringResForErrorCode(exception.getHttpStatusCode());
        }
    }

    protected abstract int getStringResForErrorCode(int httpStatusCode);
}
