/*
 * Stream service backed by one PubNub client that gets a random UUID per instance. Subscribing
 * stores the caller's callback in a single PubnubCallbackDelegate under the channel name. That
 * same delegate is passed to PubNub for subscribe, publish and history, so every PubNub event
 * returns through it and is forwarded to the callback stored for the event's channel. Events for
 * channels with no stored callback are dropped, after a log line for connection events.
 */
package com.calnovo.customer.stream;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import org.json.JSONObject;

import java.util.Set;
import java.util.UUID;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class PubnubStreamService implements StreamService {

    private static final String TAG = PubnubStreamService.class.getSimpleName();
    private final Pubnub pubnub = new Pubnub("YOUR_PUBNUB_PUBLISH_KEY", "YOUR_PUBNUB_SUBSCRIBE_KEY");
    private PubnubCallbackDelegate callbackDelegate = new PubnubCallbackDelegate();

    public PubnubStreamService() {
        pubnub.setUUID(UUID.randomUUID().toString());
    }

    @Override
    public void subscribe(@NonNull final String channel, @Nullable Callback callback) {
        // The callback is registered before subscribing, so events that arrive as soon as the
        // subscription starts can find it. A PubnubException goes to that callback as an error,
        // and is swallowed when no callback was given.
        try {
            if (callback != null) {
                callbackDelegate.addCallback(channel, callback);
            }
            pubnub.subscribe(channel, callbackDelegate);
        } catch (PubnubException e) {
            if (callback != null) {
                callback.error(channel, e);
            }
        }
    }

    @Override
    public void unsubscribe(String channel) {
        // The callback is removed before the PubNub unsubscribe, so any disconnect event the
        // unsubscribe raises finds no callback for the channel.
        callbackDelegate.removeCallback(channel);
        pubnub.unsubscribe(channel);
    }

    @Override
    public void unsubscribeAll() {
        // The names come from the delegate's callback map, so only channels subscribed with a
        // non-null callback are unsubscribed by this loop.
        Set<String> channels = callbackDelegate.getChannelsName();
        for (String channel : channels) {
            unsubscribe(channel);
        }
    }

    @Override
    public void publish(@NonNull String channel, @NonNull JSONObject content) {
        // Publish and history results come back through the shared delegate to the success or
        // error method of that channel's registered callback, if there is one.
        pubnub.publish(channel, content, callbackDelegate);
    }

    @Override
    public void history(String channel, int count) {
        pubnub.history(channel, count, callbackDelegate);
    }

    public PubnubCallbackDelegate getCallbackDelegate() {
        return callbackDelegate;
    }

    public static class PubnubCallbackDelegate extends CallbackDelegate {

        @Override
        public void connectCallback(String channel, Object message) {
            Log.d(TAG, "Connect to " + channel);
            StreamService.Callback callback = callbacks.get(channel);
            if (callback != null) {
                callback.connect(channel, message);
            }
        }

        @Override
        public void reconnectCallback(String channel, Object message) {
            Log.d(TAG, "Reconnect to " + channel);
            StreamService.Callback callback = callbacks.get(channel);
            if (callback != null) {
                callback.reconnect(channel, message);
            }
        }

        @Override
        public void disconnectCallback(String channel, Object message) {
            Log.d(TAG, "Disconnect from " + channel);
            StreamService.Callback callback = callbacks.get(channel);
            if (callback != null) {
                callback.disconnect(channel, message);
            }
        }

        @Override
        public void successCallback(String channel, Object response) {
            StreamService.Callback callback = callbacks.get(channel);
            if (callback != null) {
                callback.success(channel, response);
            }
        }

        @Override
        public void errorCallback(String channel, PubnubError error) {
            StreamService.Callback callback = callbacks.get(channel);
            if (callback != null) {
                // PubNub's error is wrapped in a plain Exception that carries only its error
                // string, because the callback interface expects a Throwable.
                callback.error(channel, new Exception(error.getErrorString()));
            }
        }
    }
}
