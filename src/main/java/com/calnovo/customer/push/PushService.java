package com.calnovo.customer.push;

import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * Live trip events over the stream service. Each trip has one channel; an event on it carries its
 * kind in "type" and goes to the Callback registered for that type.
 */
public interface PushService {

    /**
     * Listens to the trip's channel until unsubscribe.
     */
    void subscribe(@NonNull String tripId);

    void unsubscribe(@NonNull String tripId);

    void unsubscribeAll();

    /**
     * Publishes the message on the trip's channel.
     */
    void send(@NonNull String tripId, @NonNull Message message);

    /**
     * Handles one type of trip event. data is the whole event as it arrived, a JSON object.
     */
    interface Callback {
        void onMessageReceived(String type, Object data);
    }

    /**
     * An event this app publishes; it travels to the service in an Intent, so it is Parcelable.
     */
    interface Message extends Parcelable {
        @Nullable
        JSONObject toJson();
    }
}
