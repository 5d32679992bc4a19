/*
 * Handles the result of the activity's OTP verification by changing OtpFragment's views and fields
 * directly. On a network error or a rejected code, it puts back the fragment's SMS listener and
 * unlocks next and back. On an accepted code, it marks the fragment verified, stops the resend
 * timer and stores the token on the shared NewPerson. One second later it either signs in an
 * existing user or moves to the next step.
 */
package com.calnovo.customer.fragments.signuprevampfragments;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.models.OtpAcknowledgement;
import com.calnovo.customer.receivers.OTPListener;

class VerifyOtpSubscriber extends NetworkSubscriber<OtpAcknowledgement.Response> {
    final OtpFragment fragment;

    VerifyOtpSubscriber(OtpFragment otpFragment, Context context, boolean showProgress) {
        super(context, showProgress);
        fragment = otpFragment;
    }


    @Override
    public void onError(Throwable e) {
        super.onError(e);
        fragment.hideVerifyingOtp();
        // Re-registers auto-fill, which verifyOTP detached before sending the request.
        if (null != fragment.smsListener)
            OTPListener.getInstance().setSmsListener(fragment.smsListener);
        Log.d(OtpFragment.TAG, "onError: ");
        fragment.next.setEnabled(true);
        fragment.mActivity.setBackPressed(true);
    }

    @Override
    public void onNext(final OtpAcknowledgement.Response genericResponse) {
        super.onNext(genericResponse);
        // A false status means the server rejected the code, which is handled the same way as an
        // error but with the error message shown.
        if (genericResponse.getStatus()) {
            fragment.showSuccess();
            fragment.isOtpVerified = true;
            if (null != fragment.countDownTimer) fragment.countDownTimer.cancel();
            // The token is stored on the shared NewPerson before navigating, so the later steps
            // can read it.
            fragment.mNewPerson.customer.setOtpToken(genericResponse.getOtpToken());
            // new Handler() binds to the calling thread's looper. The one-second delay keeps the
            // success message on screen, and the null check skips navigation if the fragment has
            // detached.
            new Handler().postDelayed(() -> {
                if (null != fragment.mActivity) {
                    if (genericResponse.getExistingUser()) {
                        fragment.mActivity.customerSignIn();
                    } else {
                        fragment.mActivity.moveToNextFragment();
                        fragment.mActivity.logOTPVerifiedWebEngageEvent(null);
                    }
                }
            }, 1000);
        } else {
            fragment.showError();
            if (null != fragment.smsListener)
                OTPListener.getInstance().setSmsListener(fragment.smsListener);
            fragment.next.setEnabled(true);
            fragment.mActivity.setBackPressed(true);

        }
    }
}
