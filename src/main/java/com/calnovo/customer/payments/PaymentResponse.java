/*
 * Gson model of a payment response. It carries the status, order and transaction identifiers, and
 * a nested payment detail whose authentication block gives a URL, a method and parameters.
 */
package com.calnovo.customer.payments;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentResponse {

    @SerializedName("status")
    private String status;
    @SerializedName("order_id")
    private String orderId;
    @SerializedName("txn_id")
    private String txnId;
    @SerializedName("txn_uuid")
    private String txnUuid;
    @SerializedName("payment")
    private PaymentDetail paymentDetail;


    public String getOrderId() {
        return orderId;
    }

    public String getTxnId() {
        return txnId;
    }

    public String getStatus() {
        return status;
    }

    public PaymentDetail getPaymentDetail() {
        return paymentDetail;
    }

    public String getTxnUuid() {
        return txnUuid;
    }

    /**
     * Wraps the authentication block; a missing "authentication" key leaves it null.
     */
    public static class PaymentDetail implements Serializable {
        @SerializedName("authentication")
        private PaymentAuthentication paymentAuthentication;

        public PaymentAuthentication getPaymentAuthentication() {
            return paymentAuthentication;
        }

    }
    /**
     * params stays a raw JsonObject, so any set of keys is kept without mapping it to fields.
     */
    public static class PaymentAuthentication implements Serializable{
        @SerializedName("url")
        private String url;
        @SerializedName("method")
        private String method;
        @SerializedName("params")
        private JsonObject params;

        public String getMethod() {
            return method;
        }

        public String getUrl() {
            return url;
        }

        public JsonObject getParams() {
            return params;
        }
    }
}
