// Stand-in for the debug bridge com.facebook.stetho.Stetho (not served by any registry here): logs
// that no inspector is started.
package com.facebook.stetho;

import android.content.Context;
import android.util.Log;

public class Stetho {

    public static void initializeWithDefaults(Context context) {
        Log.i("Stetho", "debug bridge not available for " + context.getPackageName());
    }
}
