package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Request body that replaces the customer's emergency contacts: {"contacts": [{name, phone}]}.
 */
public class EmergencyContactList {

    @SerializedName("contacts")
    private List<EmergencyContact> contactList;

    public void setContactList(List<EmergencyContact> contactList) {
        this.contactList = contactList;
    }

    public static class Response {
        @SerializedName("status")
        String status;

        public String getStatus() {
            return status;
        }
    }
}
