// Stand-in for Fabric's logger io.fabric.sdk.android.Logger (not served here): writes to the log.
package io.fabric.sdk.android;

import android.util.Log;

public class Logger {

    Logger() {
    }

    public void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
