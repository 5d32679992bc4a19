/*
 * Holds a single invitee message string that can be set through the constructor or the setter.
 */
package com.calnovo.customer.models;

public class Campaign {



    String invitee_message;

    public Campaign(){}

    public Campaign(String invitee_message) {
        this.invitee_message = invitee_message;
    }

    public String getInvitee_message() {
        return invitee_message;
    }

    public void setInvitee_message(String invitee_message) {
        this.invitee_message = invitee_message;
    }
}
