// Stand-in for the payment gateway SDK class in.dortarix.ec.sdk.api.core.AbstractPayment (the SDK is
// not served here): the form fields of a transaction and the ones it requires.
package in.dortarix.ec.sdk.api.core;

import in.dortarix.ec.sdk.exceptions.DortarixMissingFieldException;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractPayment {

    private final Map<String, String> properties = new HashMap<>();
    private final String[] requiredFields;

    protected AbstractPayment(String... requiredFields) {
        this.requiredFields = requiredFields;
    }

    /** The live field map: callers fill it and ExpressCheckoutService sends it. */
    public Map<String, String> getProperties() {
        return properties;
    }

    /** Throws for the first required field that is missing or empty. */
    public void validate() throws DortarixMissingFieldException {
        for (String field : requiredFields) {
            String value = properties.get(field);
            if (value == null || value.isEmpty()) {
                throw new DortarixMissingFieldException(field);
            }
        }
    }
}
