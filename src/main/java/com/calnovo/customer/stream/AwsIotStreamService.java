package com.calnovo.customer.stream;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The stream over AWS IoT, used instead of Pubnub when the server's "use_iot" is on. IoT speaks
 * MQTT: a channel is a topic, and every message is a JSON object. One connection serves the whole
 * app; it reconnects by itself and then subscribes every channel again. Events go to per-channel
 * callbacks through the delegate set with setCallbackDelegate.
 */
public class AwsIotStreamService implements StreamService {

    private static final String TAG = AwsIotStreamService.class.getSimpleName();
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * The account's IoT data endpoint.
     */
    public static String ENDPOINT = "ssl://YOUR_AWS_IOT_ENDPOINT:8883";

    private static final int QOS = 1;

    private static AwsIotStreamService instance;

    private final MqttAsyncClient client;
    private AwsIotCallbackDelegate callbackDelegate = new AwsIotCallbackDelegate();
    private final List<Map.Entry<String, JSONObject>> pendingMessages = new ArrayList<>();

    public static synchronized AwsIotStreamService getInstance() {
        if (instance == null) {
            instance = new AwsIotStreamService();
        }
        return instance;
    }

    private AwsIotStreamService() {
        try {
            client = new MqttAsyncClient(ENDPOINT, MqttAsyncClient.generateClientId(), new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalStateException("Bad AWS IoT endpoint " + ENDPOINT, e);
        }
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                for (String channel : callbackDelegate.getChannelsName()) {
                    subscribeTopic(channel);
                    if (reconnect) {
                        callbackDelegate.reconnectCallback(channel, serverURI);
                    } else {
                        callbackDelegate.connectCallback(channel, serverURI);
                    }
                }
                List<Map.Entry<String, JSONObject>> pending;
                synchronized (pendingMessages) {
                    pending = new ArrayList<>(pendingMessages);
                    pendingMessages.clear();
                }
                for (Map.Entry<String, JSONObject> entry : pending) {
                    publish(entry.getKey(), entry.getValue());
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                Log.w(TAG, "Connection lost", cause);
                for (String channel : callbackDelegate.getChannelsName()) {
                    callbackDelegate.disconnectCallback(channel, cause == null ? null : cause.getMessage());
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                String payload = new String(message.getPayload(), UTF_8);
                try {
                    callbackDelegate.successCallback(topic, new JSONObject(payload));
                } catch (JSONException e) {
                    callbackDelegate.errorCallback(topic, e);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Log.d(TAG, "Published");
            }
        });
    }

    public void setCallbackDelegate(AwsIotCallbackDelegate callbackDelegate) {
        this.callbackDelegate = callbackDelegate;
    }

    /**
     * The callback is kept for the channel even while offline; the topic is subscribed as soon as
     * the connection is up.
     */
    @Override
    public void subscribe(@NonNull String channel, @Nullable Callback callback) {
        if (callback != null) {
            callbackDelegate.addCallback(channel, callback);
        }
        if (client.isConnected()) {
            subscribeTopic(channel);
        } else {
            connect();
        }
    }

    @Override
    public void unsubscribe(String channel) {
        callbackDelegate.removeCallback(channel);
        if (client.isConnected()) {
            try {
                client.unsubscribe(channel);
            } catch (MqttException e) {
                Log.e(TAG, "Unsubscribe from " + channel + " failed", e);
            }
        }
    }

    @Override
    public void unsubscribeAll() {
        for (String channel : callbackDelegate.getChannelsName()) {
            unsubscribe(channel);
        }
    }

    @Override
    public void publish(@NonNull String channel, @NonNull JSONObject content) {
        synchronized (pendingMessages) {
            if (!client.isConnected()) {
                pendingMessages.add(new AbstractMap.SimpleEntry<>(channel, content));
                connect();
                return;
            }
        }
        try {
            client.publish(channel, content.toString().getBytes(UTF_8), QOS, false);
        } catch (MqttException e) {
            callbackDelegate.errorCallback(channel, e);
        }
    }

    /**
     * IoT keeps no message history, so this can only report that to the channel's callback.
     */
    @Override
    public void history(String channel, int count) {
        callbackDelegate.errorCallback(channel, new UnsupportedOperationException("AWS IoT keeps no history"));
    }

    private synchronized void connect() {
        try {
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(true);
            options.setCleanSession(true);
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "Connected to " + ENDPOINT);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    for (String channel : callbackDelegate.getChannelsName()) {
                        callbackDelegate.errorCallback(channel, exception);
                    }
                }
            });
        } catch (MqttException e) {
            // A connection already on its way reports REASON_CODE_CONNECT_IN_PROGRESS; it
            // subscribes every channel once it is up.
            if (e.getReasonCode() != MqttException.REASON_CODE_CONNECT_IN_PROGRESS) {
                Log.e(TAG, "Connect failed", e);
            }
        }
    }

    private void subscribeTopic(String channel) {
        try {
            client.subscribe(channel, QOS);
        } catch (MqttException e) {
            callbackDelegate.errorCallback(channel, e);
        }
    }

    /**
     * Routes the connection's events to the callback of each channel.
     */
    public static class AwsIotCallbackDelegate extends CallbackDelegate {

        @Override
        public void connectCallback(String channel, Object message) {
            StreamService.Callback callback = callbacks.get(channel);
            if (callback != null) {
                callback.connect(channel, message);
            }
        }

        @Override
        public void reconnectCallback(String channel, Object message) {
            StreamService.Callback callback = callbacks.get(channel);
            if (callback != null) {
                callback.reconnect(channel, message);
            }
        }

        @Override
        public void disconnectCallback(String channel, Object message) {
            StreamService.Callback callback = callbacks.get(channel);
            if (callback != null) {
                callback.disconnect(channel, message);
            }
        }

        @Override
        public void successCallback(String channel, Object message) {
            StreamService.Callback callback = callbacks.get(channel);
            if (callback != null) {
                callback.success(channel, message);
            }
        }

        public void errorCallback(String channel, Throwable error) {
            StreamService.Callback callback = callbacks.get(channel);
            if (callback != null) {
                callback.error(channel, error);
            }
        }
    }
}
