/*
 * Collects the sign-up email address and checks it with the server before storing it. The field is
 * prefilled from the shared NewPerson object. Each edit clears the last check result, and after
 * 300 ms without typing a valid address is checked automatically, except the first valid value
 * seen. The shared Next button either shows a format error, advances at once if the last check
 * found the address free, or starts a check and sets isNextPressed so the response handler stores
 * the email and asks the host activity to advance. onAttach must run before onCreateView, because
 * view setup reads the activity's Next and Previous buttons.
 */
package com.calnovo.customer.fragments.signuprevampfragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.signuprevamp.CustomerVerificationActivity;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.customviews.GifImageViewSquare;
import com.calnovo.customer.models.EmailValidationResponse;
import com.calnovo.customer.rx.RxEditText;
import com.calnovo.customer.rx.RxOnTextChanged;
import com.calnovo.customer.utils.ObservableUtils;
import com.calnovo.entity.NewPerson;
import com.calnovo.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifDrawable;

import roboguice.fragment.RoboFragment;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class EmailFragment extends RoboFragment {
    private FloatingActionButton next;
    private TextView previous;
    private boolean isNextEnabled;
    private boolean isBackEnabled;
    /**
     * Shared sign-up record; the email is written into it only once the address is known to be
     * free.
     */
    private NewPerson mNewPerson = NewPerson.getInstance();
    private EditText email;
    private View emailBar;
    private TextView errorMessage;
    private ProgressBar emailPB2;
    /**
     * Holds the single spinner chosen in setViews; every message method toggles entry 0, so
     * setViews must run before any of them.
     */
    private List<Object> pblist;
    /**
     * Three states: false means the last checked email is free, true means it already exists, and
     * null means the current email is unchecked or a check is in flight.
     */
    private Boolean isEmailExisting = null;
    /**
     * Key under which the activity holds the in-flight check, so a new check or onDetach can refer
     * to it by name.
     */
    private static final String EMAIL_VERIFICATION_SUBSCRIPTION = "email_verification_subscription";
    @Inject
    private Api api;
    private Subscription verifyEmailSubscription;
    private CustomerVerificationActivity mActivity;
    private ImageView clear;
    /**
     * Set by a Next click so the check response knows to advance; cleared when advancing or when
     * the check reports an existing or failed address.
     */
    private Boolean isNextPressed = false;
    private GifImageViewSquare emailPB;
    /**
     * True until the first valid debounced value arrives; that one value is not checked
     * automatically, and later valid values are.
     */
    private Boolean isStart = true;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters: initializeVariables fetches the activity's buttons and creates pblist,
        // which setViews fills before attachListeners wires the handlers.
        View view = inflater.inflate(R.layout.fragment_email, container, false);
        initializeVariables(view);
        setViews();
        attachListeners();
        return view;
    }


    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if (args != null) {
            isBackEnabled = args.getBoolean("previous_enabled", false);
            isNextEnabled = args.getBoolean("next_enabled", false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast makes any other host activity throw ClassCastException here.
        mActivity = (CustomerVerificationActivity) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the email check registered under its key before the activity reference is
        // cleared.
        mActivity.unsubscribe(EMAIL_VERIFICATION_SUBSCRIPTION);
        mActivity = null;
        previous.clearAnimation();

    }




    @Override
    public void onResume() {
        super.onResume();
        MyWebengage.logEvent("Sign Up: Email Screen Open");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void setViews() {
        // API 17 and up uses the animated GIF spinner, older versions the plain ProgressBar; in
        // both cases exactly one view goes into pblist.
        if (Build.VERSION.SDK_INT >= 17) {
            GifDrawable gifFromResource = GifDrawable.createFromResource(mActivity.getResources(), R.raw.loader_spinner);
            emailPB.setBackground(gifFromResource);
            pblist.add(emailPB);
        } else {
                pblist.add(emailPB2);
        }
        if (isNextEnabled) {
            next.setVisibility(View.VISIBLE);
            // Next shows at once but becomes clickable only after 500 ms.
            next.postDelayed(() -> next.setEnabled(true), 500);
        } else {
            next.setVisibility(View.GONE);
            next.setEnabled(false);
        }
        if(isBackEnabled){
            mActivity.showPrevious();
        }else {
            mActivity.hidePrevious();
        }
        // Restores an email accepted earlier, e.g. when the user comes back to this step.
        if (mNewPerson.customer.getEmail() != null) {
            email.setText(mNewPerson.customer.getEmail());
        }
        email.requestFocus();
    }
    /**
     * Next is disabled first so repeated taps cannot start parallel checks; it stays disabled only
     * in the branch that waits for a server response.
     */
    View.OnClickListener onNextClickListener = view -> {
            isNextPressed = true;
            next.setEnabled(false);
            String emailId = email.getText().toString().trim();
            if (!ValidationUtils.isValidEmail(emailId)){
                next.setEnabled(true);
                showError();
            }else  if(isEmailExisting != null && !isEmailExisting){
                isNextPressed = false;
                mNewPerson.customer.setEmail(emailId);
                mActivity.moveToNextFragment();
            }else  {
                // isNextPressed stays true here, so the response handler stores the email and
                // advances if the address is free.
                validatingEmail();
                verifyEmail(emailId);
            }
    };
    private void attachListeners() {
        email.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                emailBar.setAlpha(0.6f);
            } else {
                emailBar.setAlpha(1);
            }
        });
        // This callback runs on every change before the debounce, so any edit invalidates the
        // previous result and clears messages.
        Subscription subscription = RxEditText.onTextChange(new RxOnTextChanged(email) {
            @Override
            public void onTextChanged(String s) {
                if(s.length()>0){
                    clear.setVisibility(View.VISIBLE);
                }else{
                    clear.setVisibility(View.INVISIBLE);
                }
                isEmailExisting = null;
                resetError();
            }
        })
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<String>() {
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                    }
                    @Override
                    public void onNext(String s){
                        if(ValidationUtils.isValidEmail(s)) {
                            // the first valid value is not verified automatically
                            if(isStart){
                                isStart = false;
                            }else {
                                verifyEmail(s);
                            }
                        }
                    }
                });
        // Hands the text subscription to the activity alongside the keyed check subscriptions.
        mActivity.subscribe(subscription);

        clear.setOnClickListener(v -> email.setText(""));

        next.setOnClickListener(onNextClickListener);
    }

    private void verifyEmail(String emailId) {
        // Null while the request is in flight, so a Next click meanwhile starts another check
        // instead of advancing.
        isEmailExisting = null;
        // Replaces any earlier check registered under the same key before this one starts.
        mActivity.unsubscribe(EMAIL_VERIFICATION_SUBSCRIPTION);
        verifyEmailSubscription = api.getCustomerApi()
                .verifyEmail(emailId)
                .compose(ObservableUtils.applyIoSchedulers())
                .subscribe(new NetworkSubscriber<EmailValidationResponse>(mActivity) {

                    @Override
                    public void onError(Throwable throwable) {
                        // The result stays null and Next becomes clickable again, so the next tap
                        // retries the check.
                        resetError();
                        next.setEnabled(true);
                    }

                    @Override
                    public void onNext(EmailValidationResponse emailValidationResponse) {
                        // A response counts only when exists is present and status is true;
                        // anything else is treated as a failed check.
                        if (emailValidationResponse != null &&
                                emailValidationResponse.getExists() != null &&
                                emailValidationResponse.getStatus()) {
                            if (emailValidationResponse.getExists()) {
                                isEmailExisting = true;
                                isNextPressed = false;
                                showEmailExists();
                                ((View) pblist.get(0)).setVisibility(View.GONE);
                                next.setEnabled(true);
                            } else {
                                // An automatic check only records false; a later Next click then
                                // advances through the click listener without another request.
                                if(isNextPressed) {
                                    isNextPressed = false;
                                    mNewPerson.customer.setEmail(emailId);
                                    mActivity.moveToNextFragment();
                                }
                                isEmailExisting = false;
                                ((View) pblist.get(0)).setVisibility(View.GONE);
                                resetError();
                            }
                        } else {
                            // A failed check drops the pending Next press and leaves the result
                            // null, so the user can tap again to retry.
                            isNextPressed = false;
                            resetError();
                            next.setEnabled(true);
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }
                });
        mActivity.subscribe(EMAIL_VERIFICATION_SUBSCRIPTION, verifyEmailSubscription);
    }

    /**
     * These message methods use the enabled flag of the message and the bar to mark error (false)
     * versus neutral (true) states.
     */
    private void showError() {
        errorMessage.setEnabled(false);
        ((View) pblist.get(0)).setVisibility(View.GONE);
        errorMessage.setText(getResources().getString(R.string.please_enter_a_correct_email_id));
        errorMessage.setVisibility(View.VISIBLE);
        emailBar.setEnabled(false);
    }

    private void validatingEmail() {
        errorMessage.setEnabled(true);
        ((View) pblist.get(0)).setVisibility(View.VISIBLE);
        errorMessage.setText(getResources().getString(R.string.validating_your_email));
        errorMessage.setVisibility(View.VISIBLE);
        emailBar.setEnabled(true);
    }

    private void showEmailExists() {
        errorMessage.setEnabled(false);
        errorMessage.setText(getResources().getString(R.string.email_already_exists));
        errorMessage.setVisibility(View.VISIBLE);
        emailBar.setEnabled(false);
    }

    /**
     * INVISIBLE keeps the message's layout space, so the form does not shift as messages come and
     * go.
     */
    private void resetError() {
            ((View) pblist.get(0)).setVisibility(View.GONE);
            errorMessage.setVisibility(View.INVISIBLE);
            emailBar.setEnabled(true);
    }

    private void initializeVariables(View view) {
        errorMessage = ((TextView) view.findViewById(R.id.email_error_message));
        email = ((EditText) view.findViewById(R.id.email_et));
        clear = (ImageView) view.findViewById(R.id.email_clear);
        emailBar = view.findViewById(R.id.email_bar);
        emailPB = (GifImageViewSquare) view.findViewById(R.id.email_pb);
        emailPB2 = (ProgressBar) view.findViewById(R.id.email_pb2);
        pblist = new ArrayList<>();
        // Next and Previous belong to the activity and are shared by every step, which is why each
        // fragment resets their listener and visibility.
        next = mActivity.getNextButton();
        previous = mActivity.getPreviousButton();
    }
}
