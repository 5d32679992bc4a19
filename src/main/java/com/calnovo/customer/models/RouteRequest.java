/*
 * Gson-mapped request naming a pickup stop, a drop stop, a request time and optionally a cab trip
 * id, with a nested Response that carries only an integer success value from the reply.
 */
package com.calnovo.customer.models;

import com.google.gson.annotations.SerializedName;

public class RouteRequest {
    @SerializedName("request_time")
    long timeStamp;
    @SerializedName("pickup_stop_id")
    String selectedPickUpId;
    @SerializedName("drop_stop_id")
    String selectedDestinationId;
    @SerializedName("cab_trip_id")
    String cabId;

    public RouteRequest(long timeStamp, String cabId, String selectedPickUpId, String selectedDestinationId) {
        this.timeStamp = timeStamp;
        this.cabId = cabId;
        this.selectedPickUpId = selectedPickUpId;
        this.selectedDestinationId = selectedDestinationId;
    }

    /**
     * Leaves cabId null; only the four-argument constructor sets it.
     */
    public RouteRequest(long timeStamp, String selectedPickUpId, String selectedDestinationId) {
        this.timeStamp = timeStamp;
        this.selectedPickUpId = selectedPickUpId;
        this.selectedDestinationId = selectedDestinationId;
    }

    /**
     * If the reply lacks the success key, success stays at its default of 0.
     */
    public static class Response {
        public int getSuccess() {
            return success;
        }

        @SerializedName("success")
        int success;

    }
}
