package com.calnovo.customer.widgets;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;

/**
 * Turns finger and camera events of a map into four states: touched and released (the finger),
 * unsettled and settled (the camera). The map settles once the camera is idle and no finger is on
 * it, so a drag, its fling and a programmatic move each end in one onMapSettled. Installing it
 * replaces the layout's touch listener and the map's camera-move-started and idle listeners.
 * Nothing is reported once the activity is finishing.
 */
public abstract class MapStateListener {

    private final Activity activity;
    private boolean mapTouched;
    private boolean cameraMoving;
    private boolean mapSettled = true;

    public MapStateListener(GoogleMap map, TouchableLayout touchableLayout, Activity activity) {
        this.activity = activity;

        touchableLayout.setTouchListener(new TouchableLayout.OnTouchListener() {
            @Override
            public void onTouch() {
                mapTouched = true;
                if (!activity.isFinishing()) {
                    onMapTouched();
                }
            }

            @Override
            public void onRelease() {
                mapTouched = false;
                if (!activity.isFinishing()) {
                    onMapReleased();
                }
                settleIfIdle();
            }
        });

        map.setOnCameraMoveStartedListener(reason -> {
            cameraMoving = true;
            if (mapSettled) {
                mapSettled = false;
                if (!activity.isFinishing()) {
                    onMapUnsettled();
                }
            }
        });

        map.setOnCameraIdleListener(() -> {
            cameraMoving = false;
            settleIfIdle();
        });
    }

    private void settleIfIdle() {
        if (!mapSettled && !mapTouched && !cameraMoving) {
            mapSettled = true;
            if (!activity.isFinishing()) {
                onMapSettled();
            }
        }
    }

    public abstract void onMapTouched();

    public abstract void onMapReleased();

    public abstract void onMapUnsettled();

    public abstract void onMapSettled();
}
