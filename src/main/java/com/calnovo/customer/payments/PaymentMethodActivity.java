/*
 * Lets the user choose how to pay a recharge amount. It fetches the payment options once, then
 * shows or hides the card, wallet, net-banking and "simpl" sections to match the response. Each
 * choice ends in a launch of MakePaymentActivity with extras that describe the method. Card and
 * bank-list choices first go through LinkWalletCardActivity or NetbankingList and come back
 * through onActivityResult. A successful payment is passed to this activity's caller and closes
 * it. setViews fills paymentOptions, netBankingOptions, simplWallet and simplIndex, which the
 * click and result handlers read later.
 */
package com.calnovo.customer.payments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.R;
import com.calnovo.customer.activities.BaseCustomerActivity;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.widget.ToastFactory;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Handles clicks on the four bank shortcut images and on the "more banks" text; every other
 * control uses its own lambda listener.
 */
public class PaymentMethodActivity extends BaseCustomerActivity implements View.OnClickListener {
    Context mContext;
    @InjectView(R.id.hw_toolbar)
    private HeaderWidget mHeaderWidget;
    @Inject
    private Api mApi = null;
    @InjectView(R.id.recycler_view_wallet)
    private RecyclerView recyclerViewWallet;
    @InjectView(R.id.recycler_view_saved_cards)
    private RecyclerView savedCardsRecyclerView;
    @InjectView(R.id.simpl_card)
    private CardView simplCard;
    @InjectView(R.id.wallet_layout)
    private CardView walletLayout;
    @InjectView(R.id.netbanking_layout)
    private CardView netbankingLayout;
    @InjectView(R.id.card_layout)
    private CardView cardLayout;
    @InjectView(R.id.simpl_txt)
    private TextView simplTxt;
    @InjectView(R.id.wallet_txt)
    private TextView walletTxt;
    @InjectView(R.id.netbanking_txt)
    private TextView netbankingTxt;
    @InjectView(R.id.card_txt)
    private TextView cardTxt;
    @InjectView(R.id.button_ok)
    private Button button_ok;
    @InjectView(R.id.add_card_layout)
    private RelativeLayout addCardLayout;
    @InjectView(R.id.no_payment_option_layout)
    private RelativeLayout noPaymentOptionLayout;
    @InjectView(R.id.payment_options_layout)
    private NestedScrollView paymentOptionsLayout;
    @InjectView(R.id.no_card_msg_tv)
    private TextView noCardMsgTv;
    @InjectView(R.id.payment_failed_layout)
    private RelativeLayout paymentFailedLayout;
    @InjectView(R.id.payment_failed_msg)
    private TextView paymentFailedMsg;
    @InjectView(R.id.payment_failed_ok_tv)
    private TextView paymentFailedOkTv;
    @InjectView(R.id.more_banks_tv)
    TextView more_banks_tv;

    @InjectView(R.id.simpl_msg)
    private TextView simplMsgTv;
    @InjectView(R.id.no_internet_layout)
    private RelativeLayout no_internet_layout;
    @InjectView(R.id.view_card_div)
    private View cardDivView;
    @InjectView(R.id.progress_bar)
    ProgressBar progressBar;

    @InjectView(R.id.progress_bar_layout)
    RelativeLayout progressBarLayout;

    /**
     * The recharge amount forwarded to every payment screen. It comes from the "recharge_amount"
     * extra, or 500 when that extra is absent, and is replaced by the amount MakePaymentActivity
     * returns when it cancels with data.
     */
    int amount = 0;
    String TAG = "PaymentMethodActivity";
    /**
     * Position of the "simpl" entry in the wallet type list as found by isSimplEnabled; -1 until a
     * match is found. setViews removes the entry at this index.
     */
    int simplIndex = -1;
    boolean isPaymentFailed = false;

    /**
     * Set by isSimplEnabled to the matching wallet entry and sent as the "wallet_detail" extra;
     * null until a response containing a "simpl" code has been shown.
     */
    WalletOptions.WalletTypes simplWallet;



    /**
     * Last response stored by setViews; the simpl click handler reads its wallet payment path only
     * when this and its wallet options are non-null.
     */
    PaymentOptions paymentOptions;
    /**
     * Read by onClick to build the bank name list and by onActivityResult to map a returned index
     * back to a bank code; onClick returns early while it is still null.
     */
    NetBankingOptions netBankingOptions;

    List<CardDetail> cardList;
    /**
     * Created once with the activity; it is registered in onStart and unregistered in onStop, so
     * each register has a matching unregister.
     */
    PaymentMethodActivity.NetworkChangeReceiver networkChangeReceiver = new PaymentMethodActivity.NetworkChangeReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);
        mContext = this;

        Intent intent = getIntent();
        amount = intent.getIntExtra("recharge_amount", 500);
        isPaymentFailed = intent.getBooleanExtra("is_payment_failed", false);

        // Tints the indeterminate spinner drawable green using MULTIPLY blending.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.MULTIPLY);


        if (isPaymentFailed) {
            paymentFailedLayout.setVisibility(View.VISIBLE);
        } else {
            paymentFailedLayout.setVisibility(View.GONE);
        }

        // Each shortcut image goes to onClick, which maps its view id to a fixed net-banking code.
        findViewById(R.id.icici_iv).setOnClickListener(this);
        findViewById(R.id.hdfc_iv).setOnClickListener(this);
        findViewById(R.id.axis_iv).setOnClickListener(this);
        findViewById(R.id.sbi_iv).setOnClickListener(this);


        button_ok.setOnClickListener(view -> {
            finish();
        });
        paymentFailedMsg.setText(getString(R.string.payment_failed_msg, amount));
        mHeaderWidget.initialize(this, "single_mode", true, getString(R.string.add_money_with_amount, amount));
        more_banks_tv.setOnClickListener(this);
        // Checks connectivity before leaving the screen. The intent carries the amount, the
        // "is_simpl_payment" flag and simplWallet, plus the wallet payment path only when the
        // options response has a wallet block.
        simplCard.setOnClickListener(view -> {
            if (NetworkUtils.isConnected(mContext)) {
                Intent transferIntent = new Intent(this, MakePaymentActivity.class);
                transferIntent.putExtra("recharge_amount", amount);
                transferIntent.putExtra("is_simpl_payment", true);
                transferIntent.putExtra("wallet_detail", simplWallet);
                if (paymentOptions != null && paymentOptions.getPaymentOptionData().getWalletOptions() != null)
                    transferIntent.putExtra("payment_path", paymentOptions.getPaymentOptionData().getWalletOptions().getPaymentPath());

                startActivityForResult(transferIntent, Intents.MAKE_PAYMENT_ACTIVITY);
            } else {
                ToastFactory.showErrorToast(mContext, R.string.no_internet_connection);
            }
        });

        paymentFailedOkTv.setOnClickListener(view -> {
            paymentFailedLayout.setVisibility(View.GONE);
        });
        // With nested scrolling off, both lists move with the enclosing NestedScrollView instead
        // of scrolling on their own.
        savedCardsRecyclerView.setNestedScrollingEnabled(false);
        recyclerViewWallet.setNestedScrollingEnabled(false);
        // Runs last so every view and listener above is ready before the response can arrive.
        getPaymentOptions();


    }



    /**
     * Requests payment options with argument 1 on the IO scheduler and handles results on the main
     * thread. The progress bar is shown on subscribe and hidden on completion or error. An error
     * is only logged, so the screen keeps its layout defaults. The subscription is handed to the
     * base activity's subscribe method.
     */
    private void getPaymentOptions() {
        subscribe(mApi.getCustomerApi().getPaymentOptions(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(this::showProgressBar)
                .subscribe(new Subscriber<PaymentOptions>() {
                    @Override
                    public void onCompleted() {
                        hideProgressBar();
                        Log.d(TAG, " response 2");
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgressBar();
                        Log.d(TAG, " response 3");
                        Log.e(TAG, e.getMessage(), e);
                    }

                    @Override
                    public void onNext(PaymentOptions paymentOptions) {
                        Log.d(TAG, " response 4");
                        Log.d(TAG, " response " + paymentOptions);
                        // The add-card listener is attached only here, so tapping that row before
                        // a response arrives does nothing.
                        addListeners();
                        setViews(paymentOptions);


                    }
                }));
    }

    /**
     * Stores the response and toggles every section from it. Payment option data, card options and
     * net-banking options are dereferenced directly and must be non-null; wallet options and their
     * type list may be null.
     */
    private void setViews(PaymentOptions paymentOptions) {
        Log.d(TAG, paymentOptions.toString());
        this.paymentOptions = paymentOptions;

        PaymentOptions.PaymentOptionData paymentOptionData = paymentOptions.getPaymentOptionData();
        CardPaymentOptions cardPaymentOptions = paymentOptionData.getCardPaymentOptions();
        WalletOptions walletOptions = paymentOptionData.getWalletOptions();
        netBankingOptions = paymentOptionData.getNetBankingOptions();
        cardList = cardPaymentOptions.getCardList();

        // Example: card disabled, net banking disabled and an empty wallet list show the "no
        // payment option" layout in place of the options scroll view. If any one of them is
        // available, the options are shown.
        if (!cardPaymentOptions.isEnabled() && !netBankingOptions.isEnabled() &&
                (walletOptions == null || walletOptions.getWalletTypesList() == null ||
                        walletOptions.getWalletTypesList().size() < 1)) {
            noPaymentOptionLayout.setVisibility(View.VISIBLE);
            paymentOptionsLayout.setVisibility(View.GONE);
        } else {
            noPaymentOptionLayout.setVisibility(View.GONE);
            paymentOptionsLayout.setVisibility(View.VISIBLE);
        }

        // Disabled sections are hidden here; enabled ones keep whatever visibility the layout
        // gives them.
        if (!cardPaymentOptions.isEnabled()) {
            cardLayout.setVisibility(View.GONE);
            cardTxt.setVisibility(View.GONE);
        }


        if (!netBankingOptions.isEnabled()) {
            netbankingLayout.setVisibility(View.GONE);
            netbankingTxt.setVisibility(View.GONE);
        }


        boolean isSimplEnabled = false;
        if (walletOptions != null && walletOptions.getWalletTypesList() != null &&
                walletOptions.getWalletTypesList().size() > 0) {
            walletLayout.setVisibility(View.VISIBLE);
            walletTxt.setVisibility(View.VISIBLE);
            // Besides the result, isSimplEnabled records simplWallet and simplIndex and sets the
            // offer text.
            isSimplEnabled = isSimplEnabled(walletOptions.getWalletTypesList());
        } else {
            walletLayout.setVisibility(View.GONE);
            walletTxt.setVisibility(View.GONE);
        }

        if (isSimplEnabled) {
            simplCard.setVisibility(View.VISIBLE);
            simplTxt.setVisibility(View.VISIBLE);
        } else {
            simplCard.setVisibility(View.GONE);
            simplTxt.setVisibility(View.GONE);
        }


        // A null or empty card list shows the "no card" message and no adapter is set; otherwise
        // saved cards are listed with the amount.
        if (cardList == null || cardList.size() < 1) {
            cardDivView.setVisibility(View.GONE);
            noCardMsgTv.setVisibility(View.VISIBLE);
        } else {
            cardDivView.setVisibility(View.VISIBLE);
            noCardMsgTv.setVisibility(View.GONE);
            CardRecyclerAdapter cardAdapter = new CardRecyclerAdapter(this, cardList, amount);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            savedCardsRecyclerView.setLayoutManager(mLayoutManager);
            savedCardsRecyclerView.setItemAnimator(new DefaultItemAnimator());
            savedCardsRecyclerView.setAdapter(cardAdapter);
        }


        // wt is non-null whenever isSimplEnabled is true, because that flag is only set when the
        // list exists and is non-empty. remove changes the response's own list. Example: [paytm,
        // simpl] with simplIndex 1 becomes [paytm]. A list of only [simpl] becomes empty, which
        // hides the wallet section while the simpl card stays visible.
        List<WalletOptions.WalletTypes> wt = walletOptions != null ? walletOptions.getWalletTypesList() : null;
        if (isSimplEnabled) {
            wt.remove(simplIndex);
            if (wt.size() < 1) {
                walletLayout.setVisibility(View.GONE);
                walletTxt.setVisibility(View.GONE);
            }
        }
        // Only entries whose code is in the fixed set checked by filterWallets reach the wallet
        // adapter.
        List<WalletOptions.WalletTypes> wList = filterWallets(wt);

        // The adapter is set even when the wallet section is hidden; it gets the whole
        // WalletOptions object plus the filtered list.
        WalletRecyclerAdapter walletAdapter = new WalletRecyclerAdapter(this, paymentOptions.getPaymentOptionData().getWalletOptions(), wList, amount);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerViewWallet.setLayoutManager(mLayoutManager);
        recyclerViewWallet.setItemAnimator(new DefaultItemAnimator());
        recyclerViewWallet.setAdapter(walletAdapter);

    }

    /**
     * Scans the list in order and stops at the first code equal to "simpl", ignoring case; later
     * matches are ignored. The first offer's message is rendered as HTML, and the message view is
     * hidden when there is no offer or its text is empty. Returns false for a null or empty list
     * or when nothing matches.
     */
    private boolean isSimplEnabled(List<WalletOptions.WalletTypes> walletTypesList) {
        boolean isSimplEnabled = false;
        if (walletTypesList != null && walletTypesList.size() > 0) {
            for (int i = 0; i < walletTypesList.size(); i++) {

                WalletOptions.WalletTypes wt = walletTypesList.get(i);
                if ("simpl".equalsIgnoreCase(wt.getCode())) {
                    simplWallet = walletTypesList.get(i);
                    simplIndex = i;
                    String simplMsg = "";
                    if(wt.getWalletOffersList() != null && wt.getWalletOffersList().size()>0)
                     simplMsg = wt.getWalletOffersList().get(0).getMessage();
                    if (TextUtils.isEmpty(simplMsg))
                        simplMsgTv.setVisibility(View.GONE);
                    else
                        simplMsgTv.setText(Html.fromHtml(simplMsg));

                    return true;
                }
            }
        }
        return isSimplEnabled;
    }

    /**
     * Builds a new list and leaves the input unchanged. Matching ignores case. A null or empty
     * input gives an empty list. Every entry must have a non-null code, because getCode is
     * dereferenced directly.
     */
    private List<WalletOptions.WalletTypes> filterWallets(List<WalletOptions.WalletTypes> walletTypesList) {
        List<WalletOptions.WalletTypes> wList = new ArrayList();

        if (walletTypesList != null && walletTypesList.size() > 0) {
            for (int i = 0; i < walletTypesList.size(); i++) {
                WalletOptions.WalletTypes wt = walletTypesList.get(i);
                if (wt.getCode().equalsIgnoreCase("paytm") || wt.getCode().equalsIgnoreCase("JioMOney") ||
                        wt.getCode().equalsIgnoreCase("JioMOney") || wt.getCode().equalsIgnoreCase("simpl")) {
                    wList.add(wt);
                }

            }
        }
        return wList;
    }

    public void showProgressBar() {
        progressBarLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
        progressBarLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (savedCardsRecyclerView.getAdapter() != null) {
            savedCardsRecyclerView.getAdapter().notifyDataSetChanged();
        }
        if (requestCode == Intents.ADD_CARD_ACTIVITY) {
            if (resultCode == RESULT_CANCELED) {

            } else if (resultCode == RESULT_OK) {
                // Rebuilds a card detail from the "token", "save_card" (0 when missing) and "cvv"
                // extras returned by the add-card screen, then starts a card payment.
                if (data != null) {
                    Intent transferIntent = new Intent(this, MakePaymentActivity.class);
                    transferIntent.putExtra("recharge_amount", amount);
                    transferIntent.putExtra("is_card_payment", true);
                    CardDetail cd = new CardDetail();
                    cd.setCardToken(data.getStringExtra("token"));
                    cd.setSaveCard(data.getIntExtra("save_card", 0));
                    cd.setCardSecurityCode(data.getStringExtra("cvv"));
                    transferIntent.putExtra("card_detail", cd);
                    startActivityForResult(transferIntent, Intents.MAKE_PAYMENT_ACTIVITY);


                }
            }
        } else if (requestCode == Intents.MAKE_PAYMENT_ACTIVITY) {
            if (resultCode == RESULT_CANCELED) {
                if (data != null) {
                    // On a cancel that carries data, scrolls back to the top, takes the returned
                    // amount (500 when the extra is missing) and shows or hides the failure banner
                    // from the returned flag.
                    paymentOptionsLayout.smoothScrollTo(0,0);
                    amount = data.getIntExtra("recharge_amount", 500);
                    isPaymentFailed = data.getBooleanExtra("is_payment_failed", false);
                    if (isPaymentFailed) {
                        paymentFailedLayout.setVisibility(View.VISIBLE);
                    } else {
                        paymentFailedLayout.setVisibility(View.GONE);
                    }
                }
            } else if (resultCode == RESULT_OK) {

                // Passes the payment screen's result data on to this activity's caller and closes.
                setResult(RESULT_OK, data);
                finish();
            } else {
                // Any result code other than OK or CANCELED shows a connectivity-loss toast.
                Toast toast = ToastFactory.generateStatic(this, getString(R.string.connectivity_loss_error), Toast.LENGTH_SHORT);
                toast.show();

            }
        } else if (requestCode == Intents.NETBANKING_LIST) {
            if (data != null && resultCode == RESULT_OK) {
                // The returned index, 0 by default, is a position in the bank name list that
                // onClick built in the same order as netBankingOptions' type list, so it maps
                // straight back to a bank code.
                int index = data.getIntExtra("index", 0);
                String bankCode = netBankingOptions.getNetBankingTypesList().get(index).getCode();
                startNetBanking(bankCode);
            }

        }
        // Runs for a cancel from any request, including a cancelled add-card screen, and logs the
        // current amount, which may already have been updated above.
        if (resultCode == RESULT_CANCELED) {
            MyWebengage.logRechargeFailed(amount);

        }
    }

    /**
     * Starts a net-banking payment for the given bank code with the current amount.
     */
    private void startNetBanking(String bankCode) {
        Intent transferIntent = new Intent(PaymentMethodActivity.this, MakePaymentActivity.class);
        transferIntent.putExtra("recharge_amount", amount);
        transferIntent.putExtra("is_net_banking_payment", true);
        transferIntent.putExtra("nb_code", bankCode);
        startActivityForResult(transferIntent, Intents.MAKE_PAYMENT_ACTIVITY);

    }

    @Override
    public void onClick(View view) {
        // Bank names are added in list order so the index NetbankingList returns can be resolved
        // in onActivityResult.
        if (view == more_banks_tv) {
            if (netBankingOptions == null)
                return;
            Intent intent = new Intent(PaymentMethodActivity.this, NetbankingList.class);
            ArrayList<String> bankName = new ArrayList<String>();
            for (NetBankingOptions.NetBankingTypes netBankingTypes : netBankingOptions.getNetBankingTypesList()) {
                bankName.add(netBankingTypes.getName());
            }
            intent.putExtra("bank_list", bankName);
            startActivityForResult(intent, Intents.NETBANKING_LIST);

        } else {
            // The four shortcut ids map to fixed bank codes; any other view id is ignored.
            switch (view.getId()) {
                case R.id.icici_iv:
                    startNetBanking("NB_ICICI");
                    break;
                case R.id.hdfc_iv:
                    startNetBanking("NB_HDFC");
                    break;
                case R.id.axis_iv:
                    startNetBanking("NB_AXIS");
                    break;
                case R.id.sbi_iv:
                    startNetBanking("NB_SBI");
                    break;

            }
        }
    }

    /**
     * Wires the add-card row. It checks connectivity, then opens the card screen whose result
     * onActivityResult turns into a card payment.
     */
    private void addListeners() {
        addCardLayout.setOnClickListener(view -> {
            if (NetworkUtils.isConnected(mContext)) {
                Intent transferIntent = new Intent(this, LinkWalletCardActivity.class);
                transferIntent.putExtra("recharge_amount", amount);
                startActivityForResult(transferIntent, Intents.ADD_CARD_ACTIVITY);
            } else {
                ToastFactory.showErrorToast(mContext, R.string.no_internet_connection);
            }
        });

    }


    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(networkChangeReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(networkChangeReceiver);
    }


    /**
     * Reacts to connectivity broadcasts by showing the no-internet layout; nothing in this
     * receiver hides it again.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // Connected means an active network exists and is in the CONNECTED state. Otherwise
            // the layout is shown only when the broadcast's no-connectivity extra is true; the
            // extra defaults to false.
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.getState() == NetworkInfo.State.CONNECTED;

            if (!isConnected) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
                if (noConnectivity)
                    no_internet_layout.setVisibility(View.VISIBLE);
            }
        }
    }
}
