/*
 * Describes one suggestions request for analytics: who asked, where the user was, the origin and
 * destination with their coordinates, and the list of SuggestionsResult entries that came back.
 * Gson serializes it with snake_case keys. Null strings are replaced by "NA" right in the
 * constructor rather than through AnalyticsProvider. Numbers and the results list are stored
 * exactly as given.
 */
package com.calnovo.customer.models.analytics;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SuggestionsApiEvent {
    @SerializedName("session_token")
    private String mSessionToken;

    @SerializedName("customer_id")
    private String mCustomerId;

    @SerializedName("device_id")
    private String mDeviceId;

    /**
     * Coordinates are doubles here, so Gson writes them as JSON numbers, while BaseAnalyticsEvent
     * holds its coordinates as strings.
     */
    @SerializedName("user_lat")
    private double mUserLat;

    @SerializedName("user_long")
    private double mUserLong;

    @SerializedName("city")
    private String mCity;

    @SerializedName("time")
    private String mTime;

    @SerializedName("version")
    private int mVersion;

    @SerializedName("origin_address")
    private String mOriginAddress;

    @SerializedName("origin_lat")
    private double mOriginLat;

    @SerializedName("origin_long")
    private double mOriginLong;

    @SerializedName("destination_address")
    private String mDestinationAddress;

    @SerializedName("destination_lat")
    private double mDestinationLat;

    @SerializedName("destination_long")
    private double mDestinationLong;

    @SerializedName("results")
    private List<SuggestionsResult> mResults;

    public SuggestionsApiEvent(String sessionToken, String customerId, String deviceId, double userLat, double userLong,
                               String city, String time, int version, String originAddress, double originLat, double originLong,
                               String destinationAddress, double destinationLat, double destinationLong, @NonNull List<SuggestionsResult> results) {
        mSessionToken = sessionToken != null ? sessionToken : "NA";
        mCustomerId = customerId != null ? customerId : "NA";
        mDeviceId = deviceId != null ? deviceId : "NA";
        mUserLat = userLat;
        mUserLong = userLong;
        mCity = city != null ? city : "NA";
        mTime = time != null ? time : "NA";
        mVersion = version;
        mOriginAddress = originAddress != null ? originAddress : "NA";
        mOriginLat = originLat;
        mOriginLong = originLong;
        mDestinationAddress = destinationAddress != null ? destinationAddress : "NA";
        mDestinationLat = destinationLat;
        mDestinationLong = destinationLong;
        // The caller's list reference is kept, not copied, so items added to that list later still
        // appear when the event is serialized.
        mResults = results;
    }
}
