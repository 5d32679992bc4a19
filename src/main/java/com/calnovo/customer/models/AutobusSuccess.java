/*
 * Holds the success payload: the trips list and membership pack, mapped by Gson from the keys
 * "trips" and "membership", plus a departed flag. The flag has no annotation, so Gson maps it by
 * its field name.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AutobusSuccess {
    @SerializedName("trips")
    private List<Autobus> buses;

    @SerializedName("membership")
    private ValuePack membership;

    private boolean departed;

    public void setBuses(List<Autobus> buses) {
        this.buses = buses;
    }

    public List<Autobus> getBuses() {
        return buses;
    }

    public void setMembership(ValuePack membership) {
        this.membership = membership;
    }

    public ValuePack getMembership() {
        return membership;
    }

    public void setDeparted(boolean departed) {
        this.departed = departed;
    }

    public boolean getDeparted() {
        return departed;
    }
}
