/*
 * Shows the customer's wallet transaction history in a scrolling list. The view is inflated in
 * onCreateView, and the list, layout manager and injected adapter are connected in
 * onActivityCreated. Each onResume subscribes to the wallet audit request, and every list it emits
 * replaces the adapter's data and redraws the whole list. While the request runs the list is
 * hidden and a progress bar is shown; completion or an error swaps them back.
 */
package com.calnovo.customer.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.inject.Inject;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.adapters.wallet.TransactionsAdapter;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.api2.ObservableFactory;
import com.calnovo.customer.models.wallet.TransactionData;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TransactionsFragment extends RoboFragment {


    private static final String TAG = "TransactionsFragment";
    private static final int ITEMS_PER_PAGE = 15;
    private CalnovoApp mApp;

    public static TransactionsFragment newInstance() {
        return new TransactionsFragment();
    }
    @Inject
    private TransactionsAdapter adapter = null;
    @Inject
    private Api api = null;
    @InjectView(R.id.list)
    private RecyclerView list;

    @InjectView(R.id.progress_bar)
    private ProgressBar progressBar;

    private LinearLayoutManager layoutManager;

    /**
     * Starts as an empty list so the adapter has data to report before the first response arrives.
     */
    private List<TransactionData> adapterTransactions = new ArrayList<>();

    private int previousTotal = 0;
    private boolean isLoading = true;
    private int visibleThreshold = 5;
    private int  page = 1;

    /**
     * Each emitted list replaces the previous one wholesale rather than being appended, so
     * notifyDataSetChanged rebinds every row.
     */
    private Action1<List<TransactionData>> mSubscription = adapterTransactions -> {

        this.adapterTransactions = adapterTransactions;
        adapter.setTransactions(this.adapterTransactions);
        adapter.notifyDataSetChanged();
    };

    @Nullable
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mApp = CalnovoApp.getInstance();
        return inflater.inflate(R.layout.fragment_transactions, container, false);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Gives the adapter the initial empty list before it is attached to the RecyclerView, so
        // its first layout pass has a list to read.
        adapter.setTransactions(adapterTransactions);
        // Tints the spinner's indeterminate drawable with the app green using MULTIPLY blending.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.MULTIPLY);
        layoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(layoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        list.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list stays hidden from subscription until the stream completes or fails. Completion hides the
        // spinner; an error does not trigger doOnCompleted, so the error handler hides it.
        ObservableFactory.subscribe(this, ObservableFactory.bindFragment(this, api.getCustomerApi().getWalletsAudit())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(this::showProgressDialog)
                .doOnCompleted(this::hideProgressDialog)
                .subscribe(mSubscription, throwable -> hideProgressDialog())
        );

    }

    private void showProgressDialog() {
        // INVISIBLE rather than GONE keeps the list's layout space, so the screen does not reflow
        // while the spinner shows.
        list.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressDialog() {
        list.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }
}
