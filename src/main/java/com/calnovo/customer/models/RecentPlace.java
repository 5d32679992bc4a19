package com.calnovo.customer.models;

/**
 * A recently used place stored as JSON. A cupboard table, like FavouritePlace.
 */
public class RecentPlace implements IJson {

    Long _id;
    String data;

    @Override
    public String getData() {
        return data;
    }
}
