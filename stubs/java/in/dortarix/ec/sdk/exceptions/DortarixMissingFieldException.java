// Stand-in for the payment gateway SDK exception in.dortarix.ec.sdk.exceptions
// .DortarixMissingFieldException (the SDK is not served by any registry here): a required payment
// field is missing.
package in.dortarix.ec.sdk.exceptions;

public class DortarixMissingFieldException extends Exception {

    public DortarixMissingFieldException(String field) {
        super("Missing required field: " + field);
    }
}
