/*
 * Lets the user top up a wallet balance. It shows the stored balance and, when the caller passes a
 * price, prefills a minimum amount. It offers quick-add buttons and server-provided recharge
 * packs, checks the typed amount, and sends it to PaymentMethodActivity under request code 602.
 * The pack list is fetched once in onCreate on an IO thread and drawn on the main thread. On a
 * successful payment the screen either returns the payment screen's data at once or, if it was
 * opened with a request code, shows a spinning success panel for five seconds and then finishes
 * with RESULT_OK.
 */
package com.calnovo.customer.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.BaseCustomerActivity;
import com.calnovo.customer.activities.PaymentActivity;
import com.calnovo.customer.adapters.wallet.WalletPackagesAdapter;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.fragments.TripConfiramationFragment;
import com.calnovo.customer.models.wallet.WalletPackage;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.widget.ToastFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AddMoneyActivity extends BaseCustomerActivity {
    @Inject
    private PreferencesStorage mPreferencesStorage;
    @Inject
    private Api mApi = null;
    Context mContext;
    /**
     * Price from the item_price extra. It stays -1 when the extra is absent, which leaves the
     * screen in plain top-up mode with no floor.
     */
    private double minAmount = -1;
    /**
     * Lowest amount the user may submit, or -1 for no floor. It is also handed to the pack
     * adapter.
     */
    int estimatedValue = -1;
    /**
     * Caller's request code, read only when a price was passed. Any value other than -1 makes a
     * successful payment show the success panel instead of finishing at once.
     */
    private int mRequestCode = -1;

    @InjectView(R.id.hw_toolbar)
    private HeaderWidget mHeaderWidget;
    @InjectView(R.id.imgLoading)
    private ImageView mImgLoading;
    @InjectView(R.id.tvTransactionLoading)
    private TextView mTvTransLoading;
    @InjectView(R.id.tvTransactionTitle)
    private TextView mTvTransTitle;
    @InjectView(R.id.layoutTransactionSuccess)
    private ViewGroup mTransSuccess;

    @InjectView(R.id.amount_et)
    private EditText amountEt;
    @InjectView(R.id.hundred_tv)
    private TextView hundredTv;
    @InjectView(R.id.five_hundred_tv)
    private TextView fiveHundredTv;
    @InjectView(R.id.thousand_tv)
    private TextView thousandTv;
    @InjectView(R.id.balance_tv)
    private TextView balanceTv;
    @InjectView(R.id.amount_div_view)
    private View amountDivView;
    @InjectView(R.id.amount_error_tv)
    private TextView amountErrorTv;
    @InjectView(R.id.add_money_btn)
    private Button addMoneyBtn;
    @InjectView(R.id.rv_packages_bonus)
    private RecyclerView packagesBonusRv;
    @InjectView(R.id.progress_bar_layout)
    RelativeLayout progressBarLayout;
    @InjectView(R.id.progress_bar)
    ProgressBar progressBar;

    @InjectView(R.id.recharge_pack_layout)
    private RelativeLayout rechargePackLayout;
    @InjectView(R.id.fix_amounts_layout)
    private RelativeLayout fixAmountsLayout;
    @InjectView(R.id.rp_title)
    private TextView rpTitle;
    @InjectView(R.id.rp_msg)
    private TextView rpMsg;


    /**
     * Second line of the success panel: the caller's loading text for ride bookings, and the pass
     * name for pass purchases.
     */
    private String mOrderLoading = "";
    private String mPassName = "";
    /**
     * Set only through updateAddAmountString. A WalletAmount above -1 replaces the typed text in
     * the success message.
     */
    private int rideCredits = -1, WalletAmount = -1;
    /**
     * Prefilled amount. The success message uses it only when the amount field is empty.
     */
    private int autoFillAmount = -1;

    /**
     * Sent with the Add Money analytics event. It becomes "Insufficient funds" when a price is
     * passed in.
     */
    private String source = "Menu";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_money);
        mContext = this;
        AddMoneyActivity addMoneyActivity = this;
        mHeaderWidget.initialize(addMoneyActivity, "single_mode", true, getString(R.string.add_money_title));
        // The balance is truncated to whole rupees, both for display and for the shortfall worked
        // out below.
        int balanceAmount = mPreferencesStorage.getSplitWalletAmount(true).intValue();
        balanceTv.setText(getString(R.string.rupees_int_template, balanceAmount));

        Intent intent = getIntent();
        minAmount = intent.getDoubleExtra("item_price", -1);
        // A price of 0 or more means the caller needs a minimum top-up.
        if (minAmount > -1) {
            mRequestCode = intent.getIntExtra("requestCode", -1);
            // For a ride booking the whole price is the floor rather than the shortfall, and the
            // caller supplies the loading text.
            if(mRequestCode == TripConfiramationFragment.RECHARGE_BOOKING_RIDE) {
                estimatedValue = (int) minAmount;
                mOrderLoading = intent.getStringExtra("order_loading_text");
            } else {
                // Otherwise the floor is the shortfall: price 300 with balance 120 gives 180. The
                // shortfall is rounded up, so 299.9 - 120 gives 180, and a balance above
                // the price gives a negative value.
                estimatedValue = (int) Math.ceil(minAmount - balanceAmount);
                mPassName = intent.getStringExtra("pass_plan_name");
            }
            // Prefills the field with the floor so the user can submit it unchanged.
            amountEt.setText(String.valueOf(estimatedValue));
         autoFillAmount = estimatedValue;
            source = "Insufficient funds";
        }

        // Starts the pack request. Its outcome decides whether the pack section or the
        // fixed-amount buttons are shown.
        getAndSetWalletPackages();

        // Each quick button adds to whatever is already typed, so tapping 100 and then 500 on an
        // empty field gives 600.
        hundredTv.setOnClickListener(view -> addAmount(100));
        fiveHundredTv.setOnClickListener(view -> addAmount(500));
        thousandTv.setOnClickListener(view -> addAmount(1000));
        addMoneyBtn.setOnClickListener(view -> {
            // An empty field is passed to analytics as -1 and is parsed the same way in the checks
            // below.
            String amount = "-1";
            if (!TextUtils.isEmpty(amountEt.getText().toString())) {
                amount = amountEt.getText().toString();
            }
            MyFirebaseAnalaytics.logFirebaseRechargeInitiateEvent(addMoneyActivity, Integer.parseInt(amount));
            MyWebengage.logRechargeInitiateWebEngageEvent(Integer.parseInt(amount), null);
            if (NetworkUtils.isConnected(mContext)) {
                // Stays 0 when the text cannot be parsed as a double.
                double amountValue = 0d;
                if (!TextUtils.isEmpty(amount)) {
                    try {
                        amountValue = Double.parseDouble(amount.trim());
                    } catch (NumberFormatException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                // The checks run in order: the amount must be strictly above the stored minimum,
                // not below the floor, and at most 1,00,000 (100000). Only then is the payment
                // method screen opened, and an amount equal to the minimum is rejected.
                if (amountValue > mPreferencesStorage.getMinimumRechargerAmount()) {
                    // With a floor of 180, entering 150 shows the error message with 180 filled
                    // in.
                    if (estimatedValue > -1 && estimatedValue > amountValue) {
                        amountErrorTv.setText(String.format(getString(R.string.error_amount_less1), estimatedValue));
                        amountDivView.setBackgroundColor(getResources().getColor(R.color.payment_error_color));
                        amountErrorTv.setVisibility(View.VISIBLE);
                    } else if (amountValue > 1_00_000) {
                        amountErrorTv.setText(getString(R.string.error_amount_exceed));
                        amountDivView.setBackgroundColor(getResources().getColor(R.color.payment_error_color));
                        amountErrorTv.setVisibility(View.VISIBLE);
                    } else {
                        rideCredits = -1;
                        Intent paymentIntent = new Intent(addMoneyActivity, PaymentMethodActivity.class);
                        paymentIntent.putExtra("recharge_amount", (int) amountValue);
                        // 602 is the code matched in onActivityResult.
                        startActivityForResult(paymentIntent, 602);
                    }
                } else {
                    amountErrorTv.setText(getString(R.string.error_amount));
                    amountDivView.setBackgroundColor(getResources().getColor(R.color.payment_error_color));
                    amountErrorTv.setVisibility(View.VISIBLE);
                }
            } else
                ToastFactory.showErrorToast(mContext, R.string.no_internet_connection);
        });
        amountEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clears the error styling as soon as any text is present. Emptying the field
                // leaves the styling unchanged.
                if (editable.length() > 0) {
                    amountDivView.setBackgroundColor(getResources().getColor(R.color.payment_et_view_color));
                    amountErrorTv.setVisibility(View.GONE);
                }
            }
        });
        // Turns off nested scrolling for the pack list so it does not scroll separately inside its
        // parent.
        packagesBonusRv.setNestedScrollingEnabled(false);
    }

    /**
     * Adds the button's amount to the integer in the field, with a blank field counting as 0, then
     * moves the cursor to the end. With 250 typed, the 500 button makes the field 750.
     */
    private void addAmount(int amount) {
        int amountInInt = 0;
        if (amountEt.getText() != null && amountEt.getText().toString() != null && amountEt.getText().toString().trim().length() > 0)
            amountInInt = Integer.parseInt(amountEt.getText().toString());
        amountInInt = amount + amountInInt;
        amountEt.setText(Integer.toString(amountInInt));
        amountEt.setSelection(amountEt.getText().length());
    }

    /**
     * Shows the progress bar on subscribe and hides it on completion or on error. A non-empty pack
     * list shows the pack section, with header text from the response meta and an adapter that is
     * given the floor. A missing or empty list, or a request error, shows the fixed-amount buttons
     * instead.
     */
    private void getAndSetWalletPackages() {
        mApi.getWalletApi().getWalletPackageV2()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showProgressBar)
                .subscribe(new Subscriber<WalletPackageV2>() {
                    @Override
                    public void onCompleted() {
                        Log.d(TAG, " response 2");
                        hideProgressBar();
                    }

                    @Override
                    public void onError(Throwable e) {
                        rechargePackLayout.setVisibility(View.GONE);
                        fixAmountsLayout.setVisibility(View.VISIBLE);
                        hideProgressBar();
                        Log.d(TAG, " response 3");
                        Log.e(TAG, e.getMessage(), e);
                    }

                    @Override
                    public void onNext(WalletPackageV2 response) {
                        Log.d(TAG, " response 4");
                        Log.d(TAG, " response " + response);

                        // Logged before the list check, so a response with no packs is still
                        // reported.
                        logRechargeAddMoneyWebEngageEvent(response);

                        if (response.getWalletPackageList() != null
                                && response.getWalletPackageList().size() > 0) {
                            rechargePackLayout.setVisibility(View.VISIBLE);
                            fixAmountsLayout.setVisibility(View.GONE);

                            rpTitle.setText(response.getWalletPackageMeta().getPackagesHeaderText().getTitle());
                            rpMsg.setText(response.getWalletPackageMeta().getPackagesHeaderText().getBody());

                            WalletPackagesAdapter walletPackagesAdapter = new WalletPackagesAdapter(AddMoneyActivity.this, response.getWalletPackageList(), estimatedValue);
                            LinearLayoutManager mLayoutManager = new LinearLayoutManager(AddMoneyActivity.this);
                            packagesBonusRv.setLayoutManager(mLayoutManager);
                            packagesBonusRv.setItemAnimator(new DefaultItemAnimator());
                            packagesBonusRv.setAdapter(walletPackagesAdapter);
                        } else {
                            rechargePackLayout.setVisibility(View.GONE);
                            fixAmountsLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the payment screen counts. Any other result leaves this
        // screen open.
        if (requestCode == 602 && resultCode == Activity.RESULT_OK) {
            // mRequestCode is set only when a price was passed. In that case the success panel is
            // shown and the screen finishes later; otherwise the payment screen's data is returned
            // straight away.
            if (mRequestCode != -1) {
                tranSucessLoadingShow();
            } else {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Chooses the amount for the success text in this order: the value from updateAddAmountString,
     * then the field's text, then the prefilled amount if the field is empty.
     */
    private void tranSucessLoadingShow() {
        String amount = "";
        if (WalletAmount > -1) {
            amount = String.valueOf(WalletAmount);
        } else {
            amount = String.valueOf(amountEt.getText());
        }
        if (amount.isEmpty() && autoFillAmount > -1) {
            amount = String.valueOf(autoFillAmount);
        }
        String mRedeemedText = "Rs." + amount + " has been added to your CalnoVo Money Wallet";
        String mOrderPassName ="";
        // The second line names the pass for pass purchases, uses the caller's text for ride
        // bookings, and stays empty for any other request code.
        if (mRequestCode == PaymentActivity.RECHARGE_RESULT_PPP) {
            mOrderPassName = "Purchasing " + mPassName + " Pass now";
        } else if (mRequestCode == TripConfiramationFragment.RECHARGE_BOOKING_RIDE) {
            mOrderPassName = mOrderLoading;
        }

        mTvTransTitle.setText(mRedeemedText);
        mTvTransLoading.setText(mOrderPassName);
        mTransSuccess.setVisibility(View.VISIBLE);
        // Spins the icon about its centre at 700 ms per turn. With 10 repeats it runs 11 turns,
        // about 7.7 s, which is longer than the 5 s before the screen finishes.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(700);
        rotate.setRepeatCount(10);
        rotate.setInterpolator(new LinearInterpolator());
        mImgLoading.startAnimation(rotate);
        // finish with a success result after a short delay
        final AddMoneyActivity activity = this;
        // This path returns an empty Intent, unlike the direct path, which forwards the payment
        // screen's data.
        new Handler().postDelayed(() -> activity.runOnUiThread(() -> {
            activity.setResult(Activity.RESULT_OK,new Intent());
            activity.finish();
        }), 5000);
    }

    /**
     * Stores an amount and credits. The amount then takes the place of the typed text in the
     * success message.
     */
    public void updateAddAmountString(int amount, int rideCredits) {
        WalletAmount = amount;
        this.rideCredits = rideCredits;
    }

    public void showProgressBar() {
        progressBarLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
        progressBarLayout.setVisibility(View.GONE);
    }

    /**
     * Builds one analytics event describing the packs offered. It includes a list of per-pack maps
     * (1-based index, name, price, bonus) plus comma-joined strings of the same fields, so two
     * packs priced 100 and 500 give amount "100,500". The event also records source and the
     * field's value at the time the response arrives.
     */
    private void logRechargeAddMoneyWebEngageEvent(WalletPackageV2 response) {
        int packageIndex = 1;
        Map<String, Object> addMoneyParams = new HashMap<>();
        List<String> indexList = new ArrayList<>();
        List<String> packageNames = new ArrayList<>();
        List<String> packageAmount = new ArrayList<>();
        List<String> packageBonus = new ArrayList<>();

        if (response != null && response.getWalletPackageList() != null && response.getWalletPackageList().size() > 0) {
            List<WalletPackage> packagesList = response.getWalletPackageList();
            if (packagesList.size() > 0) {

                List<Map<String, Object>> packageEventList = new ArrayList<>();
                for (int i = 0; i < packagesList.size(); i++) {
                    WalletPackage walletPackage = packagesList.get(i);
                    Map<String, Object> packageEvent = new HashMap<>();
                    packageEvent.put("index", packageIndex);
                    indexList.add(String.valueOf(packageIndex));


                    // Commas in names become spaces so the joined name string splits cleanly. A
                    // pack with no name adds no entry, so this list can be shorter than the
                    // others.
                    if (walletPackage.getName() != null) {
                        packageEvent.put("wallet_package_name", walletPackage.getName());
                        packageNames.add(walletPackage.getName().replaceAll(",", " "));
                    }
                    packageEvent.put("amount", walletPackage.getPrice());
                    packageAmount.add(String.valueOf(walletPackage.getPrice()));
                    packageEvent.put("bonus", walletPackage.getVirtualPrice());
                    packageBonus.add(String.valueOf(walletPackage.getVirtualPrice()));
                    packageEventList.add(packageEvent);
                    packageIndex++;
                }
                addMoneyParams.put("wallet_packages", packageEventList);
            }

        }

        if (!TextUtils.isEmpty(amountEt.getText()))
            addMoneyParams.put("auto_fill_amount", Integer.parseInt(amountEt.getText().toString()));
        addMoneyParams.put("source", source);

        if (!indexList.isEmpty()) {
            addMoneyParams.put("index", TextUtils.join(",", indexList));
        }
        if (!packageNames.isEmpty()) {
            addMoneyParams.put("wallet_package_name", TextUtils.join(",", packageNames));
        }
        if (!packageAmount.isEmpty()) {
            addMoneyParams.put("amount", TextUtils.join(",", packageAmount));
        }
        if (!packageBonus.isEmpty()) {
            addMoneyParams.put("bonus", TextUtils.join(",", packageBonus));
        }
        MyWebengage.logEvent("Recharge Page: Add Money", addMoneyParams);

    }
}
