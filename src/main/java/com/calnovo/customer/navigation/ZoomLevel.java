package com.calnovo.customer.navigation;

import android.support.annotation.Nullable;

/**
 * Map zoom levels by the distance, in metres, they must keep in view around the centre. At zoom
 * z one dp covers about 156543 / 2^z metres, so 180 dp (half a phone screen) holds 215 m at 17
 * and twice as much at each level below.
 */
public enum ZoomLevel {
    STREET(200, 17f),
    BLOCK(400, 16f),
    NEIGHBOURHOOD(800, 15f),
    DISTRICT(1600, 14f),
    AREA(3200, 13f),
    TOWN(6400, 12f),
    CITY(12800, 11f);

    private final long maxDistance;
    private final float zoomLevel;

    ZoomLevel(long maxDistance, float zoomLevel) {
        this.maxDistance = maxDistance;
        this.zoomLevel = zoomLevel;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    /**
     * The closest zoom that still shows the distance, or null when it is farther than the widest
     * level covers.
     */
    @Nullable
    public static ZoomLevel findZoomLevel(long distanceInMeters) {
        for (ZoomLevel level : values()) {
            if (distanceInMeters <= level.maxDistance) {
                return level;
            }
        }
        return null;
    }
}
