/*
 * Fans fused-location fixes from a Google Play services client out to registered callbacks and
 * pending intents, with one instance per context. Request methods add an entry to a shared
 * concurrent set and pass a LocationRequest to requestUpdates. requestUpdates stores that request
 * and connects the client if needed; once connected, it delivers the cached fix and subscribes,
 * and onConnected repeats the call after an asynchronous connect. notifyListener hands out each
 * fix and drops single-update entries after delivery. Start connects and checks settings, resume
 * re-subscribes, pause unsubscribes, and destroy clears entries and discards the client.
 */
package com.calnovo.navigation;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.activity.event.OnPauseEvent;
import roboguice.activity.event.OnResumeEvent;
import roboguice.activity.event.OnStartEvent;
import roboguice.event.Observes;
import roboguice.inject.ContextSingleton;

/**
 * RoboGuice scopes one instance to each context, so the observer methods below receive that
 * context's lifecycle events.
 */
@ContextSingleton
public class LocationProviderImpl implements LocationProvider, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ResultCallback<LocationSettingsResult>, LocationSource
{

    private static final String TAG = "LocationProviderImpl";

    /**
     * Request code passed to startResolutionForResult in onResult, so the settings dialog's
     * outcome comes back to the activity under this code.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;

    /**
     * Milliseconds, the unit LocationRequest uses; the public request methods pass it as both
     * interval and fastest interval.
     */
    private static final int FASTEST_UPDATE_INTERVAL = 5000;

    /**
     * Used only when getLocationRequest receives -1, together with FASTEST_UPDATE_INTERVAL as the
     * fastest interval.
     */
    private static final int UPDATE_INTERVAL = 10000;


    /**
     * Kept for Activity-only work such as error dialogs, permission requests and the settings
     * resolution.
     */
    private Context activityContext;
    /**
     * Application context, used to build the client and to send pending intents.
     */
    private Context context;
    private GoogleApiClient googleApiClient;
    /**
     * Shared request used for every subscription and for the settings check; it is set by
     * requestUpdates.
     */
    private LocationRequest locationRequest;

    /**
     * Backed by ConcurrentHashMap, whose weakly consistent iterators let notifyListener remove
     * entries while it loops. Entries are deduplicated by Listener.equals.
     */
    private Set<Listener> locationListeners = Collections.newSetFromMap(new ConcurrentHashMap<Listener, Boolean>());
    /**
     * Limits the permission request to one per start or resume, since both handlers reset it.
     */
    private boolean permissionAlertShown = false;
    /**
     * Set when the settings resolution dialog is launched; it is reset on start and resume.
     */
    private boolean gpsSettingAlertShown = false;

    private LocationSettingsRequest mLocationSettingsRequest;


    @Inject
    public LocationProviderImpl(Context activityContext)
    {
        // The application context outlives the activity, so the client and pending-intent sends do
        // not depend on the activity context.
        this.context = activityContext.getApplicationContext();
        this.activityContext = activityContext;

        // When Play services are unavailable, a notification is shown and the client stays null.
        // requestUpdates builds a client later if one is needed.
        if (isPlayServicesEnabled())
        {
            buildGoogleApiClient();
        }
    }


    public void onContextStart(@Observes OnStartEvent startEvent)
    {
        Log.i(TAG, "onStartEvent");
        permissionAlertShown = false;
        gpsSettingAlertShown = false;

        // connect() is asynchronous, so onConnected issues the subscription later if entries
        // exist.
        if (googleApiClient != null && !googleApiClient.isConnected())
        {
            googleApiClient.connect();
        }


        buildLocationSettingsRequest();
        if (!gpsSettingAlertShown && googleApiClient != null)
        {
            checkLocationSettings();
        }
        // Only entries registered through the three-argument requestSingleLocationUpdate carry a
        // source listener, and they receive this provider as a LocationSource.
        for (Listener location : locationListeners)
        {
            if (location.locationSourceListener != null)
            {
                location.locationSourceListener.onLocationSourceFound(LocationProviderImpl.this);
            }
        }

    }

    /**
     * Built from the shared locationRequest, so the settings check reflects the request stored by
     * requestUpdates.
     */
    protected void buildLocationSettingsRequest()
    {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // setAlwaysShow makes the resolution dialog appear even when the user has previously
        // declined a location change.
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        mLocationSettingsRequest = builder.build();
    }

    protected void checkLocationSettings()
    {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient,
                        mLocationSettingsRequest);
        // The result arrives asynchronously in onResult on this instance.
        result.setResultCallback(this);
    }

    public void onContextResumed(@Observes OnResumeEvent resumeEvent)
    {
        Log.i(TAG, "onResumeEvent");
        permissionAlertShown = false;
        gpsSettingAlertShown = false;
        // Pause only unsubscribes and keeps entries, so resume re-subscribes with the stored
        // request.
        if (isListenersAdded())
        {
            requestUpdates(locationRequest);
        }
    }

    public void onContextPause(@Observes OnPauseEvent pauseEvent)
    {
        Log.i(TAG, "onPauseEvent");
        stopUpdates();
    }

    public void onContextDestroyed(@Observes OnDestroyEvent destroyEvent)
    {

        Log.i(TAG, "onDestroyEvent");
        stopLocationUpdates();
    }

    /**
     * Clears listeners, disconnects, unregisters callbacks and drops the client. Call it last,
     * after stopUpdates, which needs a connected client.
     */
    private void disconnectClient()
    {
        locationListeners.clear();

        if (googleApiClient != null)
        {
            // Guarded so disconnect is only called on a client that is connected or mid-connect.
            if (googleApiClient.isConnected() || googleApiClient.isConnecting())
            {
                googleApiClient.disconnect();
            }

            // Removing the callbacks stops this instance from receiving further connection events
            // from the discarded client.
            googleApiClient.unregisterConnectionCallbacks(this);
            googleApiClient.unregisterConnectionFailedListener(this);
            googleApiClient = null;
        }
    }

    @Override
    public void onConnected(Bundle bundle)
    {

        Log.i(TAG, "Connected to location service");
        // After an asynchronous connect, this is where the stored request is finally subscribed,
        // unless every entry was removed while connecting.
        if (isListenersAdded())
        {
            requestUpdates(locationRequest);
        }
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        if (googleApiClient != null)
        {
            // Reconnects straight away; a successful reconnect runs onConnected again and
            // re-subscribes.
            googleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        Log.e(TAG, "Connection failed due to " + connectionResult.getErrorCode());
        // The error dialog is shown only for resolvable codes and only when the injected context
        // is an Activity; otherwise the failure is only logged.
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionResult.getErrorCode()) && activityContext instanceof Activity)
        {
            GooglePlayServicesUtil.showErrorDialogFragment(connectionResult.getErrorCode(), (Activity) activityContext, 0);
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        Log.i(TAG, "Receive location: " + location);
        // A fix arriving with no entries left unsubscribes the client, which ends updates after
        // the last single-update entry is served.
        if (isListenersAdded())
        {
            notifyListener(location);
        } else
        {
            stopUpdates();
        }
    }

    @Override
    public void requestSingleLocationUpdate(CurrentLocationListener locationListener)
    {
        requestSingleLocationUpdate(locationListener, Accuracy.HIGH_ACCURACY);
    }

    @Override
    public void requestSingleLocationUpdate(CurrentLocationListener locationListener, Accuracy accuracy)
    {
        // A single-update entry is removed from the set by notifyListener after its first
        // delivery.
        locationListeners.add(new Listener(locationListener, true));
        // Example: this yields interval 5000 ms, fastest interval 5000 ms and one update. If a
        // continuous request is already stored, requestUpdates keeps that request instead.
        LocationRequest request = getLocationRequest(FASTEST_UPDATE_INTERVAL, accuracy).setNumUpdates(1);
        setAccuracy(accuracy, request);
        requestUpdates(request);
    }

    @Override
    public void requestSingleLocationUpdate(CurrentLocationListener locationListener,
                                            Accuracy accuracy, LocationSourceListener locationSourceListener)
    {
        locationListeners.add(new Listener(locationListener, true, locationSourceListener));
        LocationRequest request = getLocationRequest(FASTEST_UPDATE_INTERVAL, accuracy).setNumUpdates(1);
        setAccuracy(accuracy, request);
        requestUpdates(request);
    }

    @Override
    public void requestSingleLocationUpdate(PendingIntent pendingIntent)
    {
        requestSingleLocationUpdate(pendingIntent, Accuracy.HIGH_ACCURACY);
    }

    @Override
    public void requestSingleLocationUpdate(PendingIntent pendingIntent, Accuracy accuracy)
    {
        locationListeners.add(new Listener(pendingIntent, true));
        LocationRequest request = getLocationRequest(FASTEST_UPDATE_INTERVAL, accuracy).setNumUpdates(1);
        setAccuracy(accuracy, request);
        requestUpdates(request);
    }

    @Override
    public void requestLocationUpdates(CurrentLocationListener locationListener)
    {
        requestLocationUpdates(locationListener, Accuracy.HIGH_ACCURACY);
    }

    @Override
    public void requestLocationUpdates(CurrentLocationListener locationListener, Accuracy accuracy)
    {
        // Continuous entry; it stays in the set until stopLocationUpdates removes it or the set is
        // cleared.
        locationListeners.add(new Listener(locationListener));
        LocationRequest request = getLocationRequest(FASTEST_UPDATE_INTERVAL, accuracy);
        setAccuracy(accuracy, request);
        requestUpdates(request);
    }

    @Override
    public void requestLocationUpdates(PendingIntent pendingIntent)
    {
        requestLocationUpdates(pendingIntent, Accuracy.HIGH_ACCURACY);
    }

    @Override
    public void requestLocationUpdates(PendingIntent pendingIntent, Accuracy accuracy)
    {
        locationListeners.add(new Listener(pendingIntent));
        LocationRequest request = getLocationRequest(FASTEST_UPDATE_INTERVAL, accuracy);
        setAccuracy(accuracy, request);
        requestUpdates(request);
    }

    private void setAccuracy(Accuracy accuracy, LocationRequest request)
    {
        // A value outside these four cases leaves the priority as it was.
        switch (accuracy)
        {
            case HIGH_ACCURACY:
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                break;
            case BALANCED_POWER_ACCURACY:
                request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                break;
            case LOW_POWER:
                request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                break;
            case NO_POWER:
                request.setPriority(LocationRequest.PRIORITY_NO_POWER);
                break;
        }
    }

    @Override
    public void stopLocationUpdates(CurrentLocationListener locationListener)
    {
        // The probe has isSingleUpdate false and no source listener, so it matches only a
        // continuous entry for this callback; single-update entries for the same callback stay in
        // the set.
        locationListeners.remove(new Listener(locationListener));
        if (!isListenersAdded())
        {
            stopUpdates();
        }
    }

    @Override
    public void stopLocationUpdates(PendingIntent pendingIntent)
    {
        // Updates stop only when this call actually removed an entry and none remain.
        if (locationListeners.remove(new Listener(pendingIntent)))
        {
            if (!isListenersAdded())
            {
                stopUpdates();
            }
        }
    }

    @Override
    public void stopLocationUpdates()
    {
        // Clearing the set means stopUpdates and disconnectClient leave no entry behind for a
        // later fix to reach.
        locationListeners.clear();
        stopUpdates();
        disconnectClient();
    }

    @Override
    public LatLng getLastLocation()
    {
        // Returns null instead of querying a client that is absent or not fully connected.
        if (googleApiClient == null || !googleApiClient.isConnected() || googleApiClient.isConnecting())
        {
            return null;
        }
        Location lastLocation = null;
        try
        {
            // Any exception from this call leaves lastLocation null, so the method returns null
            // instead of throwing.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        } catch (Exception e)
        {
        }
        if (lastLocation == null)
        {
            return null;
        } else
        {
            return new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
    }

    private boolean isListenersAdded()
    {
        return locationListeners.size() > 0;
    }

    private void notifyListener(Location location)
    {

        // Each entry is served either by its callback or by its pending intent; the callback is
        // checked first.
        for (Listener listener : locationListeners)
        {
            if (listener.locationListener != null)
            {
                // The callback receives the fix twice: first reduced to a LatLng, then as the full
                // Location.
                listener.locationListener.onNewCurrentLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
                listener.locationListener.onNewCurrentLocation(location);
            } else if (listener.pendingIntent != null)
            {
                Intent intent = new Intent();
                // Pending-intent receivers get only latitude and longitude, under the extra key
                // "location", as a Parcelable LatLng.
                intent.putExtra("location", new LatLng(location.getLatitude(), location.getLongitude()));
                try
                {
                    // A cancelled intent is logged, and its entry stays in the set unless it is a
                    // single-update entry.
                    listener.pendingIntent.send(context, 0, intent);
                } catch (PendingIntent.CanceledException e)
                {
                    Log.e(TAG, "Can't send location to " + listener.pendingIntent + " due to " + e.getMessage());
                }
            }
            if (listener.isSingleUpdate)
            {
                // The entry is removed after delivery, whether the delivery succeeded or not.
                locationListeners.remove(listener);
            }
        }
    }

    private void buildGoogleApiClient()
    {
        // Registers this instance for connection callbacks and failures; onConnected and
        // onConnectionFailed are driven from here.
        googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    private boolean isPlayServicesEnabled()
    {
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (errorCode != ConnectionResult.SUCCESS)
        {
            // A system notification is used instead of a dialog, because only the application
            // context is available here.
            GooglePlayServicesUtil.showErrorNotification(errorCode, context);
            return false;
        }
        return true;
    }

    private void showPermissionAlert()
    {
        if (activityContext instanceof Activity)
        {
            // The permission request is skipped when the injected context is not an Activity.
            ActivityCompat.requestPermissions((Activity) activityContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1234);
        }
    }

    private void requestUpdates(LocationRequest locationRequest)
    {
        // The first request is stored and kept, so every listener shares its interval and
        // priority. A stored one-fix request gives way to the next request, so a continuous
        // listener added after a single update still gets every fix.
        if (this.locationRequest == null || this.locationRequest.getNumUpdates() == 1)
        {
            this.locationRequest = locationRequest == null ? getLocationRequest(-1, Accuracy.BALANCED_POWER_ACCURACY) : locationRequest;
        }
        // The client may be null here after disconnectClient or an unavailable-services start, so
        // a new one is built on demand.
        if (googleApiClient == null)
        {
            buildGoogleApiClient();
        }
        if (!googleApiClient.isConnected())
        {
            googleApiClient.connect();
        } else
        {
            try
            {

                // The cached fix is delivered at once, so a single-update entry may be satisfied
                // and removed before any fresh fix arrives; the next fresh fix then finds no
                // entries and unsubscribes.
                Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (location != null)
                {
                    onLocationChanged(location);
                }
                // Always subscribes with the stored request, which can differ from the argument
                // when a continuous request was already stored.
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, this.locationRequest, this);
            } catch (java.lang.SecurityException e)
            {
                if (!permissionAlertShown)
                {
                    permissionAlertShown = true;
                    showPermissionAlert();
                }
            }

        }
    }

    @NonNull
    private LocationRequest getLocationRequest(long fastestInterval, @NonNull Accuracy accuracy)
    {
        LocationRequest locationRequest = LocationRequest.create()
                .setInterval(fastestInterval == -1 ? UPDATE_INTERVAL : fastestInterval)
                .setFastestInterval(fastestInterval == -1 ? FASTEST_UPDATE_INTERVAL : fastestInterval);
        setAccuracy(accuracy, locationRequest);
        return locationRequest;
    }

    private void stopUpdates()
    {
        // Removal needs a connected client; otherwise nothing is subscribed through this
        // instance's callback, so the call is skipped.
        if (googleApiClient != null && googleApiClient.isConnected())
        {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult)
    {
        final Status status = locationSettingsResult.getStatus();
        // Status codes other than these three are ignored.
        switch (status.getStatusCode())
        {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i(TAG, "All location settings are satisfied.");
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to" +
                        "upgrade location settings ");

                try
                {
                    // Show the dialog by calling startResolutionForResult().
                    gpsSettingAlertShown = true;
                    // The dialog's outcome is delivered to the activity under
                    // REQUEST_CHECK_SETTINGS, not to this class.
                    status.startResolutionForResult((Activity) activityContext, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e)
                {
                    Log.i(TAG, "PendingIntent unable to execute request.");
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog " +
                        "not created.");
                break;
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener)
    {
        // Do nothing
    }

    @Override
    public void deactivate()
    {
        // Do nothing
    }

    /**
     * Registration entry holding either a callback or a pending intent, plus a single-update flag
     * and an optional source listener.
     */
    private static class Listener
    {
        private final CurrentLocationListener locationListener;
        private final LocationSourceListener locationSourceListener;
        private final PendingIntent pendingIntent;
        private final boolean isSingleUpdate;

        public Listener(CurrentLocationListener locationListener)
        {
            this(locationListener, null, false);
        }

        public Listener(CurrentLocationListener locationListener, boolean isSingleUpdate)
        {
            this(locationListener, null, isSingleUpdate);
        }

        public Listener(CurrentLocationListener locationListener, boolean isSingleUpdate, LocationSourceListener locationSourceListener)
        {
            this(locationListener, null, isSingleUpdate, locationSourceListener);
        }

        public Listener(PendingIntent pendingIntent)
        {
            this(null, pendingIntent, false);
        }

        public Listener(PendingIntent pendingIntent, boolean isSingleUpdate)
        {
            this(null, pendingIntent, isSingleUpdate);
        }

        public Listener(CurrentLocationListener locationListener, PendingIntent pendingIntent, boolean isSingleUpdate)
        {
            this(locationListener, pendingIntent, isSingleUpdate, null);
        }

        public Listener(CurrentLocationListener locationListener, PendingIntent pendingIntent, boolean isSingleUpdate, LocationSourceListener locationSourceListener)
        {
            this.locationListener = locationListener;
            this.pendingIntent = pendingIntent;
            this.isSingleUpdate = isSingleUpdate;
            this.locationSourceListener = locationSourceListener;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            Listener listener = (Listener) o;

            // All four fields take part, so the same callback registered once as single-update and
            // once as continuous gives two separate entries.
            if (isSingleUpdate != listener.isSingleUpdate)
                return false;
            if (locationListener != null ? !locationListener.equals(listener.locationListener) : listener.locationListener != null)
                return false;
            if (locationSourceListener != null ? !locationSourceListener.equals(listener.locationSourceListener) : listener.locationSourceListener != null)
                return false;
            return !(pendingIntent != null ? !pendingIntent.equals(listener.pendingIntent) : listener.pendingIntent != null);

        }

        @Override
        public int hashCode()
        {
            // Combines the same four fields as equals with the usual multiplier of 31, keeping set
            // lookups consistent with equality.
            int result = locationListener != null ? locationListener.hashCode() : 0;
            result = 31 * result + (locationSourceListener != null ? locationSourceListener.hashCode() : 0);
            result = 31 * result + (pendingIntent != null ? pendingIntent.hashCode() : 0);
            result = 31 * result + (isSingleUpdate ? 1 : 0);
            return result;
        }
    }
}
