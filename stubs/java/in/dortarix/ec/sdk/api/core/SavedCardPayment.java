// Stand-in for the payment gateway SDK class in.dortarix.ec.sdk.api.core.SavedCardPayment (not
// served here): a transaction paid with a stored card token.
package in.dortarix.ec.sdk.api.core;

public class SavedCardPayment extends AbstractPayment {

    public SavedCardPayment() {
        super("order_id", "card_token", "card_security_code");
    }
}
