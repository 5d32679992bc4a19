/*
 * Runs the phone OTP step of signup: it shows the number being verified, collects a code in the
 * OTP view, hands it to the host activity's verifyOTP observable and switches the status row
 * between verifying, success and error. The host CustomerVerificationActivity must be attached
 * first, because it supplies the shared next button and tracks network subscriptions by key, and
 * those keys are released in onDetach. Auto-fill uses the SMS Retriever: one SmsListener,
 * registered on the OTPListener singleton, writes incoming codes into the OTP view. A 30-second
 * countdown gates the resend link. VerifyOtpSubscriber reports the verification outcome by reading
 * and writing this fragment's package-private fields.
 */
package com.calnovo.customer.fragments.signuprevampfragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.signuprevamp.CustomerVerificationActivity;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.customviews.GifImageViewSquare;
import com.calnovo.customer.interfaces.SmsListener;
import com.calnovo.customer.models.GenericResponse;
import com.calnovo.entity.NewPerson;

import es.dmoral.toasty.Toasty;

import in.aabhasjindal.otptextview.OTPListener;
import in.aabhasjindal.otptextview.OtpTextView;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

import roboguice.fragment.RoboFragment;

import rx.Subscription;

public class OtpFragment extends RoboFragment {

    public static final String VERIFY_OTP_SUBSCRIPTION = "verify_otp_subscription";
    static final String TAG = "OtpFragment";
    /**
     * Created on first use in showResendTimer and reused after that; it is cancelled when the code
     * is verified and on detach.
     */
    CountDownTimer countDownTimer;
    /**
     * Non-null once autoVerifyOTP has registered it. It is detached from the singleton while a
     * code is being verified and re-registered if verification fails.
     */
    SmsListener smsListener;
    CustomerVerificationActivity mActivity;
    FloatingActionButton next;
    /**
     * Set only by VerifyOtpSubscriber after the server accepts the code. After that, next just
     * advances.
     */
    boolean isOtpVerified;
    private boolean isNextEnabled;
    private boolean isBackEnabled;
    NewPerson mNewPerson = NewPerson.getInstance();
    private TextView otpPhoneNo;
    private OtpTextView otpTextView;
    private TextView otpResend;
    private TextView otpMessage;
    private TextView otpTimer;
    private LinearLayout otpLinearLayout;
    private GifImageViewSquare progressBar;
    private ImageView otpSuccess;
    private ImageView otpEditPhoneNo;
    private ProgressBar progressBar2;
    /**
     * Holds the one loading indicator chosen in setViews, so the state methods can read index 0
     * without checking the SDK version.
     */
    private List<Object> pbList;
    private Subscription verifyOTPSubscription;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        // initializeVariables must run before setViews, because it creates pbList and fetches the
        // activity's next button, and setViews uses both.
        View inflate = inflater.inflate(R.layout.fragment_phone_otp, container, false);
        initializeVariables(inflate);
        setViews();
        attachListeners();
        return inflate;
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if (args != null) {
            // These flags are read in setViews, so arguments must be set before the view is
            // created.
            isBackEnabled = args.getBoolean("previous_enabled", false);
            isNextEnabled = args.getBoolean("next_enabled", false);
        }
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach: ");
        super.onAttach(context);
        // onCreateView depends on this cast, since initializeVariables and setViews both call into
        // mActivity.
        mActivity = (CustomerVerificationActivity) getActivity();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach: ");
        super.onDetach();
        // Releases any pending send or verify request held by the activity under these keys, so no
        // callback reaches this fragment after detach.
        mActivity.unsubscribe("send_otp");
        mActivity.unsubscribe(VERIFY_OTP_SUBSCRIPTION);
        otpTextView.setOtpListener(null);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (smsListener != null) {
            com.calnovo.customer.receivers.OTPListener.getInstance().clearSmsListener();
            smsListener = null;
        }
        // Cleared last; the delayed navigation in VerifyOtpSubscriber checks for null so it does
        // nothing once the fragment is detached.
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        MyWebengage.logEvent("Sign Up: OTP Screen Open");
    }

    View.OnClickListener onNextClickListener = view -> {
        Log.d(TAG, "onNextClickListener: ");
        if (isOtpVerified) {
            mActivity.moveToNextFragment();
        } else {
            // Needs at least four characters: "123" shows the error, while "1234" is sent for
            // verification.
            if (otpTextView.getOTP().length() > 3) {
                verifyOTP(otpTextView.getOTP());
            } else {
                showError();
            }
        }
    };

    View.OnClickListener onPreviousClickListener = view -> {
        // Guarded because a click can arrive after onDetach has cleared mActivity.
        if (mActivity != null) {
            mActivity.onBackPressed();
        }
    };

    private void attachListeners() {
        next.setOnClickListener(onNextClickListener);
        otpEditPhoneNo.setOnClickListener(onPreviousClickListener);
        otpResend.setOnClickListener(view -> {
            // Disabled at once so repeated taps cannot send several requests; the countdown's
            // onFinish enables it again.
            otpResend.setEnabled(false);
            sendOtpRequest();
        });
        otpTextView.setOtpListener(new OTPListener() {
            @Override
            public void onInteractionListener() {
                // Any edit to the boxes clears the error state left by a rejected code.
                resetError();
            }

            @Override
            public void onOTPComplete(String otp) {
                verifyOTP(otp);
            }
        });
    }

    private void setViews() {
        // Animated GIF loader on newer devices, plain ProgressBar otherwise
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The GIF is set as the background of the square view.
            GifDrawable gifFromResource = GifDrawable.createFromResource(mActivity.getResources(), R.raw.loader_spinner);
            progressBar.setBackground(gifFromResource);
            pbList.add(progressBar);
        } else {
            pbList.add(progressBar2);
        }
        if (isNextEnabled) {
            next.setVisibility(View.VISIBLE);
            // Shown at once but only clickable after 500 ms.
            next.postDelayed(() -> next.setEnabled(true), 500);
        } else {
            next.setVisibility(View.GONE);
            next.setEnabled(false);
        }
        if (isBackEnabled) {
            mActivity.showPrevious();
            otpEditPhoneNo.setVisibility(View.VISIBLE);
        } else {
            mActivity.hidePrevious();
            otpEditPhoneNo.setVisibility(View.GONE);

        }
        // For example, country code 91 and number 9876543210 display as "+91 9876543210".
        otpPhoneNo.setText(String.format("+%s %s", mNewPerson.customer.getCountryCode(), mNewPerson.customer.getPhoneWithoutCode()));
    }

    private void initializeVariables(View inflate) {
        otpPhoneNo = inflate.findViewById(R.id.otp_phone_no);
        otpTextView = inflate.findViewById(R.id.otp_text_view);
        otpLinearLayout = inflate.findViewById(R.id.progress_bar_linear_layout);
        otpResend = inflate.findViewById(R.id.otp_resend);
        progressBar = inflate.findViewById(R.id.otp_pb);
        progressBar2 = inflate.findViewById(R.id.otp_pb2);
        pbList = new ArrayList<>();
        otpSuccess = inflate.findViewById(R.id.otp_success);
        otpEditPhoneNo = inflate.findViewById(R.id.otp_edit_no);
        otpMessage = inflate.findViewById(R.id.otp_progress_message);
        otpTimer = inflate.findViewById(R.id.otp_timer);
        next = mActivity.getNextButton();
    }

    /**
     * Each state method calls pbList.get(0), so setViews must have filled pbList before any of
     * them runs.
     */
    void showVerifyingOtp() {
        ((View) pbList.get(0)).setVisibility(View.VISIBLE);
        otpSuccess.setVisibility(View.GONE);
        otpMessage.setVisibility(View.VISIBLE);
        otpMessage.setEnabled(true);
        otpMessage.setText("Verifying OTP");
        otpLinearLayout.setVisibility(View.VISIBLE);
    }

    void hideVerifyingOtp() {
        ((View) pbList.get(0)).setVisibility(View.GONE);
        otpSuccess.setVisibility(View.VISIBLE);
        otpMessage.setVisibility(View.GONE);
        otpLinearLayout.setVisibility(View.GONE);
    }

    void showSuccess() {
        ((View) pbList.get(0)).setVisibility(View.GONE);
        otpSuccess.setVisibility(View.VISIBLE);
        otpMessage.setVisibility(View.VISIBLE);
        otpMessage.setEnabled(true);
        otpMessage.setText("Phone number verified successfully");
        otpLinearLayout.setVisibility(View.VISIBLE);
        otpResend.setVisibility(View.GONE);
        otpTimer.setVisibility(View.GONE);
    }

    void showError() {
        otpTextView.showError();
        ((View) pbList.get(0)).setVisibility(View.GONE);
        otpSuccess.setVisibility(View.GONE);
        otpMessage.setVisibility(View.VISIBLE);
        otpMessage.setText("Please enter the correct OTP");
        otpLinearLayout.setVisibility(View.VISIBLE);
        // The message is disabled for the error state, while the verifying, success and reset
        // states enable it.
        otpMessage.setEnabled(false);
    }

    void resetError() {
        otpTextView.resetError();
        otpLinearLayout.setVisibility(View.GONE);
        otpMessage.setVisibility(View.VISIBLE);
        otpMessage.setEnabled(true);
    }


    private void verifyOTP(String otp) {
        // The SMS listener is dropped during verification so an arriving SMS cannot overwrite the
        // code being checked. It is put back on an error, a rejected code or one that is too short.
        com.calnovo.customer.receivers.OTPListener.getInstance().clearSmsListener();
        if (validateOTP(otp)) {
            showVerifyingOtp();
            // Next and back stay locked while the request is in flight. VerifyOtpSubscriber
            // unlocks them on an error or a rejected code, but not on success.
            next.setEnabled(false);
            mActivity.setBackPressed(false);
            // Drops any earlier verification first, so only one request is tracked under this key.
            mActivity.unsubscribe(VERIFY_OTP_SUBSCRIPTION);
            // Passes false for the subscriber's showProgress, while showVerifyingOtp shows the
            // fragment's own indicator.
            verifyOTPSubscription = mActivity.verifyOTP(otp).subscribe(new VerifyOtpSubscriber(this, mActivity, false));
            mActivity.subscribe(VERIFY_OTP_SUBSCRIPTION, verifyOTPSubscription);
        } else {
            showError();
            if (null != smsListener)
                com.calnovo.customer.receivers.OTPListener.getInstance().setSmsListener(smsListener);
        }
    }

    private boolean validateOTP(String otpEntered) {
        // Length is counted after trimming: " 123 " fails, "12345" passes.
        return otpEntered.trim().length() >= 4;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        otpTextView.requestFocusOTP();
        // Starts SMS retrieval and the resend countdown as soon as the view is ready.
        checkAutoVerifyOtp();
        resetError();
    }

    void sendOtpRequest() {
        // Only the success toast is handled here; the request itself goes through the activity.
        mActivity.sendPhoneNo(new NetworkSubscriber<GenericResponse>(mActivity) {
            @Override
            public void onNext(GenericResponse genericResponse) {
                super.onNext(genericResponse);
                Toasty.success(mActivity, "OTP Sent Successfully", Toast.LENGTH_SHORT).show();
            }
        });
        // The retriever check and timer restart without waiting for the response. The SMS listener
        // is registered only once per attach, so on a resend this call just resets the error and
        // restarts the countdown.
        checkAutoVerifyOtp();
    }

    private void checkAutoVerifyOtp() {
        autoVerifyOTP();
        showResendTimer();
    }

    private void showResendTimer() {
        // A running countdown is cancelled and started again from 30 seconds, so each resend gets
        // a full wait.
        if (countDownTimer == null)
            countDownTimer = new CountDownTimer(30000, 1000) {

                public void onTick(long millisUntilFinished) {
                    // Whole seconds rounded down: 29500 ms gives 29 and shows "in 00:29"; 5 shows
                    // as "in 00:05".
                    long seconds = millisUntilFinished / 1000;
                    otpTimer.setText(String.format("in 00:%02d", seconds));
                }

                public void onFinish() {
                    otpTimer.setVisibility(View.GONE);
                    // When the countdown ends, the timer label is hidden and resend becomes
                    // available.
                    otpResend.setEnabled(true);
                }
            };
        else countDownTimer.cancel();
        otpTimer.setVisibility(View.VISIBLE);
        countDownTimer.start();
    }

    private void autoVerifyOTP() {
        resetError();
        if (null == smsListener) {
            smsListener = otp -> {
                // Writes the retrieved code into the boxes, where the user can see it.
                otpTextView.setOTP(otp);
            };
            SmsRetrieverClient client = SmsRetriever.getClient(mActivity);
            // The listener goes on the singleton before the retriever starts, so a matching SMS
            // has somewhere to go.
            com.calnovo.customer.receivers.OTPListener.getInstance().setSmsListener(smsListener);
            Task<Void> task = client.startSmsRetriever();
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // API successfully started
                    if (null != aVoid) {
                        Log.d(TAG, "onSuccess: " + aVoid.toString());
                    }
                }
            });

            // A failure here is only printed; the user can still type the code.
            task.addOnFailureListener(e -> {
                // Fail to start API
                e.printStackTrace();
            });
        }
    }

}
