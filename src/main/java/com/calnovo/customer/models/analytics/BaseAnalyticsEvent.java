/*
 * Holds the fields shared by analytics events: session, customer, device, user position, city,
 * time and version. Gson serializes them under short keys such as "_s" and "_ci". Every string
 * field passes through AnalyticsProvider.getNullSafeString, whether it arrives through the full
 * constructor, the copy constructor or updateInfo, so all three entry points treat input the same
 * way. The fields are protected, so subclasses can read them directly instead of going through the
 * getters.
 */
package com.calnovo.customer.models.analytics;

import com.google.gson.annotations.SerializedName;
import com.calnovo.customer.analytics.AnalyticsProvider;

public class BaseAnalyticsEvent {
    @SerializedName("_s")
    protected String mSessionToken;

    @SerializedName("_ci")
    protected String mCustomerId;

    @SerializedName("_di")
    protected String mDeviceId;

    /**
     * Latitude and longitude are kept as strings here, unlike SuggestionsApiEvent, which stores
     * its coordinates as doubles.
     */
    @SerializedName("_lt")
    protected String mUserLat;

    @SerializedName("_lg")
    protected String mUserLong;

    @SerializedName("_c")
    protected String mCity;

    @SerializedName("_t")
    protected String mTime;

    /**
     * The version is a primitive int, so it is copied as given and never passes through
     * getNullSafeString.
     */
    @SerializedName("_v")
    protected int mVersion;

    public BaseAnalyticsEvent(String sessionToken, String customerId, String deviceId, String userLat, String userLong,
                                 String city, String time, int version) {
        mSessionToken = AnalyticsProvider.getNullSafeString(sessionToken);
        mCustomerId = AnalyticsProvider.getNullSafeString(customerId);
        mDeviceId = AnalyticsProvider.getNullSafeString(deviceId);
        mUserLat = AnalyticsProvider.getNullSafeString(userLat);
        mUserLong = AnalyticsProvider.getNullSafeString(userLong);
        mCity = AnalyticsProvider.getNullSafeString(city);
        mTime = AnalyticsProvider.getNullSafeString(time);
        mVersion = version;
    }

    /**
     * Copies through the source's getters rather than its fields, so a subclass that overrides a
     * getter changes what gets copied. A null argument throws NullPointerException on the first
     * getter call.
     */
    public BaseAnalyticsEvent(BaseAnalyticsEvent baseAnalyticsEvent) {
        mSessionToken = AnalyticsProvider.getNullSafeString(baseAnalyticsEvent.getSessionToken());
        mCustomerId = AnalyticsProvider.getNullSafeString(baseAnalyticsEvent.getCustomerId());
        mDeviceId = AnalyticsProvider.getNullSafeString(baseAnalyticsEvent.getDeviceId());
        mUserLat = AnalyticsProvider.getNullSafeString(baseAnalyticsEvent.getUserLat());
        mUserLong = AnalyticsProvider.getNullSafeString(baseAnalyticsEvent.getUserLong());
        mCity = AnalyticsProvider.getNullSafeString(baseAnalyticsEvent.getCity());
        mTime = AnalyticsProvider.getNullSafeString(baseAnalyticsEvent.getTime());
        mVersion = baseAnalyticsEvent.getVersion();
    }

    /**
     * Overwrites all eight fields in place with the same handling as the constructor. There is no
     * partial update, so a caller reusing an event must pass every value again.
     */
    public void updateInfo(String sessionToken, String customerId, String deviceId, String userLat, String userLong,
                                 String city, String time, int version) {
        mSessionToken = AnalyticsProvider.getNullSafeString(sessionToken);
        mCustomerId = AnalyticsProvider.getNullSafeString(customerId);
        mDeviceId = AnalyticsProvider.getNullSafeString(deviceId);
        mUserLat = AnalyticsProvider.getNullSafeString(userLat);
        mUserLong = AnalyticsProvider.getNullSafeString(userLong);
        mCity = AnalyticsProvider.getNullSafeString(city);
        mTime = AnalyticsProvider.getNullSafeString(time);
        mVersion = version;
    }

    public String getSessionToken() {
        return mSessionToken;
    }

    public String getCustomerId() {
        return mCustomerId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getUserLat() {
        return mUserLat;
    }

    public String getUserLong() {
        return mUserLong;
    }

    public String getCity() {
        return mCity;
    }

    public String getTime() {
        return mTime;
    }

    public int getVersion() {
        return mVersion;
    }
}
