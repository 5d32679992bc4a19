package com.calnovo.customer.push;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.inject.Inject;
import com.calnovo.customer.push.handlers.BusArrivedMessage;
import com.calnovo.customer.push.handlers.BusNearMessage;
import com.calnovo.customer.push.handlers.EndOrderMessage;
import com.calnovo.customer.push.handlers.NotBoardedMessage;
import com.calnovo.customer.push.handlers.StartOrderMessage;
import com.calnovo.customer.push.handlers.StartTripMessage;
import com.calnovo.customer.stream.CallbackAdapter;
import com.calnovo.customer.stream.StreamService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;

/**
 * Trip channels are named "trip_" plus the trip id. Each event is handed to a handler of its type,
 * injected for the context that holds this service; types with no handler, such as this app's own "new_order", are dropped.
 */
public class PushServiceImpl implements PushService {

    private static final String TAG = PushServiceImpl.class.getSimpleName();
    private static final String CHANNEL_PREFIX = "trip_";

    private static final Map<String, Class<? extends Callback>> HANDLERS = new HashMap<>();

    static {
        HANDLERS.put(BusArrivedMessage.TYPE, BusArrivedMessage.class);
        HANDLERS.put(BusNearMessage.TYPE, BusNearMessage.class);
        HANDLERS.put(StartTripMessage.TYPE, StartTripMessage.class);
        HANDLERS.put(StartOrderMessage.TYPE, StartOrderMessage.class);
        HANDLERS.put(EndOrderMessage.TYPE, EndOrderMessage.class);
        HANDLERS.put(NotBoardedMessage.TYPE, NotBoardedMessage.class);
    }

    @Inject
    private StreamService streamService;

    @Inject
    private Context context;

    private final StreamService.Callback streamCallback = new CallbackAdapter() {
        @Override
        public void success(String channel, Object message) {
            dispatch(channel, message);
        }

        @Override
        public void error(String channel, Throwable error) {
            Log.e(TAG, "Error on " + channel, error);
        }
    };

    @Override
    public void subscribe(@NonNull String tripId) {
        streamService.subscribe(CHANNEL_PREFIX + tripId, streamCallback);
    }

    @Override
    public void unsubscribe(@NonNull String tripId) {
        streamService.unsubscribe(CHANNEL_PREFIX + tripId);
    }

    @Override
    public void unsubscribeAll() {
        streamService.unsubscribeAll();
    }

    @Override
    public void send(@NonNull String tripId, @NonNull Message message) {
        JSONObject json = message.toJson();
        if (json != null) {
            streamService.publish(CHANNEL_PREFIX + tripId, json);
        }
    }

    private void dispatch(String channel, Object message) {
        String type;
        try {
            type = new JSONObject(message.toString()).optString("type");
        } catch (JSONException e) {
            Log.w(TAG, "Not an event on " + channel + ": " + message);
            return;
        }
        Class<? extends Callback> handler = HANDLERS.get(type);
        if (handler != null) {
            RoboGuice.getInjector(context).getInstance(handler).onMessageReceived(type, message);
        }
    }
}
