/*
 * Hosts the add-funds fragment as the wallet recharge screen. It passes the fragment the estimated
 * cost and request code from the launching intent, and keeps the fragment's balances current from
 * the preferences store on resume and from wallet update events. The request codes
 * RECHARGE_RESULT_PPP and RECHARGE_BOOKING_RIDE mark a recharge started because funds ran short.
 * These codes show the back button, set the source to "Insufficient funds" and close the screen if
 * it stays paused for five minutes. After a recharge flagged as successful, they also show a
 * confirmation overlay that returns RESULT_OK. Several public static flags are shared with other
 * code and outlive any one instance.
 */
package com.calnovo.customer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.fragments.AddFundsFragment;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;
import com.calnovo.customer.wallets.WalletProvider;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.MenuUtility;

import de.greenrobot.event.EventBus;

import roboguice.inject.ContentView;
import roboguice.inject.InjectFragment;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_payment)
public class PaymentActivity extends BaseCustomerActivity
{

    @Inject
    private Api mApi;
    @Inject
    private PreferencesStorage mPreferencesStorage;
    @Inject
    private AnalyticsProvider mAnalyticsProvider;
    @Inject
    private WalletProvider walletProvider;

    @InjectView(R.id.hw_toolbar)
    private HeaderWidget mHeaderWidget;
    @InjectFragment(R.id.frag_wallet)
    private AddFundsFragment mFragment;
    @InjectView(R.id.layoutTransactionSuccess)
    private ViewGroup mTransSuccess;
    @InjectView(R.id.imgLoading)
    private ImageView mImgLoading;
    @InjectView(R.id.tvTransactionLoading)
    private TextView mTvTransLoading;
    @InjectView(R.id.tvTransactionTitle)
    private TextView mTvTransTitle;
    /**
     * Request code from the intent, 0 when absent. It decides the back button, the source label,
     * the auto-close timer and the success overlay.
     */
    private int mRequestCode = 0;
    private double mEstimatedPrice = 0;
    private String mOrderLoading="";
    private String mPassName = "";
    /**
     * Amount shown in the success title. It is static, and this class only reads it.
     */
    public static int addedFunds = 0;

    /**
     * The two request codes that mark a funds-shortfall recharge.
     */
    public static int RECHARGE_RESULT_PPP    	    = 370;
    public static int RECHARGE_BOOKING_RIDE    	    = 371;
    /**
     * Static flags shared across instances. isPurchaseActivity suppresses the auto-close timer in
     * onPause and is cleared on resume; isLoading is raised while the success overlay runs.
     */
    public static boolean isPurchaseActivity = false;
    public static boolean isLoading = false;

    /**
     * Handler and task for the delayed auto-close that onPause schedules.
     */
    private Handler mHandleer = null;
    private Runnable myRunnable = null;
    private boolean lastScreen = false;
    /**
     * True until the first onResume that finds no recharge flagged.
     */
    private boolean initLoaded = true;
    /**
     * Static flag read and cleared on resume. When it is set, a shortfall recharge shows the
     * success overlay.
     */
    public static boolean SUCCESS_RECHARGED = false;
    private String source = "Menu";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isLoading = false;
        initLoaded = true;
        walletProvider.sync();

        // This handler is process-wide. It wraps any previous default handler, passes each
        // exception on to it, and stays in place after this activity is gone.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler( (t, e) -> {
            // uncaughtException is a callback method that will be called when an unhandled exception occurs
            e.printStackTrace();
            if (previousHandler != null)
                previousHandler.uncaughtException(t, e);
        });

        MyFirebaseAnalaytics.logEvent(this, "recharge_browse", new Bundle());
        if (null!=mAnalyticsProvider) {
            mAnalyticsProvider.startLogOpenScreen("Wallet");
            mAnalyticsProvider.logOpenScreenEvent("Wallet");
        }
        Intent intent = getIntent();
        mRequestCode = intent.getIntExtra("requestCode", 0);
        if(mRequestCode == RECHARGE_BOOKING_RIDE || mRequestCode == RECHARGE_RESULT_PPP)
            source = "Insufficient funds";
        // The price is rounded before it reaches the fragment: for example, 149.5 becomes 150.
        mEstimatedPrice = intent.getDoubleExtra("item_price", 0.0);
        mOrderLoading = intent.getStringExtra("order_loading_text");
        mPassName = intent.getStringExtra("pass_plan_name");
        if(intent.hasExtra("last_screen"))
           lastScreen = intent.getBooleanExtra("last_screen", false);
        mFragment.setEstimatedCost(Math.round(mEstimatedPrice));
        mFragment.setRequestCode(mRequestCode);
        // Registration pairs with the unregister call in onDestroy; events arrive in onEvent.
        EventBus.getDefault().register(this);
        boolean isBackBtnVisible = (mRequestCode == RECHARGE_RESULT_PPP ||
                mRequestCode == RECHARGE_BOOKING_RIDE) ? true:false;
        mHeaderWidget.initialize(this, "single_mode",
                isBackBtnVisible, MenuUtility.MenuItem.PAYMENTS);

        if(isTesting)
            tranSucessLoadingShow();
    }

    private boolean isActive = true;
    private boolean isTesting = false;
    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        isPurchaseActivity = false;
        // Cancels a pending auto-close from the last pause, so returning within five minutes keeps
        // the screen open.
        if(mHandleer!= null){
            mHandleer.removeCallbacks(myRunnable);
        }
        mFragment.updateWalletAmount(mPreferencesStorage.getWalletAmount().toString(),
                mPreferencesStorage.getSplitWalletAmount(true).toString(),
                mPreferencesStorage.getSplitWalletAmount(false).toString());
        if(SUCCESS_RECHARGED) {
            // The flag is cleared first, so the overlay shows only once per flagged recharge.
            SUCCESS_RECHARGED = false;
            if (mRequestCode == RECHARGE_RESULT_PPP
                    || mRequestCode == RECHARGE_BOOKING_RIDE) {
                tranSucessLoadingShow();
            }
        }else if(initLoaded){
            initLoaded = false;
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        // No timer is scheduled while isPurchaseActivity is set.
        if(isPurchaseActivity){
           return;
        }
        if (mRequestCode == RECHARGE_RESULT_PPP
                || mRequestCode == RECHARGE_BOOKING_RIDE) {
                // Each pause creates a new handler, and only the latest one's task is removed on
                // resume or destroy.
                mHandleer = new Handler();
            myRunnable = new Runnable() {
                @Override
                public void run() {
                    if(isActive){
                        return;
                    }
                    finish();
                }
            };
            // 300000 ms is five minutes. The task finishes the activity only if it has not been
            // resumed by then.
            mHandleer.postDelayed(myRunnable, 300000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyWebengage.trackScreen("Add Money");
    }

    public String getSource() {
        return source;
    }

    /**
     * Shows the success overlay with the amount added: for example, addedFunds of 500 gives
     * "Rs.500 has been added...". Below it goes a purchase or booking line chosen by request code;
     * any other code leaves that line empty.
     */
    private void tranSucessLoadingShow() {

        isLoading = true;
        String order_loading = "";
        String title = "Rs."+ addedFunds+" has been added to your CalnoVo Money Wallet";
        if(mRequestCode == RECHARGE_RESULT_PPP)
            order_loading = "Purchasing "+mPassName+" Pass now";
        else if(mRequestCode == RECHARGE_BOOKING_RIDE)
            order_loading = mOrderLoading;

        mTvTransTitle.setText(title);
        mTvTransLoading.setText(order_loading);
        mTransSuccess.setVisibility(View.VISIBLE);
        // The spinner makes 11 turns of 700 ms each (7.7 s), which is longer than the 5 s delay
        // below, so it is still turning when the activity finishes.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(700);
        rotate.setRepeatCount(10);
        rotate.setInterpolator(new LinearInterpolator());
        mImgLoading.startAnimation(rotate);
        Activity activity = this;
        // After 5 s the result is set to RESULT_OK and the screen closes.
        new Handler().postDelayed(() -> activity.runOnUiThread(() -> {
            if (!isTesting) {
                setResult(RESULT_OK, new Intent());
                finish();
            }

        }), 5000);
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the fragment; the activity's default back handling is not called here.
        mFragment.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if(mHandleer != null){
            mHandleer.removeCallbacks(myRunnable);
        }
        // Pairs with startLogOpenScreen in onCreate.
        mAnalyticsProvider.endLogOpenScreen();
    }

    public void onEvent(MenuUtility.OnWalletUpdateEvent walletEvent)
    {
        // Wallet events may arrive off the main thread, so the fragment update is posted to it. A
        // missing real or virtual wallet shows as "0".
        runOnUiThread(()->{

            String realBalance="0",virtualBalance="0";
            if(walletEvent.getRealWallet()!=null)
                realBalance = walletEvent.getRealWallet().getBalance();

            if(walletEvent.getVirtualWallet()!=null)
                virtualBalance = walletEvent.getVirtualWallet().getBalance();

            mFragment.updateWalletAmount(
                    walletEvent.getWallet().getBalance(), realBalance, virtualBalance);
        });
    }

    public boolean isLastScreen() {
        return lastScreen;
    }

}
