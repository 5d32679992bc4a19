/*
 * Lets the customer enter an optional referral code during sign-up, check it with the server
 * through the hosting CustomerVerificationActivity, and then continue or skip. Next and skip go
 * through onNextHit, and the verify link calls verifyCode directly. An empty field stores an empty
 * code and moves on after 300 ms, while a non-empty code is verified first and moves on one second
 * after the server accepts it. A check in flight is held as an rx Subscription registered with the
 * activity under one key, which a new check, a text edit or onDetach releases. The isVerified flag
 * is cleared by every edit and lets next move on at once after a successful check.
 */
package com.calnovo.customer.fragments.signuprevampfragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.signuprevamp.CustomerVerificationActivity;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.customviews.GifImageViewSquare;
import com.calnovo.customer.models.GenericResponse;
import com.calnovo.entity.NewPerson;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

import roboguice.fragment.RoboFragment;

import rx.Subscription;

public class ReferralFragment extends RoboFragment {
    /**
     * Key under which the verification subscription is registered with, and released through, the
     * activity.
     */
    private static final String VERIFY_REFERRAL_SUBSCRIPTION = "verify_referral_subscription";
    /**
     * Receives the accepted referral code, or an empty one when the field is cleared or skipped.
     */
    NewPerson mNewPerson = NewPerson.getInstance();
    private EditText referralEditText;
    private TextView skipButton, verify, progressMessage, skipMessage;
    private View referralBar;
    private ImageView clear, success;
    private GifImageViewSquare referralPB;
    private ProgressBar referralPB2;
    /**
     * Holds the single loading indicator chosen in setViews. Every use reads index 0, so the list
     * must be filled before verifyCode or the show methods run.
     */
    private List<Object> pbList;
    private LinearLayout referralProgressLayout;
    private Subscription verifySubscription;
    /**
     * Runs the delayed moves to the next screen; onDetach clears it so a pending move cannot call
     * gotoNextScreen after mActivity is set to null.
     */
    private final Handler nextHandler = new Handler();
    CustomerVerificationActivity mActivity;
    private boolean isNextEnabled;
    private boolean isBackEnabled;
    /**
     * True only after the server accepts the code, and only until the next text change or skip, so
     * next can move on without checking again.
     */
    boolean isVerified;
    private TextView previous;
    private LoginPreferences loginPreferences;
    FloatingActionButton next;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // setViews runs before attachListeners so that filling in a stored code does not fire the
        // TextWatcher, which would release the verification that setViews starts.
        View view = inflater.inflate(R.layout.fragment_referal, container, false);
        initilizeVariables(view);
        setViews();
        attachListeners();
        return view;
    }

    /**
     * Both flags are read in setViews; a null bundle or missing keys leave both false.
     */
    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if (args != null) {
            this.isBackEnabled = args.getBoolean("previous_enabled", false);
            this.isNextEnabled = args.getBoolean("next_enabled", false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (CustomerVerificationActivity) getActivity();
    }

    @Override
    public void onDetach() {
        // Releases the verification in flight and drops pending delayed moves before clearing
        // mActivity, since both of those callbacks use the activity.
        super.onDetach();
        mActivity.unsubscribe(VERIFY_REFERRAL_SUBSCRIPTION);
        nextHandler.removeCallbacksAndMessages(null);
        previous.clearAnimation();
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        MyWebengage.logEvent("Sign Up: Referral Screen Open");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void attachListeners() {
        // Skip empties the field and the error state, so onNextHit finds isVerified false and an
        // empty code, stores an empty referral code and moves on.
        skipButton.setOnClickListener(v -> {
            referralEditText.setText("");
            resetError();
            onNextHit();
        });

        referralEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                referralBar.setAlpha((float) 0.6);
            } else {
                referralBar.setAlpha((float) 1.0);
            }
        });

        referralEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    verify.setVisibility(View.VISIBLE);
                    clear.setVisibility(View.VISIBLE);
                } else {
                    clear.setVisibility(View.INVISIBLE);
                }
                // An edit made while a check is running releases that check and re-enables next,
                // which validateReferral had disabled; the pending result would describe text no
                // longer shown.
                if (verifySubscription != null && !verifySubscription.isUnsubscribed()) {
                    mActivity.unsubscribe(VERIFY_REFERRAL_SUBSCRIPTION);
                    next.setEnabled(true);
                }
                // Also clears isVerified, so an edited code must be verified again.
                resetError();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Checks the trimmed text but does not move on afterwards.
        verify.setOnClickListener(v -> verifyCode(referralEditText.getText().toString().trim(), false));

        next.setOnClickListener(onNextClickListener);

        // Also clears the stored code; the text change itself resets the error and verified state
        // through the watcher.
        clear.setOnClickListener(v -> {
            referralEditText.setText("");
            mNewPerson.customer.setReferralCode("");
        });
    }

    void resetError() {
        isVerified = false;
        referralBar.setEnabled(true);
        progressMessage.setEnabled(true);
        referralProgressLayout.setVisibility(View.GONE);
        skipMessage.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);
    }

    private void setViews() {
        // The GIF loader is used from API 17 upward, and older versions fall back to the plain
        // ProgressBar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            GifDrawable myGifDrawable = GifDrawable.createFromResource(mActivity.getResources(), R.raw.loader_spinner);
            referralPB.setBackground(myGifDrawable);
            pbList.add(referralPB);
        } else {
            pbList.add(referralPB2);
        }

        mActivity.showKeyboard();
        referralProgressLayout.setVisibility(View.GONE);
        progressMessage.setVisibility(View.VISIBLE);
        verify.setVisibility(View.GONE);
        if (isNextEnabled) {
            next.setVisibility(View.VISIBLE);
            // The button is shown at once but only becomes tappable 500 ms later.
            next.postDelayed(() -> next.setEnabled(true), 500);
        } else {
            next.setVisibility(View.GONE);
            next.setEnabled(false);
        }

        if (isBackEnabled) {
            mActivity.showPrevious();
        } else {
            mActivity.hidePrevious();
        }

        referralEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(referralEditText, InputMethodManager.SHOW_IMPLICIT);
        }
        // A code saved on an earlier visit is shown and verified again without moving on, which
        // restores the success or error message on return.
        String referralCode = mNewPerson.customer.getReferralCode();
        if (referralCode != null && !referralCode.isEmpty()) {
            referralEditText.setText(referralCode);
            verify.setVisibility(View.GONE);
            verifyCode(referralCode, false);
        }
    }

    private void initilizeVariables(View view) {
        referralEditText = (EditText) view.findViewById(R.id.rf_code);
        clear = (ImageView) view.findViewById(R.id.rf_clear);
        success = (ImageView) view.findViewById(R.id.referral_success);
        referralPB = (GifImageViewSquare) view.findViewById(R.id.referral_pb);
        referralPB2 = (ProgressBar) view.findViewById(R.id.referral_pb2);
        pbList = new ArrayList<>();
        referralBar = view.findViewById(R.id.rf_bar);
        progressMessage = (TextView) view.findViewById(R.id.referral_progress_message);
        verify = (TextView) view.findViewById(R.id.referral_verify);
        skipMessage = (TextView) view.findViewById(R.id.skip_message);
        skipButton = (TextView) view.findViewById(R.id.skip);
        referralProgressLayout = (LinearLayout) view.findViewById(R.id.progress_bar_linear_layout);
        loginPreferences = mActivity.getLoginPreferences();
        next = mActivity.getNextButton();
        previous = mActivity.getPreviousButton();
    }

    /**
     * sendNext says whether an accepted code should continue to the next screen after one second;
     * only validateReferral passes true. Any earlier check registered under the key is released
     * first.
     */
    private void verifyCode(String code, boolean sendNext) {
        verify.setVisibility(View.GONE);
        success.setVisibility(View.GONE);
        referralProgressLayout.setVisibility(View.VISIBLE);
        ((View) pbList.get(0)).setVisibility(View.VISIBLE);
        referralBar.setEnabled(true);
        progressMessage.setText(R.string.verifying_referral_code);
        progressMessage.setEnabled(true);
        mActivity.unsubscribe(VERIFY_REFERRAL_SUBSCRIPTION);
        verifySubscription = mActivity.verifyReferralCode(code)
                .subscribe(new NetworkSubscriber<GenericResponse>(mActivity, false) {
                    @Override
                    public void onError(Throwable e) {
                        // A failed request leaves isVerified false and brings back the verify link
                        // so the user can try again.
                        super.onError(e);
                        ((View) pbList.get(0)).setVisibility(View.GONE);
                        referralProgressLayout.setVisibility(View.GONE);
                        verify.setVisibility(View.VISIBLE);
                        next.setEnabled(true);
                    }

                    @Override
                    public void onNext(GenericResponse genericResponse) {
                        super.onNext(genericResponse);
                        // Only an accepted code is saved to the customer; a rejected code
                        // re-enables next and shows the error together with the skip option.
                        if (genericResponse.getStatus()) {
                            isVerified = true;
                            showSuccess(genericResponse.getMessage().trim());
                            mNewPerson.customer.setReferralCode(code);
                            CustomerVerificationActivity.hideSoftKeyboard(mActivity);
                            if (sendNext) {
                                // ReferralFragment.this is needed because inside the anonymous
                                // subscriber a plain this would refer to the subscriber.
                                nextHandler.postDelayed(ReferralFragment.this::gotoNextScreen, 1000);
                            }
                        } else {
                            next.setEnabled(true);
                            showError();
                        }
                    }
                });
        // Registered right after subscribe, so the watcher, the next verifyCode call or onDetach
        // can release it by key.
        mActivity.subscribe(VERIFY_REFERRAL_SUBSCRIPTION, verifySubscription);
    }

    final void showSuccess(String message) {
        referralBar.setEnabled(true);
        ((View) pbList.get(0)).setVisibility(View.GONE);
        success.setVisibility(View.VISIBLE);
        skipMessage.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);
        referralProgressLayout.setVisibility(View.VISIBLE);
        progressMessage.setVisibility(View.VISIBLE);
        progressMessage.setText(message);
        progressMessage.setEnabled(true);
    }

    /**
     * The disabled bar and message give the error look, and the skip message and button offer a
     * way past the rejected code.
     */
    final void showError() {
        referralBar.setEnabled(false);
        ((View) pbList.get(0)).setVisibility(View.GONE);
        skipMessage.setVisibility(View.VISIBLE);
        skipButton.setVisibility(View.VISIBLE);
        success.setVisibility(View.GONE);
        referralProgressLayout.setVisibility(View.VISIBLE);
        progressMessage.setVisibility(View.VISIBLE);
        progressMessage.setText(R.string.incorrect_invite_code);
        progressMessage.setEnabled(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    View.OnClickListener onNextClickListener = view -> {
        onNextHit();
    };

    /**
     * Next is disabled while this decides. An empty field clears the stored code and moves on 300
     * ms later; otherwise the code is verified and the move waits for acceptance. Next is
     * re-enabled only on rejection, on a request error or by an edit during the check.
     */
    private void validateReferral(String code) {
        next.setEnabled(false);
        if (TextUtils.isEmpty(referralEditText.getText().toString().trim())) {
            CustomerVerificationActivity.hideSoftKeyboard(mActivity);
            mNewPerson.customer.setReferralCode("");
            nextHandler.postDelayed(ReferralFragment.this::gotoNextScreen, 300);
        } else {
            verifyCode(code, true);
        }
    }

    final void gotoNextScreen() {
        mActivity.moveToNextFragment();
    }

    /**
     * A verified code moves on at once; otherwise validateReferral chooses between skipping and
     * verifying.
     */
    private void onNextHit() {
        String code = referralEditText.getText().toString().trim();
        if (isVerified) {
            gotoNextScreen();
        } else {
            validateReferral(code);
        }
    }
}
