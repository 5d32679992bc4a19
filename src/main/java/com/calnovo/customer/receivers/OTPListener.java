/*
 * Holds a single process-wide SmsListener slot that SmsReceiver reads when a code arrives; setting
 * a listener replaces any previous one, and clearing leaves the slot null.
 */
package com.calnovo.customer.receivers;

import com.calnovo.customer.interfaces.SmsListener;

public class OTPListener {

  private SmsListener smsListener;

  private OTPListener() {
  }

  public static OTPListener getInstance() {
    return OTPListenerHelper.OTP_LISTENER;
  }

  public SmsListener getSmsListener() {
    return smsListener;
  }

  public void setSmsListener(SmsListener smsListener) {
    this.smsListener = smsListener;
  }

  public void clearSmsListener() {
    this.smsListener = null;
  }

  /**
   * Holder idiom: the instance is created when getInstance first touches this nested class.
   */
  private static class OTPListenerHelper {
    private static final OTPListener OTP_LISTENER = new OTPListener();
  }
}
