// Stand-in for the Fabric kit loader io.fabric.sdk.android.Fabric (not served by any registry here):
// records the kits it starts and hands out a Logger that writes to the log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

public class Fabric {

    static final String TAG = "Fabric";

    private static final Logger LOGGER = new Logger();
    private static final Set<String> kits = new LinkedHashSet<>();

    public static synchronized void with(Context context, Object... kitsToStart) {
        for (Object kit : kitsToStart) {
            if (kits.add(kit.getClass().getName())) {
                Log.i(TAG, "started " + kit.getClass().getSimpleName());
            }
        }
    }

    /** True once with() has started a kit. */
    public static synchronized boolean isInitialized() {
        return !kits.isEmpty();
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
