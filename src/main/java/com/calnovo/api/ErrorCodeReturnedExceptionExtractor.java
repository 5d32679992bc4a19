/*
 * Turns an OkHttp response into an ErrorCodeReturnedException, reading error_message and error_id
 * from a JSON body when one is present.
 */
package com.calnovo.api;

import okhttp3.Response;

import org.json.JSONObject;

public class ErrorCodeReturnedExceptionExtractor {

    /**
     * Builds an exception from the response code and, if present, the JSON error body.
     */
    public ErrorCodeReturnedException parse(Response response) {
        String responseBody;
        int httpStatusCode = response.code();
        try {
            // string() consumes the body, so it can be read only once. Any failure here, such as
            // an empty or non-JSON body or a missing field, yields a status-only exception with
            // error id -1.
            responseBody = response.body().string();
            JSONObject jsonObject = new JSONObject(responseBody);
            String serverMessage = jsonObject.getString("error_message");
            int errorCode = jsonObject.getInt("error_id");
            return new ErrorCodeReturnedException(httpStatusCode, errorCode, serverMessage);
        } catch (Exception e) {
            return new ErrorCodeReturnedException(httpStatusCode);
        }
    }
}
