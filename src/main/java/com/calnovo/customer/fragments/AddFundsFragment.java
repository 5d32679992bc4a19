/*
 * Shows the wallet recharge screen: the current and split balances, a set of recharge packages
 * loaded together with referral text, and amount fields with recharge buttons. showPackages picks
 * between two layouts. If no package carries a positive virtual price, package buttons fill the
 * amount field; otherwise the packages go into a RecyclerView. A recharge first checks the amount
 * against the estimated cost and the minimum, stores the purchase URL, amount and separator in
 * fields, then asks Simpl whether the user is approved. Approved users pick a payment option, and
 * onActivityResult sends them either to WalletPackagePurchaseActivity or through Simpl
 * authorization. Static fields on PaymentActivity (isPurchaseActivity, isLoading, addedFunds,
 * SUCCESS_RECHARGED) carry state to and from the host activity.
 */
package com.calnovo.customer.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.simpl.android.sdk.Simpl;
import com.simpl.android.sdk.SimplAuthorizeTransactionListener;
import com.simpl.android.sdk.SimplTransactionAuthorization;
import com.simpl.android.sdk.SimplUser;
import com.simpl.android.sdk.SimplUserApprovalListenerV2;
import com.calnovo.api.ApiConstants;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.BaseCustomerActivity;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.PaymentActivity;
import com.calnovo.customer.activities.PaymentOptionActivity;
import com.calnovo.customer.activities.WalletPackagePurchaseActivity;
import com.calnovo.customer.adapters.wallet.WalletPackagesAdapter;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api.ReferrerInvitee;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.models.PaymentOption;
import com.calnovo.customer.models.wallet.WalletPackage;
import com.calnovo.customer.utils.DisplayUtils;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.customer.widgets.CalnoVoProgressBar;
import com.calnovo.utils.Pair;
import com.calnovo.widget.ToastFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.fragment.RoboFragment;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AddFundsFragment extends RoboFragment {

    static final String TAG = "AddFundsFragment";
    /**
     * Amount in whole units chosen by the last custom or package recharge. The Simpl,
     * purchase-page and analytics steps read it later, and authorizePayments passes it multiplied
     * by 100.
     */
    int amount;
    TextView tvInviteFooter;
    TextView mInviteMessage;
    TextView mReferralMessage;
    LinearLayout mInviteContainer;
    @Inject
    Api mApi;
    @Inject
    LoginPreferences mLoginPreferences;
    @Inject
    WalletProvider walletProvider;
    @Inject
    AnalyticsProvider mAnalyticsProvider;
    /**
     * Set by setRequestCode and compared with PaymentActivity.RECHARGE_BOOKING_RIDE and
     * RECHARGE_RESULT_PPP. Any other value, including the default, gives the plain recharge
     * behaviour: statement shown, no prefill and the total wallet balance used in validateLimit.
     */
    private int mRequestCode = 0;
    /**
     * Truncated copy of the value given to setEstimatedCost. While it is zero or below,
     * validateLimit accepts every amount.
     */
    private int mEstimatedCost;
    private CalnoVoProgressBar mProgressBar;
    private TextView mAmount;
    private TextView mSplitAmounts;
    private LinearLayout mPackagesNoBonus;
    /**
     * Used only as the parent when package buttons are inflated, so they get its layout params;
     * the buttons are attached to mPackages1 or mPackages2.
     */
    private LinearLayout mPackages;
    private LinearLayout mPackages1;
    private LinearLayout mPackages2;

    private RecyclerView packagesBonusRv;

    /**
     * mUserAmount belongs to the no-bonus layout and mUserAmount2 to the bonus layout.
     * setRechargeValue and the prefill write both, so either layout shows the same amount.
     */
    EditText mUserAmount;
    EditText mUserAmount2;

    private Button mRecharge;
    private Button mRecharge2;

    private ViewGroup mViewStatement;
    @Inject
    private LayoutInflater mLayoutInflater;

    /**
     * Set by showPackages. Tells validateLimit and startUserPurchaseActivity which amount field is
     * visible.
     */
    private boolean mNoBonus;

    /**
     * Purchase URL for the purchase page and the separator for anything appended after it: "&" for
     * the custom-amount URL, which already has a query, and "?" for a package's purchase URL.
     */
    private String url;
    private String urlCombinator;

    @Inject
    private PreferencesStorage mPreferencesStorage;
    Button mRetry;

    private RelativeLayout bonusLayout;
    /**
     * Kept from onCreateView so onActivityCreated can bind views from it.
     */
    private View mLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mLayout = inflater.inflate(R.layout.fragment_wallet, container, false);
        return mLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding runs here rather than in onCreateView. Any setEstimatedCost and setRequestCode
        // calls made before this point therefore shape the prefill and statement visibility.
        initializeView();
    }

    private void initializeView() {
        initializeWalletViews(mLayout);
        // Balances are turned into strings and re-parsed by updateWalletAmount. The true split
        // fills its without-cash argument and the false split fills its cash argument.
        updateWalletAmount(mPreferencesStorage.getWalletAmount().toString(),
                mPreferencesStorage.getSplitWalletAmount(true).toString(),
                mPreferencesStorage.getSplitWalletAmount(false).toString());
        loadWalletPackages();
    }

    public void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }


    public void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Fragments get no back callback from the framework, so the host must call this; it finishes
     * the whole host activity.
     */
    public void onBackPressed() {
        getActivity().finish();
    }

    private void loadWalletPackages() {
        // combineLatest emits a Pair only after both requests have emitted, so neither the
        // referral text nor the packages appear until both have arrived. A failure in either one
        // goes to onError. Subscribing on the main thread lets doOnSubscribe show the progress
        // bar.
        Subscription subscription = Observable.combineLatest(mApi.getWalletApi().getWalletPackages(), mApi.getReferrerApi().getReferrerInfo(), Pair::new)
                .doOnSubscribe(this::showProgressBar)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkSubscriber<Pair<List<WalletPackage>, ReferrerInvitee>>(getContext()) {

                    @Override
                    public void onCompleted() {
                        // Completion hides the retry button again after a successful retry.
                        hideProgressBar();
                        mRetry.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.toString());
                        // The retry button's click listener, set in initializeWalletViews, calls
                        // loadWalletPackages again. super.onError still runs NetworkSubscriber's
                        // own error handling.
                        mRetry.setVisibility(View.VISIBLE);
                        hideProgressBar();
                        super.onError(e);
                    }

                    @Override
                    public void onNext(Pair<List<WalletPackage>, ReferrerInvitee> response) {
                        List<WalletPackage> walletPackages = response.getFirst();
                        ReferrerInvitee referrerInvitee = response.getSecond();
                        // Stays empty when no invite code is stored, so the placeholder
                        // replacement below drops the code from the message.
                        String invite_code = "";
                        if (mInviteMessage != null && mLoginPreferences.getInviteCode() != null) {
                            invite_code = mLoginPreferences.getInviteCode();
                            String invite_label = String.format(getString(R.string.invite_code_message), invite_code);
                            SpannableString str = new SpannableString(invite_label);
                            // The bold span offsets are fixed counts from the start and the end of
                            // the formatted label. They therefore follow the template's fixed text
                            // around the code, not the code's own position.
                            str.setSpan(new StyleSpan(Typeface.BOLD), 23, invite_label.length() - 14, 0);
                            mInviteMessage.setText(str);
                        }
                        if (mReferralMessage != null) {
                            // Referral text is chosen in order: a non-empty payments-page message
                            // first, then the referrer's message. If neither exists, the text is
                            // left as it was.
                            if (referrerInvitee.mPaymentsPageContent != null && referrerInvitee.mPaymentsPageContent.getMessage() != null &&
                                    !TextUtils.isEmpty(referrerInvitee.mPaymentsPageContent.getMessage())) {
                                String referrerPaymentPage = referrerInvitee.mPaymentsPageContent.getMessage();
                                // The placeholder is filled before makeSectionOfTextBold, so the
                                // code it inserts is the part that gets bolded.
                                if (referrerPaymentPage.contains("%invite_code%")) {
                                    referrerPaymentPage = referrerPaymentPage.replace("%invite_code%", invite_code);
                                }
                                mReferralMessage.setText(DisplayUtils.makeSectionOfTextBold(referrerPaymentPage, invite_code));
                                // A non-empty title replaces the separate invite line: that line
                                // is hidden and the title becomes the footer text. Without a title
                                // the footer gets the default invite string.
                                if (referrerInvitee.mPaymentsPageContent.getTitle() != null && !TextUtils.isEmpty(referrerInvitee.mPaymentsPageContent.getTitle())) {
                                    mInviteMessage.setVisibility(View.GONE);
                                    tvInviteFooter.setText(referrerInvitee.mPaymentsPageContent.getTitle());
                                } else {
                                    tvInviteFooter.setText(getString(R.string.invite_friends_to_calnovo));
                                }
                                // The link is stored as the container's tag for the click listener
                                // below. The referrer-only branch sets no tag, so taps do nothing
                                // unless an earlier load left one.
                                mInviteContainer.setTag(referrerInvitee.mPaymentsPageContent.getLink());
                            } else if (referrerInvitee.mReferrer != null) {
                                mReferralMessage.setText(referrerInvitee.mReferrer.getMessage());
                            }

                        }
                        // The tag is read at click time, so the listener uses whichever link the
                        // latest response stored.
                        mInviteContainer.setOnClickListener(view -> {
                            if (mInviteContainer.getTag() != null) {
                                String url = (String) mInviteContainer.getTag();
                                Intents.openPageFromLink(getActivity(), url);
                            }
                        });
                        // Packages are rendered after the referral text, from the same combined
                        // response.
                        showPackages(walletPackages);
                    }
                });
        // The subscription is passed to the host's subscribe only when the host is a
        // BaseCustomerActivity. With any other host it is not registered anywhere.
        BaseCustomerActivity baseCustomerActivity = null;
        if (getActivity() instanceof BaseCustomerActivity) {
            baseCustomerActivity = (BaseCustomerActivity) getActivity();
        }
        if (baseCustomerActivity != null) {
            baseCustomerActivity.subscribe(subscription);
        }
    }

    /**
     * walletName is null for custom amounts, and the package-name key is then left out of the
     * event.
     */
    private void logRechargeInitiateWebEngageEvent(int amount, String walletName) {

        Map<String, Object> params = new HashMap<>();
        params.put("recharge_amount", amount);

        if (walletName != null) {
            params.put("wallet_package_name", walletName);
        }

        MyWebengage.logEvent("Recharge Page: Payment Initiate", params);
    }

    /**
     * Sends each package twice: as a list of per-package maps, and as comma-joined strings under
     * top-level keys. For example, packages "Gold, Plus" (500, bonus 50) and "Basic" (200, bonus
     * 0) give index "1,2", names "Gold  Plus,Basic", amount "500,200" and bonus "50,0". Commas
     * inside names become spaces so the joined string still splits per package. Null names are
     * skipped, so the names string can have fewer entries than index.
     */
    private void logRechargeAddMoneyWebEngageEvent(List<WalletPackage> walletPackagesList) {

        Map<String, Object> params = new HashMap<>();

        List<String> index = new ArrayList<>();
        List<String> rechargeNames = new ArrayList<>();
        List<String> rechargeAmounts = new ArrayList<>();
        List<String> rechargeBonuses = new ArrayList<>();


        if (walletPackagesList.size() > 0) {
            List<HashMap<String, Object>> walletPackages = new ArrayList<>();
            for (int index_iter = 0; index_iter < walletPackagesList.size(); index_iter++) {

                Map<String, Object> values = new HashMap<>();
                final WalletPackage wp = walletPackagesList.get(index_iter);

                values.put("index", index_iter + 1);
                index.add(String.valueOf(index_iter + 1));

                if (wp.getName() != null) {
                    values.put("wallet_package_name", wp.getName());
                    rechargeNames.add(wp.getName().replaceAll(",", " "));
                }

                values.put("amount", wp.getPrice());
                rechargeAmounts.add(String.valueOf(wp.getPrice()));
                values.put("bonus", wp.getVirtualPrice());
                rechargeBonuses.add(String.valueOf(wp.getVirtualPrice()));

                // The cast holds because values was created as a HashMap.
                walletPackages.add((HashMap<String, Object>) values);

            }


            params.put("wallet_packages", walletPackages);

        }

        // The amount field may already hold a prefill from initializeWalletViews, such as the
        // estimated cost in ride mode; that value is what gets reported here.
        if (!TextUtils.isEmpty(mUserAmount.getText())) {
            params.put("auto_fill_amount", Integer.parseInt(mUserAmount.getText().toString()));
        }

        if (getActivity() != null) {
            // The cast requires the host to be a PaymentActivity whenever the fragment is
            // attached.
            params.put("source", ((PaymentActivity) getActivity()).getSource());
        }
        if (!index.isEmpty()) {
            params.put("index", TextUtils.join(",", index));
        }

        if (!rechargeNames.isEmpty()) {
            params.put("wallet_package_name", TextUtils.join(",", rechargeNames));
        }

        if (!rechargeAmounts.isEmpty()) {
            params.put("amount", TextUtils.join(",", rechargeAmounts));
        }

        if (!rechargeBonuses.isEmpty()) {
            params.put("bonus", TextUtils.join(",", rechargeBonuses));
        }

        MyWebengage.logEvent("Recharge Page: Add Money", params);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    final void showPackages(List<WalletPackage> packages) {

        // A null list returns before logging or any layout change, so the previous layout stays as
        // it was.
        if (packages == null) {
            return;
        }

        logRechargeAddMoneyWebEngageEvent(packages);

        // Stays true when every package has a virtual price of zero or below, including an empty
        // list. An empty list shows the no-bonus layout with no buttons.
        boolean noBonus = true;

        for (WalletPackage wp : packages) {
            if (wp.getVirtualPrice() > 0) {
                noBonus = false;
            }
        }

        mNoBonus = noBonus;
        if (noBonus) {
            mPackagesNoBonus.setVisibility(View.VISIBLE);
            bonusLayout.setVisibility(View.INVISIBLE);
            // The flag on PaymentActivity is set before validation, so it is true even if the
            // amount is then rejected.
            mRecharge.setOnClickListener(view -> {
                PaymentActivity.isPurchaseActivity = true;
                startUserPurchaseActivity(false);
            });
            // count puts the first three buttons in mPackages1 and the rest in mPackages2, which
            // becomes visible only once a fourth button is added. For example, five packages give
            // three buttons in the first row and two in the second; two packages leave the second
            // row gone.
            int count = 1;
            for (WalletPackage aPackage : packages) {
                Button button = getPackageViewNoBonus(aPackage);
                if (count <= 3) {
                    mPackages1.addView(button);
                    mPackages2.setVisibility(View.GONE);
                } else {
                    mPackages2.addView(button);
                    mPackages2.setVisibility(View.VISIBLE);
                }
                count++;
            }
        } else {
            mPackagesNoBonus.setVisibility(View.INVISIBLE);
            bonusLayout.setVisibility(View.VISIBLE);

            // A new adapter and layout manager are created on each call, replacing any earlier
            // ones on the RecyclerView.
            WalletPackagesAdapter walletPackagesAdapter = new WalletPackagesAdapter(getActivity(),packages,-1);
            LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(getContext());
            packagesBonusRv.setLayoutManager(linearLayoutManager1);
            packagesBonusRv.setItemAnimator(new DefaultItemAnimator());
            packagesBonusRv.setAdapter(walletPackagesAdapter);

            mRecharge2.setOnClickListener(view -> {
                PaymentActivity.isPurchaseActivity = true;
                startUserPurchaseActivity(true);
            });
        }
    }

    /**
     * bonuses selects which amount field decides whether the input is blank. A blank entry shows
     * the invalid-amount toast. While PaymentActivity.isLoading is true, the method does nothing
     * at all.
     */
    private void startUserPurchaseActivity(boolean bonuses) {

        String valueOnEdittext = null;
        if (bonuses) {
            valueOnEdittext = mUserAmount2.getText().toString();
        } else {
            valueOnEdittext = mUserAmount.getText().toString();
        }

        if (valueOnEdittext.trim().isEmpty()) {
            ToastFactory.generateStatic(getContext(), getResources().getString(R.string.invalid_amount), Toast.LENGTH_SHORT).show();
        } else if (!PaymentActivity.isLoading) {
            try {
                // addedFunds is parsed from the field chosen by mNoBonus, not by the bonuses
                // argument. If parsing fails, the error is logged and addedFunds keeps its
                // previous value.
                if (mNoBonus) {
                    PaymentActivity.addedFunds = Integer.valueOf(mUserAmount.getText().toString().trim());
                } else {
                    PaymentActivity.addedFunds = Integer.valueOf(mUserAmount2.getText().toString().trim());
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            // Passing 0 makes validateLimit compare the typed amount, not a package price, with
            // the required amount.
            if (!validateLimit(0)) {
                return;
            }

            // A parse failure leaves amount at 0, which then fails the minimum check below.
            amount = 0;
            if (!TextUtils.isEmpty(valueOnEdittext)) {
                try {
                    amount = Integer.parseInt(valueOnEdittext.trim());
                } catch (NumberFormatException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            // The amount must be strictly above the stored minimum. With a minimum of 100, an
            // entry of 100 is rejected and 101 goes on.
            if (amount > mPreferencesStorage.getMinimumRechargerAmount()) {
                Bundle bundle = new Bundle();
                bundle.putInt("amount_entered", amount);
                HashMap<Analytics.Parameter, String> params = new HashMap<>();
                params.put(Analytics.Parameter.CUSTOM_AMOUNT, String.valueOf(amount));
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.PAYMENTS_CUSTOM_AMOUNT_SELECT, params);
                MyFirebaseAnalaytics.logEvent(getContext(), "recharge_initiate", bundle);

                this.logRechargeInitiateWebEngageEvent(amount, null);

                // The custom URL already carries the amount as a query parameter, so anything
                // appended after it uses "&".
                url = ApiConstants.API_URL + "/wallets/recharge?recharge_amount=" + amount;
                urlCombinator = "&";
                checkSimpleValidity();
            } else {
                ToastFactory.showWarningToast(getContext(), "Please enter valid amount");
            }
        }
    }

    /**
     * Returns true without any checks unless an estimated cost is set. Otherwise the required
     * amount depends on the mode: by default it is the cost minus the total wallet balance; in
     * pass mode it is the cost minus the without-cash split; in ride mode it is the full cost. For
     * example, in ride mode with a cost of 250 and 200 typed, 250 > 200 fails with the message "at
     * least ₹250.0". In the default mode with a cost of 250 and a wallet of 100, typing 150
     * passes.
     */
    private boolean validateLimit(double walletPackageAmount) {
        if (mEstimatedCost > 0) {
            double requiredAmount = (double) mEstimatedCost - mPreferencesStorage.getWalletAmount().doubleValue();
            if (mRequestCode == PaymentActivity.RECHARGE_RESULT_PPP) {
                requiredAmount = (double) mEstimatedCost - mPreferencesStorage.getSplitWalletAmount(true).doubleValue();
            }

            if (mRequestCode == PaymentActivity.RECHARGE_BOOKING_RIDE) {
                requiredAmount = mEstimatedCost;
            }

            double value = 0;
            // A package price above zero is used as the amount to check. Otherwise the text of the
            // visible field is used, and blank text counts as 0.
            if (walletPackageAmount > 0) {
                value = walletPackageAmount;
                //recharging with package amount defined
            } else {
                String amountEntered;
                if (!mNoBonus) {
                    amountEntered = mUserAmount2.getText().toString();
                } else {
                    amountEntered = mUserAmount.getText().toString();
                }
                if (amountEntered.trim().isEmpty()) {
                    value = 0;
                } else {
                    value = Double.valueOf(amountEntered);
                    //recharging with user entered amount
                }
            }
            // Names what the recharge is for in the message; it is empty outside pass and ride
            // modes.
            String stringPattern = "";
            if (mRequestCode == PaymentActivity.RECHARGE_RESULT_PPP) {
                stringPattern = "pass";
            } else if (mRequestCode == PaymentActivity.RECHARGE_BOOKING_RIDE) {
                stringPattern = "ride";
            }


            if (walletPackageAmount > 0 && walletPackageAmount < value) {
                String message = "You need to recharge with at least " + getContext().getResources().getString(R.string.rupee_symbol) + String.valueOf(requiredAmount) + " to purchase the " + stringPattern;
                ToastFactory.generateStatic(getContext(), message, Toast.LENGTH_LONG).show();
                return false;
            }

            // String.valueOf on a double adds a decimal part, so a requirement of 150 reads
            // "150.0" in the toast.
            if (requiredAmount > value) {
                String message = "You need to recharge with at least " + getContext().getResources().getString(R.string.rupee_symbol) + String.valueOf(requiredAmount) + " to purchase the " + stringPattern;
                ToastFactory.generateStatic(getContext(), message, Toast.LENGTH_LONG).show();
                return false;
            }

        }
        return true;

    }

    /**
     * The Simpl user is built from the stored email and the last ten characters of the phone
     * number; for example, a 13-character number loses its first three characters. A stored number
     * shorter than ten characters makes substring throw. Hiding the progress bar is posted to the
     * UI thread because the callbacks may run elsewhere.
     */
    private void checkSimpleValidity() {
        SimplUser simplUser = new SimplUser(mLoginPreferences.getEmail(), mLoginPreferences.getPhoneNumber().substring(mLoginPreferences.getPhoneNumber().length()-10));

        showProgressBar();
        Simpl.getInstance().isUserApproved(simplUser).execute(new SimplUserApprovalListenerV2() {
            @Override
            public void onSuccess(boolean isUserApproved, String userId, boolean newUser) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar();
                    }
                });

                // Approved users choose a payment option first; the result comes back in
                // onActivityResult under GET_PAYMENT_OPTION. Unapproved users, and any approval
                // error, go straight to the purchase page with the stored URL.
                if (isUserApproved) {
                    HashMap<Analytics.Parameter, String> params = new HashMap<>();
                    params.put(Analytics.Parameter.PAYMENT_AMOUNT, String.valueOf(amount));
                    mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.PAYMENTS_METHOD_OPTION, params);
                    Intent paymentOption = new Intent(getContext(), PaymentOptionActivity.class);
                    startActivityForResult(paymentOption, Intents.GET_PAYMENT_OPTION);
                } else {
                    openPaytmRechargeOption();
                }
            }

            @Override
            public void onError(Throwable error) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressBar();
                    }
                });
                openPaytmRechargeOption();
            }
        });
    }

    /**
     * Authorizes amount times 100 through Simpl, so 250 is sent as 25000. On success, the
     * transaction token, the amount and the SSO token are posted to the wallet API. An
     * authorization error only logs a failure event and leaves the screen as it is.
     */
    private void authorizePayments() {
        Simpl.getInstance()
                .authorizeTransaction(getActivity(), amount * 100)
                .execute(new SimplAuthorizeTransactionListener() {
                    @Override
                    public void onSuccess(SimplTransactionAuthorization simplTransactionAuthorization) {
                        HashMap<Analytics.Parameter, String> params = new HashMap<>();
                        params.put(Analytics.Parameter.PAYMENT_AMOUNT, String.valueOf(amount));
                        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.PAYMENTS_METHOD_PAY_LATER_SUCCESS, params);
                        // The request runs on the computation scheduler and results come back on
                        // the main thread. doOnSubscribe runs on the thread that subscribes, so it
                        // posts showProgressBar to the UI thread.
                        Subscription subscription = mApi.getWalletApi().updateSimpleWallet(amount,
                                "simpl",
                                simplTransactionAuthorization.getTransactionToken(), mLoginPreferences.getSsoToken())
                                .subscribeOn(Schedulers.computation())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe(() -> getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showProgressBar();
                                    }
                                }))
                                .subscribe(new NetworkSubscriber<Object>(getContext(),true) {

                                    @Override
                                    public void onCompleted() {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgressBar();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(Throwable error) {
                                        super.onError(error);
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                hideProgressBar();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onNext(Object statement) {
                                        // On success the wallet is re-synced and both amount
                                        // fields are cleared, which makes the text watchers bring
                                        // the invite footer back.
                                        walletProvider.sync();
                                        mUserAmount.setText("");
                                        mUserAmount2.setText("");
                                        // SUCCESS_RECHARGED is cleared only when this path leaves
                                        // the screen; otherwise it stays true for PaymentActivity
                                        // to read. The cast requires the host to be a
                                        // PaymentActivity.
                                        PaymentActivity.SUCCESS_RECHARGED = true;
                                        PaymentActivity paymentActivity = (PaymentActivity) getActivity();
                                        ToastFactory.showSuccessToast(paymentActivity, getString(R.string.wallet_package_payment_success), Toast.LENGTH_LONG);
                                        if (PaymentActivity.SUCCESS_RECHARGED && paymentActivity.isLastScreen()) {
                                            PaymentActivity.SUCCESS_RECHARGED = false;
                                            paymentActivity.onBackPressed();
                                        }
                                    }
                                });
                        BaseCustomerActivity baseCustomerActivity = null;
                        if (getActivity() instanceof BaseCustomerActivity) {
                            baseCustomerActivity = (BaseCustomerActivity) getActivity();
                        }
                        if (baseCustomerActivity != null) {
                            baseCustomerActivity.subscribe(subscription);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        HashMap<Analytics.Parameter, String> params = new HashMap<>();
                        params.put(Analytics.Parameter.PAYMENT_AMOUNT, String.valueOf(amount));
                        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.PAYMENTS_METHOD_PAY_LATER_FAILURE, params);
                    }
                });
    }

    /**
     * Logs the initiate event before validateLimit, so a package that is then rejected is still
     * logged. The preset-amount event is logged only after validation passes. Unlike custom
     * amounts, no minimum-amount check applies here. The package's own purchase URL is stored with
     * "?" as its separator.
     */
    private void startPurchaseActivity(WalletPackage aPackage) {
        this.logRechargeInitiateWebEngageEvent(aPackage.getPrice(), aPackage.getName());
        HashMap<Analytics.Parameter, String> params = new HashMap<>();
        params.put(Analytics.Parameter.PAYMENT_VIRTUAL_AMOUNT, String.valueOf(aPackage.getVirtualPrice()));
        params.put(Analytics.Parameter.PAYMENT_AMOUNT, String.valueOf(aPackage.getPrice()));
        if (!validateLimit(aPackage.getPrice())) {
            return;
        }
        mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.PAYMENTS_PRESET_AMOUNT, params);
        url = aPackage.getPurchaseUrl();
        urlCombinator = "?";
        amount = aPackage.getPrice();
        checkSimpleValidity();
    }

    /**
     * Sends the URL, amount and separator stored by the last recharge path, so one of those paths
     * must run before this.
     */
    private void openPaytmRechargeOption() {
        Intent intent = new Intent(getContext(), WalletPackagePurchaseActivity.class);
        intent.putExtra("purchase_url", url);
        intent.putExtra("amount_added", amount);
        intent.putExtra("purchase_url_combinator", urlCombinator);
        intent.putExtra("amount_added", amount);
        startActivity(intent);
    }

    /**
     * Inflated against mPackages for its layout params but not attached; showPackages adds it to a
     * row. A click only fills the amount fields through setRechargeValue and does not start a
     * purchase.
     */
    private Button getPackageViewNoBonus(WalletPackage aPackage) {
        Button button = (Button) mLayoutInflater.inflate(R.layout.button_wallet_payment, mPackages, false);
        button.setOnClickListener(view -> AddFundsFragment.this.setRechargeValue(aPackage.getPrice()));
        button.setText(getString(R.string.rupees_int_template, aPackage.getPrice()));
        return button;
    }

    private void setRechargeValue(int amount) {
        // Writing both fields keeps them in step whichever layout is shown. The text watchers also
        // fire and hide the invite footer.
        mUserAmount.setText(String.valueOf(amount));
        mUserAmount2.setText(String.valueOf(amount));
    }

    public void setEstimatedCost(double estimatedCost) {
        // The cast truncates, so 249.9 becomes 249.
        mEstimatedCost = (int) estimatedCost;
    }

    public void setRequestCode(int mRequestCode) {
        this.mRequestCode = mRequestCode;
    }

    /**
     * Each value is parsed as a float and truncated; "120.75" shows as 120. Null split values show
     * as 0. Both views are null-checked, so a call before the views are bound changes nothing.
     */
    public void updateWalletAmount(String amount, String withoutCashAmount, String cashAmount) {
        if (mAmount != null) {
            final int walletAmount = (int) Float.parseFloat(amount);
            mAmount.setText(getString(R.string.rupees_int_template, walletAmount));
        }
        if (mSplitAmounts != null) {
            final int withoutCash = (withoutCashAmount != null ? (int) Float.parseFloat(withoutCashAmount) : 0);
            final int withCash = (cashAmount != null ? (int) Float.parseFloat(cashAmount) : 0);
            mSplitAmounts.setText(getString(R.string.split_balances_template, withoutCash, withCash));
        }
    }

    private void initializeWalletViews(View view) {
        mViewStatement = view.findViewById(R.id.rl_balance_amount_container);
        mAmount = (TextView) view.findViewById(R.id.tv_amount);
        mSplitAmounts = (TextView) view.findViewById(R.id.tv_split_amounts);
        mPackagesNoBonus = (LinearLayout) view.findViewById(R.id.ll_packages_no_bonus);
        bonusLayout = view.findViewById(R.id.bonusLayout);
        mPackages = (LinearLayout) view.findViewById(R.id.packages);
        mPackages1 = (LinearLayout) view.findViewById(R.id.packages1);
        mPackages2 = (LinearLayout) view.findViewById(R.id.packages2);
        packagesBonusRv = view.findViewById(R.id.rv_packages_bonus);
        mInviteMessage = (TextView) view.findViewById(R.id.tv_invite_message);
        tvInviteFooter = view.findViewById(R.id.tv_invite_footer);
        mReferralMessage = (TextView) view.findViewById(R.id.tv_referral_message);
        mInviteContainer = (LinearLayout) view.findViewById(R.id.ll_invite_container);
        mRecharge = (Button) view.findViewById(R.id.recharge);
        mRecharge2 = (Button) view.findViewById(R.id.recharge2);
        mUserAmount = (EditText) view.findViewById(R.id.user_amount);
        mUserAmount2 = (EditText) view.findViewById(R.id.user_amount2);
        View balanceContainer = view.findViewById(R.id.ll_balance_container);
        mProgressBar = (CalnoVoProgressBar) view.findViewById(R.id.pb_fragment);
        mRetry = (Button) view.findViewById(R.id.btn_retry);
        // Retry runs the same combined load again.
        if (mRetry != null) {
            mRetry.setOnClickListener(view1 -> loadWalletPackages());
        }

        // In ride and pass modes the statement is hidden, and the balance click below does
        // nothing.
        if (mRequestCode == PaymentActivity.RECHARGE_BOOKING_RIDE || mRequestCode == PaymentActivity.RECHARGE_RESULT_PPP) {
            mViewStatement.setVisibility(View.GONE);
        }

        // Any text in either field hides the invite footer, and clearing a field brings it back.
        // These watchers are added before the prefill below, so a prefilled amount also hides the
        // footer.
        mUserAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    setFooterVisibility(true);
                } else {
                    setFooterVisibility(false);
                }
            }
        });

        mUserAmount2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    setFooterVisibility(true);
                } else {
                    setFooterVisibility(false);
                }
            }
        });

        balanceContainer.setOnClickListener(view1 -> {
            if (mRequestCode != PaymentActivity.RECHARGE_BOOKING_RIDE && mRequestCode != PaymentActivity.RECHARGE_RESULT_PPP) {
                Intents.openTransactionActivity(getActivity());
            }

        });

        // Ride mode prefills the full estimated cost. Pass mode prefills the cost minus the
        // without-cash split; for example, a cost of 300 with a split of 120 gives "180". Other
        // modes leave the fields empty.
        if (mEstimatedCost >= 0) {
            if (mRequestCode == PaymentActivity.RECHARGE_BOOKING_RIDE) {
                mUserAmount.setText(String.valueOf(mEstimatedCost));
                mUserAmount2.setText(String.valueOf(mEstimatedCost));
            } else if (mRequestCode == PaymentActivity.RECHARGE_RESULT_PPP) {
                mUserAmount.setText(String.valueOf(mEstimatedCost - mPreferencesStorage.getSplitWalletAmount(true).intValue()));
                mUserAmount2.setText(String.valueOf(mEstimatedCost - mPreferencesStorage.getSplitWalletAmount(true).intValue()));
            }
        }

    }

    /**
     * Handles only RESULT_OK for request 721. The option named payment_option_calnovo goes to the
     * wallet purchase page and is logged as PayTm. Any other option goes to Simpl authorization.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Intents.GET_PAYMENT_OPTION) {
                PaymentOption paymentOption = data.getParcelableExtra("payment_option");
                // Only an option whose name exactly equals this string resource's text is routed
                // to the purchase page.
                if (paymentOption.getName().equals(getString(R.string.payment_option_calnovo))) {
                    HashMap<Analytics.Parameter, String> params = new HashMap<>();
                    params.put(Analytics.Parameter.PAYMENT_AMOUNT, String.valueOf(amount));
                    params.put(Analytics.Parameter.PAYMENT_MODE, "PayTm");
                    mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.PAYMENTS_METHOD_RECHARGE, params);
                    openPaytmRechargeOption();
                } else {
                    HashMap<Analytics.Parameter, String> params = new HashMap<>();
                    params.put(Analytics.Parameter.PAYMENT_AMOUNT, String.valueOf(amount));
                    params.put(Analytics.Parameter.PAYMENT_MODE, "Simpl");
                    mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.PAYMENTS_METHOD_PAY_LATER, params);
                    authorizePayments();
                }
            }
        }
    }

    /**
     * show = true hides the footer: it slides down by its own height and fades out, then becomes
     * GONE. show = false slides it back and fades it in, and it becomes VISIBLE only when that
     * animation ends. Each call replaces the previous animation listener.
     */
    private void setFooterVisibility(boolean show) {
        if (show) {
            mInviteContainer.animate().translationY(mInviteContainer.getHeight()).alpha(0.0f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mInviteContainer.setVisibility(View.GONE);
                        }
                    });
        } else {
            mInviteContainer.animate()
                    .translationY(0).alpha(1.0f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mInviteContainer.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }
}
