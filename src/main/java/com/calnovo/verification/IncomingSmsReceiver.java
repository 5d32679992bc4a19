package com.calnovo.verification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Registered by SmsProcessor for SMS_RECEIVED while a verification is pending. Hands the received
 * PDUs back to SmsProcessor, which checks them for the code.
 */
public class IncomingSmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("SMS Verification", "IncomingSmsReceiver onReceive");
        if (intent.getExtras() == null) {
            return;
        }
        Intent verify = new Intent(context, SmsProcessor.class);
        verify.putExtras(intent.getExtras());
        verify.putExtra(SmsProcessor.EXTRA_REQUEST_CODE, SmsProcessor.REQUEST_CODE_VERIFY);
        context.startService(verify);
    }
}
