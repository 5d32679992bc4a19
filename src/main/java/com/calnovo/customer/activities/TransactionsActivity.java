/*
 * Shows the customer's wallet history in two pager tabs: real-money transactions in a flat list
 * and virtual wallets as expandable groups. onCreate binds both adapters to empty lists and builds
 * the pages, and each onResume requests the real audit and the wallet list together, updating both
 * adapters once a combined pair arrives. Expanding a wallet goes through makeAuditNetworkCall,
 * which loads that wallet's audit on first use, caches it on the wallet object and uses
 * lastExpandedGroup to keep at most one group open.
 */
package com.calnovo.customer.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

import com.google.inject.Inject;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.calnovo.customer.R;
import com.calnovo.customer.adapters.wallet.TransactionsAdapter;
import com.calnovo.customer.adapters.wallet.TransactionsPagerAdapter;
import com.calnovo.customer.adapters.wallet.VirtualWalletAdapter;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.models.wallet.TransactionData;
import com.calnovo.customer.models.wallet.VirtualWallet;
import com.calnovo.customer.widgets.HeaderWidget;
import com.calnovo.customer.widgets.VerticalSpaceItemDecoration;
import com.calnovo.customer.widgets.CalnoVoProgressBar;
import com.calnovo.utils.Pair;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@ContentView(R.layout.activity_transactions)
public class TransactionsActivity extends BaseCustomerActivity
        implements VirtualWalletAdapter.CallBack {
    @Inject
    private TransactionsAdapter mRealAdapter;
    private VirtualWalletAdapter mVirtualWalletAdapter;
    @InjectView(R.id.tl_transaction_types)
    private TabLayout mTabLayout;
    @InjectView(R.id.vp_transactions)
    private ViewPager mViewPager;
    @InjectView(R.id.header)
    private HeaderWidget mHeaderWidget;
    @InjectView(R.id.pb_loading)
    private CalnoVoProgressBar mLoading;
    @Inject
    private AnalyticsProvider mAnalyticsProvider;
    @Inject
    private Api mApi;
    private List<TransactionData> mTransactionDataList = new ArrayList<>();
    private List<VirtualWallet> mVirtualWallets = new ArrayList<>();
    /**
     * Created with no saved state, so expansion state is not restored across recreation.
     */
    private RecyclerViewExpandableItemManager expandableItemManager =
            new RecyclerViewExpandableItemManager(null);
    /**
     * -1 means no wallet group is currently expanded; otherwise it holds the open group's
     * position.
     */
    private int lastExpandedGroup = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mAnalyticsProvider != null) {
            mAnalyticsProvider.startLogOpenScreen("Transaction history");
            mAnalyticsProvider.logOpenScreenEvent("Transaction History");
        }
        mHeaderWidget.initialize(TransactionsActivity.this, "single_mode", true,
                getString(R.string.transaction_header));

        mVirtualWalletAdapter = new VirtualWalletAdapter(this);

        // Adapters are bound to empty lists first so the pages can be shown before any data
        // arrives.
        mRealAdapter.setTransactions(mTransactionDataList, TransactionsAdapter.TransactionType.REAL);
        mVirtualWalletAdapter.setVirtualWalletList(mVirtualWallets);

        List<View> pageViewList = new ArrayList<>(2);
        List<String> titleList = new ArrayList<>(2);

        DefaultItemAnimator animator = new DefaultItemAnimator();
        // Converts 5dp and 15dp to pixels for the current display; the values are truncated to int
        // when passed to the decoration.
        float spaceInDpBetweenItems =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f,
                        getResources().getDisplayMetrics());
        float paddingVerticalInDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f,
                getResources().getDisplayMetrics());
        VerticalSpaceItemDecoration itemDecoration =
                new VerticalSpaceItemDecoration((int) spaceInDpBetweenItems,
                        (int) paddingVerticalInDp);

        RecyclerView rvTransactions = new RecyclerView(this);
        rvTransactions.setLayoutManager(new LinearLayoutManager(this));
        rvTransactions.setItemAnimator(animator);
        rvTransactions.addItemDecoration(itemDecoration);
        rvTransactions.setAdapter(mRealAdapter);
        pageViewList.add(rvTransactions);
        titleList.add(getString(R.string.real_money));

        RecyclerView rvVirtualWallet = new RecyclerView(this);
        rvVirtualWallet.setLayoutManager(new LinearLayoutManager(this));
        // Stable ids are enabled on the inner adapter before the expandable manager wraps it.
        mVirtualWalletAdapter.setHasStableIds(true);
        rvVirtualWallet.setAdapter(expandableItemManager.createWrappedAdapter(mVirtualWalletAdapter));
        // The manager must be attached to the same RecyclerView that holds its wrapped adapter for
        // expand and collapse calls to act on it.
        expandableItemManager.attachRecyclerView(rvVirtualWallet);
        pageViewList.add(rvVirtualWallet);
        titleList.add(getString(R.string.calnovo_credits));

        // Page and title lists are filled in the same order, so tab 0 is real money and tab 1 is
        // credits.
        TransactionsPagerAdapter mAdapter = new TransactionsPagerAdapter(pageViewList, titleList);
        mViewPager.setAdapter(mAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.gray_58),
                ContextCompat.getColor(this, R.color.white));
    }

    @Override
    protected void onResume() {
        super.onResume();
        TransactionsActivity activity = TransactionsActivity.this;
        // combineLatest emits a pair only after both requests have produced a value, so the UI
        // updates with both lists together; the request repeats on every resume, refreshing data
        // when the user returns.
        subscribe(Observable.combineLatest(mApi.getCustomerApi().getRealWalletAudit(),
                mApi.getCustomerApi().getVirtualWallets(), Pair::new)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(() -> activity.showProgressDialog())
                .subscribe(new NetworkSubscriber<Pair<
                        List<TransactionData>, List<VirtualWallet>>>(this) {

                    @Override
                    public void onCompleted() {
                        hideProgressDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // On error onCompleted is not called, so the progress state has to be
                        // cleared here as well.
                        hideProgressDialog();
                    }

                    @Override
                    public void onNext(Pair<List<TransactionData>, List<VirtualWallet>> pair) {
                        updateTransactionsData(pair.getFirst());
                        updateVirtualWallets(pair.getSecond());
                    }
                }));
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onBackPressed() {
        // The header gets first chance to consume the back press; the activity only closes when it
        // declines.
        if (!mHeaderWidget.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHeaderWidget.onDestroy();
        mAnalyticsProvider.endLogOpenScreen();
    }

    /**
     * processTransactions swaps in the new list before the adapter is given it, so the adapter and
     * the field refer to the same list.
     */
    private void updateTransactionsData(List<TransactionData> transactionDataList) {
        processTransactions(transactionDataList);
        mRealAdapter.setTransactions(mTransactionDataList, TransactionsAdapter.TransactionType.REAL);
        mRealAdapter.notifyDataSetChanged();
    }

    private void updateVirtualWallets(List<VirtualWallet> virtualWallets) {
        // The field is replaced because makeAuditNetworkCall indexes this list by group position,
        // so it must match what the adapter shows.
        mVirtualWallets = virtualWallets;
        mVirtualWalletAdapter.setVirtualWalletList(mVirtualWallets);
        mVirtualWalletAdapter.notifyDataSetChanged();
    }


    /**
     * The given list becomes the activity's list and its items are changed in place: each non-null
     * transaction copies its amount and balance-after into either the real or the virtual fields,
     * chosen by the REAL type check, and every one gets its amount as the combined amount. Null
     * entries are skipped but stay in the list.
     */
    public void processTransactions(List<TransactionData> transactionDataList) {
        this.mTransactionDataList = transactionDataList;
        int total = mTransactionDataList.size();
        for (int i = 0; i < total; i++) {
            TransactionData transaction = mTransactionDataList.get(i);
            if (transaction == null) {
                continue;
            }
            if (TransactionsAdapter.TransactionType.REAL.isTypeOf(transaction)) {
                transaction.setAmountReal(transaction.getAmount());
                transaction.setBalanceReal(transaction.getBalanceAfter());
            } else {
                transaction.setAmountVirtual(transaction.getAmount());
                transaction.setBalanceVirtual(transaction.getBalanceAfter());
            }
            transaction.setAmountCombined(transaction.getAmount());
        }
    }


    private void showProgressDialog() {
        mViewPager.setVisibility(View.INVISIBLE);
        mLoading.setVisibility(View.VISIBLE);
    }

    private void hideProgressDialog() {
        mViewPager.setVisibility(View.VISIBLE);
        mLoading.setVisibility(View.GONE);
    }

    @Override
    public void makeAuditNetworkCall(String walletId, int groupPosition,
                                     CalnoVoProgressBar progressBar, CardView groupItemCardView) {

        // The group position doubles as the index into mVirtualWallets.
        VirtualWallet virtualWallet = mVirtualWallets.get(groupPosition);

        // Three cases: another group with no cached transactions fetches then expands; another
        // group with cached transactions just expands; the open group collapses. Example: with
        // nothing open, tapping group 2 fetches and expands it (lastExpandedGroup 2), tapping it
        // again collapses it (-1), and a third tap takes the cached branch. A fetch that returns
        // an empty list is repeated on the next tap.
        if (lastExpandedGroup != groupPosition
                && (virtualWallet.getTransactions() == null
                || virtualWallet.getTransactions().size() == 0)) {
            TransactionsActivity activity = TransactionsActivity.this;
            mApi.getCustomerApi().getVirtualWalletAudit(walletId)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(() -> activity.showProgressBar(progressBar, groupItemCardView))
                    .subscribe(new NetworkSubscriber<List<TransactionData>>(mContext) {
                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            hideProgressBar(progressBar, groupItemCardView);
                        }

                        @Override
                        public void onNext(List<TransactionData> transactionDataList) {
                            // Storing the audit on the wallet object is what lets later taps take
                            // the cached branch without a new request.
                            virtualWallet.setTransactions(transactionDataList);
                            mVirtualWalletAdapter.setVirtualWalletList(mVirtualWallets);
                        }

                        @Override
                        public void onCompleted() {
                            hideProgressBar(progressBar, groupItemCardView);
                            // The previous group is collapsed first so only one group is open at a
                            // time.
                            if (lastExpandedGroup != -1) {
                                expandableItemManager.collapseGroup(lastExpandedGroup);
                            }
                            expandableItemManager.expandGroup(groupPosition);
                            mVirtualWalletAdapter.notifyDataSetChanged();
                            // Recorded only after the expand, so a failed request leaves the
                            // previous state unchanged.
                            lastExpandedGroup = groupPosition;
                        }
                    });
        } else if (lastExpandedGroup != groupPosition
                && (virtualWallet.getTransactions() == null
                || virtualWallet.getTransactions().size() != 0)) {
            if (lastExpandedGroup != -1) {
                expandableItemManager.collapseGroup(lastExpandedGroup);
            }
            expandableItemManager.expandGroup(groupPosition);
            lastExpandedGroup = groupPosition;
        } else if (lastExpandedGroup == groupPosition) {
            // Resetting to -1 means the next tap on any group, this one included, counts as
            // opening a new group.
            expandableItemManager.collapseGroup(lastExpandedGroup);
            lastExpandedGroup = -1;
        }
    }

    private void showProgressBar(CalnoVoProgressBar progressBar, CardView groupItemCardView) {
        // The card is made unclickable while loading so repeated taps cannot start a second
        // request for the same group.
        progressBar.setAlpha(0.5f);
        groupItemCardView.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar(CalnoVoProgressBar progressBar, CardView groupItemCardView) {
        // Restores full opacity and clickability so the group can be tapped again after the
        // request ends, whether it succeeded or failed.
        progressBar.setAlpha(1f);
        groupItemCardView.setClickable(true);
        progressBar.setVisibility(View.GONE);
    }
}
