/*
 * Holds one suggestion for analytics: origin and destination stop ids, three time values, a trip
 * status and an arrival time. Gson serializes it under one- and two-letter keys. Null strings
 * become "NA", while the long values are stored as given.
 */
package com.calnovo.customer.models.analytics;

import com.google.gson.annotations.SerializedName;

public class SuggestionsResult {
    @SerializedName("o")
    private String mOriginStopId;

    @SerializedName("d")
    private String mDestinationStopId;

    @SerializedName("wo")
    private long mOriginTime;

    @SerializedName("wd")
    private long mDestinationTime;

    @SerializedName("tt")
    private long mTravelTime;

    @SerializedName("s")
    private String mTripStatus;

    @SerializedName("e")
    private long mArrivalTime;

    public SuggestionsResult(String originStopId, String destinationStopId, long originTime, long destinationTime,
                             long travelTime, String tripStatus, long arrivalTime) {
        mOriginStopId = originStopId != null ? originStopId : "NA";
        mDestinationStopId = destinationStopId != null ? destinationStopId : "NA";
        mOriginTime = originTime;
        mDestinationTime = destinationTime;
        mTravelTime = travelTime;
        mTripStatus = tripStatus != null ? tripStatus : "NA";
        mArrivalTime = arrivalTime;
    }

    /**
     * Uses longer labels than the Gson keys, such as origin_stop_id for "o", so this text differs
     * from the serialized JSON. Every value, numbers included, is wrapped in single quotes, for
     * example time_to_origin: '120'.
     */
    @Override
    public String toString() {
        return
                "{" +
                        "origin_stop_id: '" + mOriginStopId + '\'' +
                        ", destination_stop_id: '" + mDestinationStopId + '\'' +
                        ", time_to_origin: '" + mOriginTime + '\'' +
                        ", time_to_destination: '" + mDestinationTime + '\'' +
                        ", time_to_travel: '" + mTravelTime + '\'' +
                        ", trip_status: '" + mTripStatus + '\'' +
                        ", next_trip_eta: '" + mArrivalTime + '\'' +
                        "}";
    }
}
