/*
 * Holds a fixed integer code, restricted by the RouteProvider traffic-model annotation, together
 * with a display name. Two instances are equal only when both the code and the name match, and
 * printing one yields just its name.
 */
package com.calnovo.customer.models.preferences;

import android.support.annotation.NonNull;

import com.calnovo.navigation.RouteProvider;

public class TrafficModel {
    private final int value;

    private final String name;

    public TrafficModel(@RouteProvider.UrlGenerator.TrafficModel int value, @NonNull String name) {
        this.value = value;
        this.name = name;
    }

    @RouteProvider.UrlGenerator.TrafficModel
    public int getValue() {
        return value;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TrafficModel that = (TrafficModel) o;

        return value == that.value && name.equals(that.name);

    }

    @Override
    public int hashCode() {
        // Mixes both fields that equals compares, so equal objects hash alike; for example, value
        // 2 and a name hashing to 10 give 31 * 2 + 10 = 72.
        return 31 * value + name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
