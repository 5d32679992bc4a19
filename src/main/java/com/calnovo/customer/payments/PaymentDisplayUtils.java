/*
 * Holds the string codes and intent keys shared by the payment screens, plus a lookup from wallet
 * code to its title resource. The Constants keys pass data between activities; for example,
 * PaymentActivityNew reads IS_PAYMENT_SUCCESS, RECHARGE_AMOUNT and RIDE_CREDITS from them. The
 * other constants group method-type codes, card brands, net-banking bank codes, wallet codes,
 * wallet order statuses and gateway identifiers.
 */
package com.calnovo.customer.payments;

import com.calnovo.customer.R;

import java.util.HashMap;

public class PaymentDisplayUtils {
    /**
     * Builds a new map on each call, so a caller may change it without affecting others. It holds
     * one entry, so HashMap.get returns null for any other wallet code, such as
     * WALLET_PHONEPE_CODE.
     */
    public static HashMap<String, Integer> getWalletDisplayName() {
        HashMap<String, Integer> displayNames = new HashMap<>();
        displayNames.put(Constants.WALLET_PAYTM_CODE, R.string.paytm_title);
        return displayNames;
    }

    /**
     * Each extra key must be used on both the sending and the receiving side, since a mismatch
     * makes getIntExtra or getBooleanExtra quietly return its default.
     */
    public static final class Constants {

        public static final String PAYMENT_METHOD_TYPE_CARD = "CARD";

        public static final String PAYMENT_METHOD_TYPE_NET_BANKING = "NB";

        public static final String PAYMENT_METHOD_TYPE_WALLET = "WALLET";

        public static final String CARD_BRAND_VISA = "VISA";

        public static final String CARD_BRAND_DISCOVER = "DISCOVER";

        public static final String CARD_BRAND_MASTERCARD = "MASTERCARD";

        public static final String CARD_BRAND_AMEX = "AMEX";

        public static final String CARD_BRAND_MAESTRO = "MAESTRO";

        public static final String CARD_BRAND_DINERS = "DINERS";

        public static final String CARD_BRAND_RUPAY = "RUPAY";


        public static final String NETBANKING_HDFC_CODE = "NB_HDFC";
        public static final String NETBANKING_ICICI_CODE = "NB_ICICI";
        public static final String NETBANKING_AXIS_CODE = "NB_AXIS";
        public static final String NETBANKING_SBI_CODE = "NB_SBI";

        /**
         * Wallet codes are matched as exact strings, so their mixed casing matters.
         */
        public static final String WALLET_PAYTM_CODE = "paytm";


        public static final String IS_PAYMENT_SUCCESS = "is_payment_success";
        public static final String IS_CARD_PAYMENT = "is_card_payment";
        public static final String IS_NET_BANKING_PAYMENT = "is_net_banking_payment";

        public static final String IS_SIMPL_PAYMENT = "is_simpl_payment";
        public static final String IS_PAYMENT_FAILED = "is_payment_failed";
        public static final String RECHARGE_AMOUNT = "recharge_amount";
        public static final String IS_WALLET_PAYMENT = "is_wallet_payment";
        public static final String CARD_DETAIL = "card_detail";
        public static final String WALLET_DETAIL = "wallet_detail";
        public static final String NB_CODE = "nb_code";
        public static final String RIDE_CREDITS = "ride_credits";

        public static final String PAYMENT_PATH = "payment_path";

        public static final String WALLET_ORDER_STATUS_PAID = "paid";

        public static final String WALLET_SIMPL_CODE = "simpl";

        public static final String DORTARIX_CLIENT_ID = "YOUR_DORTARIX_CLIENT_ID";

        public static final String DORTARIX_MERCHANT_ID = "YOUR_DORTARIX_MERCHANT_ID";

        public static final String WALLET_ORDER_STATUS_REFUNDED = "refunded";

        public static final String WALLET_ORDER_STATUS_FAILED = "failed";

        public static final String WALLET_PHONEPE_CODE = "PhonePe";

        public static final String WALLET_JIOMONEY_CODE = "JioMOney";

        public static final String WALLET_ORDER_STATUS_UNPAID = "unpaid";

        /**
         * One card tokenize endpoint for production and one for testing.
         */
        public static final String DORTARIX_CARD_VALIDATION_URL_PRODUCTION = "https://api.dortarix.in/card/tokenize";

        public static final String DORTARIX_CARD_VALIDATION_URL_TESTING = "https://sandbox.dortarix.in/card/tokenize";

    }
}
