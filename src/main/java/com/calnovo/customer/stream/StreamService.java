/*
 * Transport-neutral contract for channel-based messaging, where a subscriber may supply a
 * per-channel Callback. Publish and history requests work by channel name alone, and results and
 * connection changes for a channel come back through the Callback registered for it.
 */
package com.calnovo.customer.stream;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public interface StreamService {

    void subscribe(@NonNull String channel, @Nullable Callback callback);

    void unsubscribe(String channel);
    void unsubscribeAll();
    void publish(@NonNull String channel, @NonNull JSONObject content);

    void history(String channel, int count);

    interface Callback {
        void connect(String channel, Object message);
        void reconnect(String channel, Object message);
        void disconnect(String channel, Object message);
        void success(String channel, Object message);
        void error(String channel, Throwable error);
    }
}
