/*
 * Gson-filled mapping of one pickup id to its destination ids; with no setters, values arrive only
 * through deserialization, and getDestinationIds returns the stored list itself.
 */
package com.calnovo.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PickupDestinations implements Serializable {
    @SerializedName("destination_ids")private ArrayList<String> destination_ids;
    @SerializedName("pickup_id")private String pickup_id;

    public ArrayList<String> getDestinationIds(){return destination_ids;
    }

    public String getPickupId(){return  pickup_id;
    }
}
