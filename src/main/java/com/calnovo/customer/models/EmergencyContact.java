/*
 * Holds an emergency contact's name and phone number and derives a core number from that phone
 * number.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class EmergencyContact {

    @SerializedName("name")
    private String contactName;

    @SerializedName("phone")
    private String contactNum;

    public EmergencyContact(String contactName, String contactNum) {
        this.contactName = contactName;
        this.contactNum = contactNum;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactNum() {
        return contactNum;
    }

    public String getCoreNum() {
        // Only spaces are removed, then at most the last ten characters are kept; e.g. "+1 234 567
        // 8901" becomes "+12345678901", giving "2345678901", and shorter numbers are returned
        // whole.
        String normalizedNumber = contactNum.replaceAll(" ", "");
        if (normalizedNumber.length() >= 10) {
            return normalizedNumber.substring(normalizedNumber.length() - 10);
        }
        return normalizedNumber;
    }
}
