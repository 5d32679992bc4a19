/*
 * Fronts the stream transports chosen at construction and passes every call on to each of them. A
 * stored IoT flag decides which transports are used. When it is off, only the PubNub service and
 * its delegate are added; when it is on, only the AWS IoT service is added, with a newly created
 * delegate, so each list holds exactly one entry. Callbacks are registered directly on each
 * delegate before each service's own subscribe is called.
 */
package com.calnovo.customer.stream;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.calnovo.customer.PreferencesStorage;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONObject;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public class StreamServiceImpl implements StreamService {

    private final static String TAG = StreamServiceImpl.class.getSimpleName();

    private boolean includeAwsIot = false;
    private ArrayList<StreamService> streamServices = new ArrayList<>();
    private ArrayList<CallbackDelegate> callbackDelegates = new ArrayList<>();

    //Pubnub
    private PubnubStreamService pubnubStreamService;

    //AwsIot
    private AwsIotStreamService awsIotStreamService;
    private AwsIotStreamService.AwsIotCallbackDelegate awsIotCallbackDelegate;

    public StreamServiceImpl() {
        //Preferences settings
        PreferencesStorage preferencesStorage = new PreferencesStorage();
        // Read only once here, so changing the stored setting later does not affect an instance
        // that already exists.
        includeAwsIot = preferencesStorage.getIotEnabled();

        if(!includeAwsIot) {
            //PubNub service
            pubnubStreamService = new PubnubStreamService();
            streamServices.add(pubnubStreamService);
            callbackDelegates.add(pubnubStreamService.getCallbackDelegate());
        }

        if (includeAwsIot) {
            //AwsIot Service
            awsIotStreamService = AwsIotStreamService.getInstance();
            streamServices.add(awsIotStreamService);
            awsIotCallbackDelegate = new AwsIotStreamService.AwsIotCallbackDelegate();
            awsIotStreamService.setCallbackDelegate(awsIotCallbackDelegate);
            callbackDelegates.add(awsIotCallbackDelegate);
        }
    }

    @Override
    public void subscribe(@NonNull String channel, @Nullable Callback callback) {
        // With a null callback nothing is registered and no service is subscribed, unlike
        // PubnubStreamService.subscribe, which still subscribes. For PubNub the delegate receives
        // the same channel-to-callback entry twice, here and inside its own subscribe; the second
        // put just replaces the first.
        if (callback != null) {
            //Add callback to the callbackDelegates
            for (CallbackDelegate callbackDelegate : callbackDelegates) {
                callbackDelegate.addCallback(channel, callback);
            }
            //Subscribe to specific socket service
            for (StreamService streamService : streamServices) {
                streamService.subscribe(channel, callback);
            }
        }

    }

    @Override
    public void unsubscribe(String channel) {
        Log.d("disconnection status", channel);
        //Remove callback from the callbackDelegates
        for (CallbackDelegate callbackDelegate : callbackDelegates) {
            // PubnubStreamService.unsubscribe removes the same entry again, which does nothing
            // because the key is already gone.
            callbackDelegate.removeCallback(channel);
        }
        //Unsubscribe from specific socket service
        for (StreamService streamService : streamServices) {
            streamService.unsubscribe(channel);
        }
    }

    @Override
    public void unsubscribeAll() {
        Log.d("disconnection status", "unsubcribe");
        for (CallbackDelegate callbackDelegate : callbackDelegates) {
            // The channel set is a live view of a ConcurrentHashMap, so entries that unsubscribe
            // removes during this loop cause no ConcurrentModificationException. Channels
            // subscribed without a callback are not in the set.
            Set<String> channels = callbackDelegate.getChannelsName();
            for (String channel : channels) {
                unsubscribe(channel);
            }
        }
    }

    @Override
    public void publish(@NonNull String channel, @NonNull JSONObject content) {
        for (StreamService streamService : streamServices) {
            streamService.publish(channel, content);
        }
    }

    @Override
    public void history(String channel, int count) {
        for (StreamService streamService : streamServices) {
            streamService.history(channel, count);
        }
    }

}
