/*
 * Base PubNub callback that keeps one StreamService.Callback per channel in a concurrent map,
 * where a later addCallback for the same channel replaces the earlier one. Subclasses read this
 * map to route each PubNub event to the callback of the event's channel.
 */
package com.calnovo.customer.stream;

import android.support.annotation.NonNull;

import com.pubnub.api.Callback;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CallbackDelegate extends Callback {

    protected final Map<String, StreamService.Callback> callbacks = new ConcurrentHashMap<>();

    public void addCallback(@NonNull String channel, @NonNull StreamService.Callback callback) {
        callbacks.put(channel, callback);
    }

    public Map<String, StreamService.Callback> getCallbacks(){
        return callbacks;
    }

    public void removeCallback(@NonNull String channel) {
        callbacks.remove(channel);
    }

    public void removeAllCallbacks() {
        callbacks.clear();
    }

    public Set<String> getChannelsName() {
        return callbacks.keySet();
    }

}
