/*
 * Shows the wallet screen: the total, real-money and credit balances, a dismissible explanation
 * panel, a carousel of offer banners that turns by itself, and a success panel after a recharge.
 * createActivity runs from both onCreate and onNewIntent. It reads the recharge extras, syncs the
 * wallet, requests banners, picks the visible panel and wires the click handlers. Add Money starts
 * AddMoneyActivity for result 603, and onActivityResult then shows the success panel, which
 * autoHide later swaps back. The panel choice rests on three shared fields:
 * showPaymentExplanation, hasPaymentBanners and isPaymentSuccessful. The asynchronous banner
 * callback reads them too.
 */
package com.calnovo.customer.payments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;
import com.calnovo.customer.LoginPreferences;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.activities.BaseCustomerActivity;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.adapters.OnboardingViewPagerAdapter;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.payments.PaymentDisplayUtils.Constants;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.MenuUtility;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.widget.ToastFactory;

import de.greenrobot.event.EventBus;

import in.dortarix.ec.sdk.api.core.CardPayment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import roboguice.inject.InjectView;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PaymentActivityNew extends BaseCustomerActivity {
    Context mContext;

    @InjectView(R.id.hw_toolbar)
    private HeaderWidget mHeaderWidget;
    @InjectView(R.id.add_money_btn)
    private Button addMoneyBtn;

    @InjectView(R.id.real_money_rupee_tv)
    private TextView real_money_rupee_tv;

    CardPayment cardPayment = new CardPayment();
    @InjectView(R.id.rupee_tv)
    private TextView rupee_tv;
    @InjectView(R.id.earn_more_btn)
    private Button earnMoreBtn;

    @InjectView(R.id.balance_tv)
    private TextView balanceTv;

    @InjectView(R.id.payment_successful_msg)
    private TextView paymentSuccessfulMsgTv;
    @InjectView(R.id.real_money_tv)
    private TextView realMoneyTv;
    @InjectView(R.id.view_passbook_layout)
    private RelativeLayout viewPassbookLayout;

    @InjectView(R.id.qa_layout)
    private RelativeLayout qaLayout;

    @InjectView(R.id.payment_success_ok_tv)
    private TextView payment_success_ok_tv;

    @InjectView(R.id.virtual_credit_tv)
    private TextView virtualCreditTv;

    private String orderId = null;
    String TAG = "PaymentActivityNew";

    @InjectView(R.id.negative_balance_tv)
    private TextView negativeBalanceTv;

    @InjectView(R.id.payment_success_layout)
    private RelativeLayout paymentSuccessLayout;
    @InjectView(R.id.balance_txt)
    private TextView balance_txt;

    ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Inject
    private Api mApi = null;

    @Inject
    private LoginPreferences loginPreferences;

    @Inject
    private WalletProvider walletProvider;

    private boolean lastScreen = false;

    @InjectView(R.id.close_tv)
    private TextView closeTv;

    /**
     * Index of the banner the carousel is showing; it wraps to 0 once it reaches numOfOffers.
     */
    private int mOfferPage = 0;

    /**
     * Stays 0 until setBanner loads at least one banner, which keeps moveToNextPage idle before
     * then.
     */
    private int numOfOffers = 0;

    /**
     * Set once the user touches the pager and not reset anywhere in this class, so after a touch
     * auto-rotation stops for the life of this instance.
     */
    private boolean mOfferTouched = false;

    @InjectView(R.id.cpi_offer)
    private CirclePageIndicator offerPageIndicator;
    @InjectView(R.id.vp_offer)
    private ViewPager offerPager;
    @InjectView(R.id.offer_layout)
    private RelativeLayout offerLayout;

    /**
     * True only after setBanner has received a non-empty list; the close handler and
     * createActivity check it before revealing the offer layout.
     */
    boolean hasPaymentBanners = false;

    boolean isPaymentSuccessful = false;

    int amount = 0;

    /**
     * Stays "Initiate" until a recharge result arrives, then becomes "Success" or "Failure"; it is
     * sent as the state attribute of the page-open event on every onResume.
     */
    private String rechargeState = "Initiate";

    @Inject
    private PreferencesStorage mPreferencesStorage;

    /**
     * One handler owned by the activity, so createActivity and onDestroy can clear the pending
     * carousel callbacks.
     */
    private final Handler offerHandler = new Handler();
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replacing the stored intent makes the getIntent call in createActivity read the new
        // extras instead of those from the first launch.
        setIntent(intent);
        createActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_new);

        mContext = this;
        mHeaderWidget.initialize(this,
                "single_mode",
                false,
                MenuUtility.MenuItem.PAYMENTS);
        createActivity();

    }

    private void logRechargePageOpenWebengageEvent(String state) {
        Map<String, Object> attrs = new HashMap<>();
        // The true flag asks storage for the real-money share and false for the credit share, the
        // same split printBalance displays.
        attrs.put("real_money", mPreferencesStorage.getSplitWalletAmount(true));
        attrs.put("credit_balance", mPreferencesStorage.getSplitWalletAmount(false));
        attrs.put("state", state);
        MyWebengage.logEvent("Recharge Page: Open", attrs);
    }

    private void createActivity() {
        mContext = this;

        Intent intent = getIntent();
        // The hasExtra guard keeps the earlier value when the key is absent, instead of resetting
        // it to false.
        if (intent.hasExtra("last_screen")) {
            lastScreen = intent.getBooleanExtra("last_screen", false);
        }
        amount = intent.getIntExtra(Constants.RECHARGE_AMOUNT, 0);
        isPaymentSuccessful = intent.getBooleanExtra(Constants.IS_PAYMENT_SUCCESS, false);

        //set underlining on close text
        SpannableString content = new SpannableString("Close");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        closeTv.setText(content);

        walletProvider.sync();
        // The request is asynchronous and usually answers after the visibility choice below, so
        // setBanner repeats the offer-layout check itself.
        getPaymentBanners();


        // Defaults to true, so the explanation panel shows until the Close tap stores false under
        // the same key.
        showPaymentExplanation = CalnovoApp.getInstance().getSharedPreferences("calnovo", Context.MODE_PRIVATE).getBoolean("show_payment_explanation", true);
        // Precedence: the success panel wins, then the explanation, then offers, but offers only
        // if banners have already loaded.
        if (isPaymentSuccessful) {
            paymentSuccessLayout.setVisibility(View.VISIBLE);
            qaLayout.setVisibility(View.GONE);
            offerLayout.setVisibility(View.GONE);
            paymentSuccessfulMsgTv.setText(getString(R.string.payment_successful_msg, amount));
        } else {
            paymentSuccessLayout.setVisibility(View.GONE);
            if (showPaymentExplanation) {
                qaLayout.setVisibility(View.VISIBLE);
                offerLayout.setVisibility(View.GONE);
            } else {
                qaLayout.setVisibility(View.GONE);
                if (hasPaymentBanners) {
                    offerLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        addMoneyBtn.setOnClickListener(view -> {
            if (NetworkUtils.isConnected(mContext)) {
                // Request code 603 is the one onActivityResult handles.
                startActivityForResult(new Intent(mContext, AddMoneyActivity.class), 603);
            } else {
                ToastFactory.showErrorToast(mContext, R.string.no_internet_connection);
            }
        });

        earnMoreBtn.setOnClickListener(view -> {
            if (NetworkUtils.isConnected(mContext)) {
                Intents.openInviteFriendActivity(PaymentActivityNew.this, true);
            } else {
                ToastFactory.showErrorToast(mContext, R.string.no_internet_connection);
            }
        });
        payment_success_ok_tv.setOnClickListener(v -> paymentSuccessLayout.setVisibility(View.GONE));

        printBalance();
        // Returning false leaves the pager free to handle the swipe itself while the touch stops
        // auto-rotation.
        offerPager.setOnTouchListener((v, event) -> {
            setPagerTouched();
            return false;
        });
        final Handler handler = offerHandler;
        // Clearing pending callbacks first stops a second rotation loop from stacking up when
        // createActivity runs again through onNewIntent.
        handler.removeCallbacksAndMessages(null);
        // The runnable reposts itself every 3500 ms. With 3 offers the pages go 0, 1, 2, 0, and so
        // on, one step every 3.5 seconds.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                moveToNextPage();
                handler.postDelayed(this, 3500);
            }
        };
        handler.postDelayed(runnable, 3500);
        closeTv.setOnClickListener(v -> {
            // The preference is committed and the field is updated in memory as well, so a later
            // setBanner call sees that the explanation was dismissed.
            SharedPreferences.Editor editor = CalnovoApp.getInstance().getSharedPreferences("calnovo", Context.MODE_PRIVATE).edit();
            editor.putBoolean("show_payment_explanation", false);
            editor.commit();
            showPaymentExplanation = false;
            qaLayout.setVisibility(View.GONE);
            if (hasPaymentBanners) {
                offerLayout.setVisibility(View.VISIBLE);
            }
        });
        viewPassbookLayout.setOnClickListener(view -> {
            if (NetworkUtils.isConnected(mContext)) {
                Intents.openTransactionActivity(PaymentActivityNew.this);
            } else {
                ToastFactory.showErrorToast(mContext, R.string.no_internet_connection);
            }
        });

    }


    /**
     * Loaded in createActivity and read by setBanner to decide whether banners may be shown.
     */
    boolean showPaymentExplanation;
    /**
     * Each amount is turned into an int through intValue, which drops any fraction; for example,
     * 12.75 prints as "12". A negative real-money share shows the warning, greys the total and
     * colours the real-money figures as an error.
     */
    private void printBalance() {
        String balance = Integer.toString(mPreferencesStorage.getWalletAmount().intValue());
        String real_money = Integer.toString(mPreferencesStorage.getSplitWalletAmount(true).intValue());
        String credit_money = Integer.toString(mPreferencesStorage.getSplitWalletAmount(false).intValue());
        if (mPreferencesStorage.getSplitWalletAmount(true).intValue() < 0) {
            negativeBalanceTv.setVisibility(View.VISIBLE);
        } else {
            negativeBalanceTv.setVisibility(View.GONE);
        }
        balanceTv.setText(balance);
        realMoneyTv.setText(real_money);
        virtualCreditTv.setText(credit_money);
        if (mPreferencesStorage.getSplitWalletAmount(true).intValue() < 0) {
            balanceTv.setTextColor(getResources().getColor(R.color.greyish_brown_20));
            balance_txt.setTextColor(getResources().getColor(R.color.greyish_brown_20));
            rupee_tv.setTextColor(getResources().getColor(R.color.greyish_brown_20));
            real_money_rupee_tv.setTextColor(getResources().getColor(R.color.payment_error_color));
            realMoneyTv.setTextColor(getResources().getColor(R.color.payment_error_color));
        } else {
            balanceTv.setTextColor(getResources().getColor(R.color.green_bg));
            balance_txt.setTextColor(getResources().getColor(R.color.black));
            rupee_tv.setTextColor(getResources().getColor(R.color.green_bg));
            real_money_rupee_tv.setTextColor(getResources().getColor(R.color.real_money_color));
            realMoneyTv.setTextColor(getResources().getColor(R.color.real_money_color));
        }
    }


    /**
     * Advances only when banners exist and the pager hasn't been touched. Example: with
     * numOfOffers 3 and mOfferPage 2, the index becomes 3 and wraps to 0. The indicator bound in
     * setBanner moves the pager.
     */
    private void moveToNextPage() {
        if (numOfOffers > 0 && !mOfferTouched) {
            mOfferPage++;
            if (mOfferPage >= numOfOffers)
                mOfferPage = 0;
            offerPageIndicator.setCurrentItem(mOfferPage);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyWebengage.trackScreen("Payments");
        // Registered here and unregistered in onStop, so wallet updates reach onEvent only while
        // the screen is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Drops the self-reposting rotation runnable so it stops firing once the activity is
        // destroyed.
        offerHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyFirebaseAnalaytics.logEvent(this, "recharge_browse", new Bundle());
        // Android delivers onActivityResult before onResume, so on return from AddMoneyActivity
        // this event already carries the updated rechargeState.
        logRechargePageOpenWebengageEvent(rechargeState);
    }

    private void setPagerTouched() {
        mOfferTouched = true;
    }


    private void getPaymentBanners() {
        // The request runs on the io scheduler and results are observed on the main thread, so
        // setBanner may touch views. On error, offers stay hidden and the error is only logged.
        mApi.getCustomerApi()
                .getPaymentBanners()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PaymentBanners>() {

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, " response 2");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, " response 3");
                        Log.e(TAG, e.getMessage(), e);

                    }

                    @Override
                    public void onNext(PaymentBanners paymentBanners) {
                        Log.d(TAG, " response 4");
                        Log.d(TAG, " response " + paymentBanners);
                        setBanner(paymentBanners);
                    }
                });
    }

    private void setBanner(PaymentBanners paymentBanners) {
        // A null or empty response marks banners absent and hides the offer layout.
        if (paymentBanners == null || paymentBanners.getBannersList().size() < 1) {
            hasPaymentBanners = false;
            offerLayout.setVisibility(View.GONE);
            return;
        }

        numOfOffers = paymentBanners.getBannersList().size();

        ArrayList<View> views = new ArrayList<>(numOfOffers);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < numOfOffers; i++) {

            View view = inflater.inflate(R.layout.item_payment_offer, offerPager, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            Picasso.with(this).load(paymentBanners.getBannersList().get(i).getUrl()).into(imageView);
            views.add(view);
        }

        hasPaymentBanners = true;
        // A limit of numOfOffers - 1 keeps every page alive; for example, 4 banners give a limit
        // of 3.
        offerPager.setOffscreenPageLimit(numOfOffers - 1);
        offerPager.setAdapter(new OnboardingViewPagerAdapter(views));
        offerPager.setOffscreenPageLimit(numOfOffers - 1);
        offerPageIndicator.setViewPager(offerPager);
        // Same rule as createActivity: offers appear only when the explanation is dismissed and no
        // success panel is showing.
        if (showPaymentExplanation == false && isPaymentSuccessful == false) {
            offerLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 603:
                // Results other than RESULT_OK leave every field and panel as it was.
                if (resultCode == RESULT_OK) {
                    if (data.hasExtra("last_screen")) {
                        lastScreen = data.getBooleanExtra("last_screen", false);
                    }
                    amount = data.getIntExtra(Constants.RECHARGE_AMOUNT, 0);
                    // -1 means the result carried no ride credits, which picks the shorter success
                    // message below.
                    int ride_credits = data.getIntExtra(Constants.RIDE_CREDITS,-1);
                    isPaymentSuccessful = data.getBooleanExtra(Constants.IS_PAYMENT_SUCCESS, false);
                    if (isPaymentSuccessful) {
                        Bundle params = new Bundle();
                        if (amount != -1) {
                            params.putInt("amount_added", amount);
                        }
                        MyFirebaseAnalaytics.logEvent(this, "recharge_success", params);
                        logRechargeSuccessWebenagageEvent(data.getStringExtra("payment_gateway"), amount);
                        rechargeState = "Success";
                        // The current visibilities are captured before the lines below change
                        // them; after 5000 ms autoHide restores them and hides the success panel.
                        autoHide(qaLayout.getVisibility(),offerLayout.getVisibility());
                        paymentSuccessLayout.setVisibility(View.VISIBLE);
                        qaLayout.setVisibility(View.GONE);
                        offerLayout.setVisibility(View.GONE);
                        if(ride_credits==-1) {
                            paymentSuccessfulMsgTv.setText(getString(R.string.payment_successful_msg, amount));
                        } else {
                            paymentSuccessfulMsgTv.setText(getString(R.string.payment_successful_msg_wallet,amount,ride_credits));
                        }

                    } else {
                        rechargeState = "Failure";
                    }
                }
                return;
        }
    }

    public void onEvent(MenuUtility.OnWalletUpdateEvent event) {
        // Posted to the UI thread because the event may be delivered on another thread and
        // printBalance touches views.
        runOnUiThread(() -> printBalance());
    }

    /**
     * The handler is created on the calling thread, the main thread here, so the restore runs
     * there after 5 seconds.
     */
    private void autoHide(final int qaVisibility, final int offerVisibility) {
        new Handler().postDelayed(() -> runOnUiThread(() -> {
            qaLayout.setVisibility(qaVisibility);
            offerLayout.setVisibility(offerVisibility);
            paymentSuccessLayout.setVisibility(View.GONE);
        }), 5000);
    }

    private void logRechargeSuccessWebenagageEvent(String paymentPath, int mAmount) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("recharge_amount", mAmount);
        attrs.put("payment_gateway", paymentPath);
        MyWebengage.logEvent("Recharge Success", attrs);
    }

}
