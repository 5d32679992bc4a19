/*
 * Reacts to an alarm broadcast by asking TrackingFragment's static helper to broadcast a
 * start-tracking request; the incoming intent is not inspected, so the alarm carries no data this
 * receiver uses.
 */
package com.calnovo.customer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calnovo.customer.fragments.TrackingFragment;

public class DriverTrackingAlarmReceiver extends BroadcastReceiver {

  private static final String TAG = DriverTrackingAlarmReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d(TAG, "Sending tracking alarm");
    // Broadcast a request to start tracking
    TrackingFragment.sendStartTrackingBroadcast(context);
  }
}
