/*
 * Unchecked exception that RouteJsonParser throws when a response's status is OVER_QUERY_LIMIT;
 * each constructor passes its arguments straight to RuntimeException.
 */
package com.calnovo.navigation;

public class OverQueryLimitException extends RuntimeException {

    public OverQueryLimitException() {
    }

    public OverQueryLimitException(String message) {
        super(message);
    }

    public OverQueryLimitException(String message, Throwable cause) {
        super(message, cause);
    }

    public OverQueryLimitException(Throwable cause) {
        super(cause);
    }
}
