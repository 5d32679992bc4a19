/*
 * Holds a map from country names to lists of city names, and is both Parcelable and Serializable.
 * writeToParcel flattens the map into a count followed by name-and-list pairs. The private
 * constructor reads that layout back into a fresh HashMap.
 */
package com.calnovo.customer.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Countries implements Parcelable, Serializable {

    private Map<String, List<String>> countries;

    public Countries(Map<String, List<String>> countries) {
        this.countries = countries;
    }

    /**
     * Rebuilding into a HashMap does not keep entry order. For example, the map {A: [x, y]} is
     * parcelled as 1, then A, then the list [x, y].
     */
    private Countries(Parcel in) {
        countries = new HashMap<>();
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final String country = in.readString();
            final ArrayList<String> cities = new ArrayList<>();
            in.readList(cities, String.class.getClassLoader());
            countries.put(country, cities);
        }
    }

    @Nullable
    public Set<String> getCountries() {
        // keySet returns a live view of the map, so removing a name from it also removes that
        // country and its cities.
        return countries.keySet();
    }

    @Nullable
    public List<String> getCities(String country) {
        // Returns null for a country that is not in the map.
        return countries.get(country);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first so the reader knows how many name-and-list pairs follow.
        dest.writeInt(countries.size());
        for (Map.Entry<String, List<String>> entry : countries.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeList(entry.getValue());
        }
    }

    public static final Creator<Countries> CREATOR = new Creator<Countries>() {
        @Override
        public Countries createFromParcel(Parcel source) {
            return new Countries(source);
        }

        @Override
        public Countries[] newArray(int size) {
            return new Countries[size];
        }
    };
}
