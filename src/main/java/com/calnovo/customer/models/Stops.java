/*
 * Wraps a List of Stop and adds id-based lookups on top of plain add, remove, get and iteration.
 */
package com.calnovo.customer.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calnovo.entity.Stop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class Stops implements Iterable<Stop> {
    private List<Stop> stops;
    public Stops() {
        stops = new ArrayList<Stop>();
    }

    /**
     * Stores the given list itself, so changes made through this object and through the caller's
     * list affect the same data.
     */
    public Stops(@NonNull List<Stop> stops) {
        this.stops = stops;
    }

    public void add(@NonNull Stop stop) {
        stops.add(stop);
    }

    public void addAll(@NonNull Collection<Stop> stops) {
        this.stops.addAll(stops);
    }

    public void remove(@NonNull Stop stop) {
        stops.remove(stop);
    }

    public Stop get(int index) {
        return stops.get(index);
    }

    public int size() {
        return stops.size();
    }

    /**
     * Scans in order and returns the first stop whose id equals stopId; returns null when stopId
     * is null or no stop matches.
     */
    @Nullable
    public Stop findStopById(@Nullable String stopId) {
        if (stopId == null)
            return null;
        for(Stop stop: stops)
            if (stopId.equals(stop.getId()))
                return stop;

        return null;
    }

    public int findStopPosition(@Nullable Stop stop) {
        if (stop == null)
            return -1;

        return findStopPositionById(stop.getId());
    }

    /**
     * Returns the index of the first id match, or -1 for a null id or no match; findStopPosition
     * also compares by id, not by object identity.
     */
    public int findStopPositionById(@Nullable String stopId) {
        if (stopId == null)
            return -1;

        for(int i = 0; i<stops.size(); ++i) {
            Stop stop = stops.get(i);
            if (stopId.equals(stop.getId()))
                return i;
        }

        return -1;
    }

    @Override
    public Iterator<Stop> iterator() {
        return stops.iterator();
    }
}
