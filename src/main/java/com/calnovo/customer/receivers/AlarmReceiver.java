package com.calnovo.customer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.calnovo.customer.services.AlarmService;
import com.calnovo.entity.Order;

/**
 * Fires at the pickup reminder time set from the tracking screen and hands the order to
 * AlarmService, which speaks the reminder and shows its notification. AlarmService goes to the
 * foreground at once, so from Android O it is started as a foreground service.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Order order = intent.getParcelableExtra(AlarmService.ORDER);
        Intent alarmIntent = new Intent(context, AlarmService.class);
        alarmIntent.putExtra(AlarmService.ORDER, order);
        ContextCompat.startForegroundService(context, alarmIntent);
    }
}
