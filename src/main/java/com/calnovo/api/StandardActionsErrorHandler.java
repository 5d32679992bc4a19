/*
 * Maps HTTP status codes to generic message resources for ApiErrorHandler. A 404, 422 or 401 gets
 * a specific message, and every other status gets the unknown-error message.
 */
package com.calnovo.api;

import com.calnovo.R;

import java.net.HttpURLConnection;

public class StandardActionsErrorHandler extends ApiErrorHandler {

    /**
     * HttpURLConnection defines no constant for 422, so it is declared here.
     */
    public static final int HTTP_UNPROCESSABLE_ENTITY = 422;

    @Override
    protected int getStringResForErrorCode(int httpStatusCode) {
        switch (httpStatusCode) {
            case HttpURLConnection.HTTP_NOT_FOUND:
                return R.string.generic_item_not_found_error_msg;
            case HTTP_UNPROCESSABLE_ENTITY:
                return R.string.generic_unprocessable_entity_error_msg;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                return R.string.generic_authorization_error_msg;
            default:
                return R.string.generic_unknown_error;
        }
    }

}
