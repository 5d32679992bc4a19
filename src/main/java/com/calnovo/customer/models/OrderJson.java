package com.calnovo.customer.models;

/**
 * An order as DatabaseHelper stores it: _id is the order id, data the Gson JSON of the Order,
 * tripId its cab trip id, and status 1 for an active order or 2 for any other.
 */
public class OrderJson implements IJson {

    Long _id;
    String data;
    String tripId;
    int status;

    public OrderJson() {
    }

    public OrderJson(long _id, String data, String tripId, int status) {
        this._id = _id;
        this.data = data;
        this.tripId = tripId;
        this.status = status;
    }

    @Override
    public String getData() {
        return data;
    }
}
