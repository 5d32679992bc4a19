package com.calnovo.customer.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;

/**
 * Keeps the bitmaps a screen generates (map marker icons) under a key, within an eighth of the
 * app's memory class; the least recently used go first when that is full. Bitmaps are not
 * recycled when they leave, because a marker may still draw them.
 */
public class BitmapCache {

    private final LruCache<String, Bitmap> cache;

    public BitmapCache(@NonNull Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int maxBytes = activityManager.getMemoryClass() * 1024 * 1024 / 8;
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    public void put(@NonNull String key, @NonNull Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    public void remove(@NonNull String key) {
        cache.remove(key);
    }

    public void clear() {
        cache.evictAll();
    }
}
