package com.calnovo.navigation;

import android.animation.ValueAnimator;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves map markers smoothly instead of jumping them to a new position.
 */
public final class MarkerAnimation {

    private static final long DURATION = 3000;

    private MarkerAnimation() {
    }

    /**
     * Animates the marker from where it is now to finalPosition over 3 s with a property animator.
     * Must be called on the main thread, which also runs every update.
     */
    public static void animateMarkerToICS(@NonNull final Marker marker, @NonNull final LatLng finalPosition,
                                          @NonNull final LatLngInterpolator latLngInterpolator) {
        final LatLng startPosition = marker.getPosition();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(animation ->
                marker.setPosition(latLngInterpolator.interpolate(animation.getAnimatedFraction(), startPosition, finalPosition)));
        animator.start();
    }
}
