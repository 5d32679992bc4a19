package com.calnovo.customer.utils;

import android.util.Log;

import java.lang.reflect.Field;

public final class LeakUtils {

    private static final String TAG = LeakUtils.class.getSimpleName();

    private LeakUtils() {
    }

    /**
     * The framework's TextLine keeps its last few lines in a static cache, and with them the spans
     * of the text they laid out, which can hold on to a destroyed activity. Screens call this when
     * they are destroyed to empty that cache. Where the framework has no such field nothing
     * happens.
     */
    public static void clearTextLineCache() {
        try {
            Field cacheField = Class.forName("android.text.TextLine").getDeclaredField("sCached");
            cacheField.setAccessible(true);
            Object[] cached = (Object[]) cacheField.get(null);
            if (cached != null) {
                synchronized (cached) {
                    for (int i = 0; i < cached.length; i++) {
                        cached[i] = null;
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "TextLine cache not cleared: " + e);
        }
    }
}
