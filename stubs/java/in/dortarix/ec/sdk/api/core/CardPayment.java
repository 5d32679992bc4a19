// Stand-in for the payment gateway SDK class in.dortarix.ec.sdk.api.core.CardPayment (not served
// here): a transaction paid with a new card.
package in.dortarix.ec.sdk.api.core;

public class CardPayment extends AbstractPayment {

    public CardPayment() {
        super("order_id", "card_number", "card_exp_month", "card_exp_year", "card_security_code");
    }
}
