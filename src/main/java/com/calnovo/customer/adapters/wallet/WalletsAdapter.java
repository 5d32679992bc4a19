/*
 * Feeds an ExpandableListView with one group row per virtual wallet and, under each group, that
 * wallet's transactions. setVirtualWalletList and setWalletsView must be called before the list
 * asks for rows or a row is tapped, since every callback reads both fields. Tapping a group row
 * collapses the previously opened wallet and fetches the tapped wallet's audit on a background
 * thread when it has no transactions yet. The result is stored on the wallet, the adapter is
 * refreshed, and the group is expanded. lastExpandedGroup is the state shared by the tap handler
 * and the network callbacks, and it lets taps keep at most one wallet open.
 */
package com.calnovo.customer.adapters.wallet;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.api2.Api;
import com.calnovo.customer.async.NetworkSubscriber;
import com.calnovo.customer.models.wallet.TransactionData;
import com.calnovo.customer.models.wallet.VirtualWallet;
import com.calnovo.customer.widgets.CalnoVoProgressBar;
import com.calnovo.utils.DateUtils;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WalletsAdapter extends BaseExpandableListAdapter {

    @Inject
    private Context context;

    @Inject
    private LayoutInflater layoutInflater;

    @Inject
    private Api mApi;

    /**
     * The wallets backing every group. It must be set before getGroupCount runs, because a null
     * list makes size() throw a NullPointerException.
     */
    List<VirtualWallet> mVirtualWalletList;

    @Inject
    private PreferencesStorage mPreferencesStorage;

    /**
     * The list view that the tap handler and the progress helpers expand, collapse and lock. It
     * must be set before any group row is tapped.
     */
    ExpandableListView vWalletsView;

    public void setWalletsView(ExpandableListView walletsView) {
        vWalletsView = walletsView;
    }


    public void setVirtualWalletList(List<VirtualWallet> virtualWalletList) {

        mVirtualWalletList = virtualWalletList;
    }


    @Override
    public int getGroupCount() {
        return mVirtualWalletList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null transaction list means the audit has not been fetched yet. The group then reports
        // zero children until onNext stores the fetched list.
        List<TransactionData> transactionDetails = mVirtualWalletList.get(groupPosition).getTransactions();
        if (transactionDetails == null) {
            return 0;
        }

        return transactionDetails.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mVirtualWalletList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<TransactionData> transactionDetails = mVirtualWalletList.get(groupPosition).getTransactions();
        // An out-of-range child position yields null instead of throwing.
        if (transactionDetails == null || childPosition >= transactionDetails.size()) {
            return null;
        }

        return transactionDetails.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // All children share id 0. Ids are not relied on, because hasStableIds returns false.
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        // Group ids are plain positions, so they change whenever the list changes.
        return false;
    }

    /**
     * Position of the group the last tap opened, or -1 for none. It is set as soon as a fetch
     * starts, before the data arrives.
     */
    private int lastExpandedGroup = -1;

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        VirtualWallet virtualWallet = mVirtualWalletList.get(groupPosition);
        View view = convertView;

        // A recycled row is reused as it is. A new row is inflated only when there is nothing to
        // recycle.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.item_wallet, parent, false);
        }

        TextView vTransDate = (TextView) view.findViewById(R.id.tv_date);
        TextView vExpired = (TextView) view.findViewById(R.id.tv_expired);
        TextView vExpDate = (TextView) view.findViewById(R.id.tv_exp_date);
        TextView vAmount = (TextView) view.findViewById(R.id.tv_amount);
        TextView vDescription = (TextView) view.findViewById(R.id.tv_description);
        TextView vBalanceAmount = (TextView) view.findViewById(R.id.tv_balance_amount);
        ImageView vIvExpandIcon = (ImageView) view.findViewById(R.id.iv_expand_icon);
        // The arrow is rotated 270 degrees when the group is expanded and 90 when it is collapsed.
        // The tap handler sets the same angles directly after it expands or collapses a group.
        vIvExpandIcon.setRotation(isExpanded ? 270.0f : 90.0f);
        // The creation date is formatted and followed by a " | " separator before it is placed
        // into the transaction_date string.
        vTransDate.setText(context.getString(R.string.transaction_date,
                DateUtils.formatDate(virtualWallet.getCreatedTime()) + " | "));
        vExpDate.setText(DateUtils.formatDate(virtualWallet.getExpiryTime()));
        // An expired wallet shows the expired label in red. Any other wallet shows the expiring
        // label in gray.
        if (virtualWallet.isExpired()) {
            vExpired.setText(R.string.transaction_expired_date);
            vExpired.setTextColor(ContextCompat.getColor(context, R.color.red_flamingo));
        } else {
            vExpired.setText(R.string.transaction_expiring_date);
            vExpired.setTextColor(ContextCompat.getColor(context, R.color.gray_33));
        }

        // Math.abs drops the sign, so an opening balance of -150 is shown as 150 in the rupees
        // template.
        vAmount.setText(context.getString(R.string.rupees_int_template, Math.abs(virtualWallet.getOpeningBalance())));
        vBalanceAmount.setText(context.getString(R.string.rupees_int_template, Math.abs(virtualWallet.getBalance())));
        vDescription.setText(virtualWallet.getDetails());

        // The listener is replaced on every bind, so a recycled row always captures the current
        // groupPosition, wallet and arrow view.
        view.setOnClickListener(v -> {
            // Tapping the group that is already open closes it and clears the tracker.
            if (lastExpandedGroup == groupPosition) {
                vWalletsView.collapseGroup(groupPosition);
                vIvExpandIcon.setRotation(90.0f);
                lastExpandedGroup = -1;
            } else {
                vWalletsView.collapseGroup(lastExpandedGroup);
                // Transactions are fetched on the first expand of a wallet
                if (virtualWallet.getTransactions() == null || virtualWallet.getTransactions().size() == 0) {
                    // An empty list also triggers a fetch, so a wallet with no transactions calls
                    // the API each time it is opened. The work runs on a new thread and the
                    // results are delivered on the main thread, so the callbacks can touch views.
                    mApi.getCustomerApi().getVirtualWalletAudit(virtualWallet.getWalletId())
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(() -> showProgressBar(v))
                            .subscribe(new NetworkSubscriber<List<TransactionData>>(context) {
                                @Override
                                public void onCompleted() {
                                    hideProgressBar(v);

                                }

                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    hideProgressBar(v);
                                    // The tracker is reset only while it still points at this
                                    // group, so a later tap on another group is not undone. The
                                    // next tap on this group then takes the fetch path again.
                                    if (lastExpandedGroup == groupPosition) {
                                        lastExpandedGroup = -1;
                                    }
                                }

                                @Override
                                public void onNext(List<TransactionData> transactionDataList) {
                                    // The fetched transactions are stored on the wallet itself.
                                    // notifyDataSetChanged then lets getChildrenCount see the new
                                    // size before expandGroup runs.
                                    virtualWallet.setTransactions(transactionDataList);
                                    setVirtualWalletList(mVirtualWalletList);
                                    notifyDataSetChanged();
                                    vWalletsView.expandGroup(groupPosition);
                                    vIvExpandIcon.setRotation(270.0f);
                                }
                            });
                } else {
                    vWalletsView.expandGroup(groupPosition);
                    vIvExpandIcon.setRotation(270.0f);
                }
                // The group is recorded as open right away, even while its audit is still loading.
                lastExpandedGroup = groupPosition;
            }
        });


        return view;
    }

    /**
     * Dims the tapped row and makes the list unclickable while the audit loads. hideProgressBar
     * restores all three in onCompleted or onError.
     */
    private void showProgressBar(View view) {
        // Expects the tapped row's layout to contain a progress_bar view.
        CalnoVoProgressBar progressBar = (CalnoVoProgressBar) view.findViewById(R.id.progress_bar);
        view.setAlpha(0.5f);
        vWalletsView.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes showProgressBar: the row returns to full opacity, the list becomes clickable again,
     * and the bar is set to GONE.
     */
    final void hideProgressBar(View view) {
        CalnoVoProgressBar progressBar = (CalnoVoProgressBar) view.findViewById(R.id.progress_bar);
        view.setAlpha(1f);
        vWalletsView.setClickable(true);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        VirtualWallet ets = mVirtualWalletList.get(groupPosition);
        TransactionData transactionDetails = null;

        // Guards against a null wallet, a null transaction list and a position past the end. In
        // any of these cases no view is returned.
        if (ets != null && ets.getTransactions() != null && ets.getTransactions().size() > childPosition)
            transactionDetails = ets.getTransactions().get(childPosition);

        if (transactionDetails == null)
            return null;

        View view = convertView;

        // A recycled child row is reused as it is. A new one is inflated from
        // item_virtual_transactions only when needed.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.item_virtual_transactions, parent, false);
        }

        TextView vTransDate = (TextView) view.findViewById(R.id.tv_date);
        TextView vAmount = (TextView) view.findViewById(R.id.tv_amount);
        TextView vDescription = (TextView) view.findViewById(R.id.tv_description);
        TextView vBalanceAmount = (TextView) view.findViewById(R.id.tv_balance_amount);
        TextView vType = (TextView) view.findViewById(R.id.tv_type);


        // createdAt is shown as it comes, unlike the group row's dates, which go through
        // DateUtils.
        vTransDate.setText(transactionDetails.getCreatedAt());
        vAmount.setText(context.getString(R.string.rupees_int_template, Math.abs(transactionDetails.getAmount())));
        vBalanceAmount.setText(context.getString(R.string.rupees_int_template, Math.abs(transactionDetails.getBalanceAfter())));
        vDescription.setText(transactionDetails.getValidReason());

        // The sign of the amount picks the colour and the label, and zero counts as a credit. For
        // example, -200 is shown as a red 200 marked as a debit.
        if (transactionDetails.getAmount() < 0) {
            vAmount.setTextColor(ContextCompat.getColor(context, R.color.red_cinnabar));
            vType.setText(R.string.transaction_debit);
        } else {
            vAmount.setTextColor(ContextCompat.getColor(context, R.color.green));
            vType.setText(R.string.transaction_credit);
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every transaction row reports itself as selectable.
        return true;
    }
}
