/*
 * Holds the stop catalogue and, for each pickup, a list of destination ids; Gson fills both from
 * stop_points and pickups_destinations. getDestinations joins the two: it finds the pickup entry
 * by id and turns its destination ids into Stop objects through getStopById.
 * removeDuplicateDestinations edits those id lists in place, which changes what getDestinations
 * returns afterwards.
 */
package com.calnovo.customer.models;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.calnovo.entity.PickupDestinations;
import com.calnovo.entity.Stop;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class StopsList {
    @SerializedName("stop_points")
    private ArrayList<Stop> stop_points;

    @SerializedName("pickups_destinations")
    private ArrayList<PickupDestinations> pickups_destinations;

    // getters

    public ArrayList<Stop> getStopPoints() {
        return stop_points;
    }

    public ArrayList<PickupDestinations> getPickupsDestinations() {
        return pickups_destinations;
    }

    @Nullable
    public Stop getStopByName(String name) {
        if (name == null || stop_points == null)
            return null;

        // Null entries in the list are skipped, and the first stop whose name equals the argument
        // is returned.
        for (Stop stop : stop_points) {
            if (stop == null)
                continue;
            if (stop.getName().equals(name))
                return stop;
        }
        return null;
    }

    @Nullable
    public Stop getStopById(String id) {
        if (id == null || stop_points == null)
            return null;

        for (Stop stop : stop_points) {
            if (stop == null)
                continue;
            if (stop.getId().equals(id))
                return stop;
        }
        return null;
    }

    /**
     * Removes duplicate destination ids from each pickup's list.
     */
    public void removeDuplicateDestinations() {
        // Example: ids [A, B, A] become two entries, A and B, but their order afterwards follows
        // HashSet iteration rather than the original order. Entries that are null or have no
        // pickup id are left alone.
        if (pickups_destinations != null) {
            for (PickupDestinations pd : pickups_destinations) {
                if (pd == null || pd.getPickupId() == null)
                    continue;

                ArrayList<String> destinationIds = pd.getDestinationIds();
                Set<String> mySet = new HashSet<String>();
                mySet.addAll(destinationIds);
                destinationIds.clear();
                destinationIds.addAll(mySet);
            }
        }
    }

    // setters


    public void setStopsPoints(ArrayList<Stop> stop_points) {

        this.stop_points = stop_points;
    }

    public void setPickupDestMap(ArrayList<PickupDestinations> pickups_destinations) {
        this.pickups_destinations = pickups_destinations;
    }

    public ArrayList<Stop> getDestinations(String pickupId) {
        ArrayList<String> destIds = null;
        // Only the first entry with a matching pickup id is used, even if later entries share that
        // id.
        if (pickupId != null && pickups_destinations != null) {
            for (PickupDestinations pd : pickups_destinations) {
                if (pd == null || pd.getPickupId() == null)
                    continue;
                if (pickupId.equals(pd.getPickupId())) {
                    destIds = pd.getDestinationIds();
                    break;
                }
            }
        }
        // Returns null when pickupId is null, the map is missing or no entry matches, and an empty
        // list when the matching entry has no ids. Example: ids [A, B, X] with no stop X yield
        // only the stops for A and B.
        ArrayList<Stop> ret = null;
        if (destIds != null) {
            ret = new ArrayList<Stop>();
            for (String id : destIds) {
                Stop s = getStopById(id);
                if (s != null)
                    ret.add(s);
            }
        }
        return ret;
    }
}
