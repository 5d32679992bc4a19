// Part of the stand-in for the Google Places SDK (not served by any registry here): the list behind
// its buffers and buffer responses.
package com.google.android.gms.location.places;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class PlacesList<T> implements Iterable<T> {

    private final List<T> items;

    PlacesList(List<T> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public T get(int position) {
        return items.get(position);
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    /** Frees the buffer: it is empty afterwards. */
    public void release() {
        items.clear();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{count=" + items.size() + "}";
    }
}
