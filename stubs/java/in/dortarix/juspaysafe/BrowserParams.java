// Stand-in for the payment gateway SDK class in.dortarix.juspaysafe.BrowserParams (not served by any
// registry here): what the payment browser is opened with.
package in.dortarix.juspaysafe;

import java.util.Map;

public class BrowserParams {

    String merchantId;
    String clientId;
    String orderId;
    String transactionId;
    String amount;
    String customerId;
    String customerEmail;
    String customerPhoneNumber;
    String url;
    Map<String, String> customHeaders;

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public void setCustomerPhoneNumber(String customerPhoneNumber) {
        this.customerPhoneNumber = customerPhoneNumber;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCustomHeaders(Map<String, String> customHeaders) {
        this.customHeaders = customHeaders;
    }
}
