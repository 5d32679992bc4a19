package com.calnovo.customer.models;

/**
 * A favourite place change (as JSON) that is still to be synced with the server. A cupboard
 * table, like FavouritePlace.
 */
public class FavouriteSync implements IJson {

    Long _id;
    String data;

    @Override
    public String getData() {
        return data;
    }
}
