/*
 * Request body that pairs an order id with the phone numbers to message; the nested Response reads
 * back a status string.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EmergencyMessageSend {

    @SerializedName("order_id")
    private long orderId;

    @SerializedName("phone_numbers")
    private ArrayList<String> phoneNumbers;

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    /**
     * The list is stored as given, so later changes to it also change what gets serialized.
     */
    public void setPhoneNumbers(ArrayList<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }


    public static class Response {

        // Response for the message send API

        @SerializedName("status")
        String status;

        public String getStatus() {
            return status;
        }
    }
}
