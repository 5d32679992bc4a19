/*
 * Scans incoming SMS broadcasts for a verification code and hands the first match to whatever
 * listener is registered in the OTPListener singleton. Each PDU in the "pdus" extra is decoded and
 * searched on its own, so one broadcast can deliver several codes.
 */
package com.calnovo.customer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsReceiver extends BroadcastReceiver {

  private OTPListener mListener = OTPListener.getInstance();

  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle intentExtras = intent.getExtras();
    if (intentExtras != null) {
      Object[] sms = (Object[]) intentExtras.get("pdus");
      if (sms != null) {
        for (Object aSms : sms) {
          SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) aSms);
          smsMessage.getDisplayOriginatingAddress();
          String smsMessageStr = smsMessage.getMessageBody();
          // Only message bodies mentioning "calnovo", in any letter case, are searched for a code.
          if (smsMessageStr.toLowerCase().contains("calnovo")) {
            // Take the first standalone four-digit code from the message
            Pattern p = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)");
            // Example: in "Code 12345 or 4821" the run 12345 is skipped because the lookarounds
            // forbid a neighbouring digit, and 4821 is returned.
            Matcher m = p.matcher(smsMessageStr);
            if (m.find()) {
              String otp = m.group(0);
              // If no listener is registered, the code is silently dropped, so a screen must call
              // setSmsListener before the message arrives.
              if (mListener != null) {
                if (mListener.getSmsListener() != null) {
                  mListener.getSmsListener().onMessageReceived(otp);
                }
              }
            }
          }
        }
      }
    }
  }
}
