/*
 * A growable, ordered collection of TrafficModel entries that can be iterated, read by position,
 * or searched by integer code; duplicates are allowed and insertion order is kept.
 */
package com.calnovo.customer.models.preferences;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calnovo.navigation.RouteProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TrafficModels implements Iterable<TrafficModel> {
    private final List<TrafficModel> trafficModels = new ArrayList<TrafficModel>();

    public void addTrafficModel(@NonNull TrafficModel trafficModel) {
        trafficModels.add(trafficModel);
    }

    public void removeTrafficModel(@NonNull TrafficModel trafficModel) {
        // List.remove relies on TrafficModel.equals, so this drops the first entry with the same
        // code and name; nothing happens when there is no such entry.
        trafficModels.remove(trafficModel);
    }

    public TrafficModel getTrafficModel(int position) {
        return trafficModels.get(position);
    }

    public int size() {
        return trafficModels.size();
    }

    @NonNull
    public List<TrafficModel> toList() {
        // Returns the backing list itself, so any change made through it also changes this
        // collection.
        return trafficModels;
    }

    @Override
    public Iterator<TrafficModel> iterator() {
        return trafficModels.iterator();
    }

    @Nullable
    public TrafficModel findTrafficModelByValue(@RouteProvider.UrlGenerator.TrafficModel int value) {
        // Linear scan that returns the first entry with the code; a later duplicate code is never
        // reached, and null means no entry matched.
        for (int i = 0; i < trafficModels.size(); ++i) {
            final TrafficModel provider = trafficModels.get(i);
            if (provider.getValue() == value) {
                return provider;
            }
        }
        return null;
    }
}
