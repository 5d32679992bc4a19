// Stand-in for the session recorder com.uxcam.UXCam (not served by any registry here): keeps whether
// a recording runs, and logs.
package com.uxcam;

import android.util.Log;

public class UXCam {

    private static final String TAG = "UXCam";

    private static boolean recording;

    public static void startWithKey(String appKey, String userIdentity) {
        recording = true;
        Log.i(TAG, "recording started for " + userIdentity);
    }

    public static boolean isRecording() {
        return recording;
    }

    public static void stopApplicationAndUploadData() {
        recording = false;
        Log.i(TAG, "recording stopped; nothing is uploaded");
    }
}
