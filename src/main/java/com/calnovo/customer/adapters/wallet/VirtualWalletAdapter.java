/*
 * Shows virtual wallets as expandable groups, using the advrecyclerview expandable adapter base.
 * Each group is a wallet card and its children are that wallet's transactions. Tapping a card
 * toggles currentExpandGroupPosition and hands the wallet id, position, progress bar and card to
 * CallBack, which the constructor takes from the Context. onCheckCanExpandOrCollapseGroup returns
 * false, so the library does not expand or collapse groups on item taps; expansion has to be
 * triggered from outside the adapter. A group has no children until its wallet's transaction list
 * is set.
 */
package com.calnovo.customer.adapters.wallet;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;
import com.calnovo.customer.R;
import com.calnovo.customer.models.wallet.TransactionData;
import com.calnovo.customer.models.wallet.VirtualWallet;
import com.calnovo.customer.widgets.CalnoVoProgressBar;
import com.calnovo.utils.DateUtils;

import java.util.List;

public class VirtualWalletAdapter
    extends AbstractExpandableItemAdapter<VirtualWalletAdapter.MyGroupViewHolder, VirtualWalletAdapter.MyChildViewHolder> {
	private List<VirtualWallet> mVirtualWalletList;
	/**
	 * Tracks one group at a time, or NO_POSITION for none. It only sets the arrow rotation in
	 * onBindGroupViewHolder.
	 */
	private int currentExpandGroupPosition = RecyclerView.NO_POSITION;
	private CallBack callBack;
	private Context mContext;

	/**
	 * Ignores the argument and always turns stable ids on. The ids come from getGroupId and
	 * getChildId, which return plain positions.
	 */
	@Override
	public void setHasStableIds(boolean hasStableIds) {
		super.setHasStableIds(true);
	}

	public VirtualWalletAdapter(Context context) {
		mContext = context;
		// Throws ClassCastException right away if the Context does not implement CallBack.
		callBack = (CallBack) context;
	}

	/**
	 * Must be called before the adapter is used, because getGroupCount and the bind methods read
	 * the list without a null check.
	 */
	public void setVirtualWalletList(List<VirtualWallet> virtualWalletList) {
		mVirtualWalletList = virtualWalletList;
	}

	@Override
	public int getGroupCount() {
		return mVirtualWalletList.size();
	}

	@Override
	public int getChildCount(int groupPosition) {
		List<TransactionData> transactions = mVirtualWalletList.get(groupPosition).getTransactions();
		// A wallet whose transactions are null has zero children.
		return transactions != null ? transactions.size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions, so they name a slot in the list, not a particular wallet or
		// transaction.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getGroupItemViewType(int groupPosition) {
		return 0;
	}

	@Override
	public int getChildItemViewType(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public MyGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_wallet, parent, false);
		return new MyGroupViewHolder(view);
	}

	@Override
	public MyChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
		View view =
				LayoutInflater.from(parent.getContext()).inflate(R.layout.item_virtual_transactions, parent, false);
		return new MyChildViewHolder(view);
	}

	@Override
	public void onBindGroupViewHolder(MyGroupViewHolder holder, int groupPosition, int viewType) {
		final VirtualWallet virtualWallet = mVirtualWalletList.get(groupPosition);
		// The formatted created date gets " | " appended and is then passed as the argument of the
		// transaction_date string.
		holder.date.setText(mContext.getString(
				R.string.transaction_date, DateUtils.formatDate(virtualWallet.getCreatedTime()) + " | "));
		holder.expDate.setText(DateUtils.formatDate(virtualWallet.getExpiryTime()));

		if (virtualWallet.isExpired()) {
			holder.expired.setText(R.string.transaction_expired_date);
			holder.expired.setTextColor(ContextCompat.getColor(mContext, R.color.red_flamingo));
		} else {
			holder.expired.setText(R.string.transaction_expiring_date);
			holder.expired.setTextColor(ContextCompat.getColor(mContext, R.color.gray_33));
		}

		// Both the opening balance and the current balance are shown as absolute values.
		holder.amount.setText(mContext.getString(
				R.string.rupees_int_template, Math.abs(virtualWallet.getOpeningBalance())));

		holder.balance.setText(mContext.getString(
				R.string.rupees_int_template, Math.abs(virtualWallet.getBalance())));
		holder.reason.setText(virtualWallet.getDetails());

		// The tracked group's arrow is set to 270 degrees and every other group's to 90. A rebind
		// after a tap therefore shows the new state.
		if (currentExpandGroupPosition != RecyclerView.NO_POSITION && groupPosition == currentExpandGroupPosition) {
			holder.expandIcon.setRotation(270);
		} else {
			holder.expandIcon.setRotation(90);
		}

		// The listener captures this bind's groupPosition and wallet. Tapping the tracked group
		// clears tracking and tapping another group moves it there. The callback runs in both
		// cases, with this row's progress bar and card passed along.
		holder.cardView.setOnClickListener(view -> {
			if (currentExpandGroupPosition == groupPosition) {
				currentExpandGroupPosition = RecyclerView.NO_POSITION;
			} else {
				currentExpandGroupPosition = groupPosition;
			}
			callBack.makeAuditNetworkCall(virtualWallet.getWalletId(), groupPosition, holder.progressBar, holder.cardView);
		});

	}

	@Override
	public void onBindChildViewHolder(MyChildViewHolder holder, int groupPosition, int childPosition, int viewType) {
		VirtualWallet virtualWallet = mVirtualWalletList.get(groupPosition);
		TransactionData transactionData = null;
		// The empty branch covers a null wallet, null transactions or an out-of-range
		// childPosition. In those cases transactionData stays null and the holder keeps whatever
		// it showed before.
		if (virtualWallet == null || virtualWallet.getTransactions() == null ||
				virtualWallet.getTransactions().size() <= childPosition) {
		} else {
			transactionData = virtualWallet.getTransactions().get(childPosition);
		}

		if (transactionData == null) return;
		holder.date.setText(transactionData.getCreatedAt());

		holder.amount.setText(mContext.getString(
				R.string.rupees_int_template, Math.abs(transactionData.getAmount())));
		holder.balance.setText(mContext.getString(
				R.string.rupees_int_template, Math.abs(transactionData.getBalanceAfter())));
		holder.reason.setText(transactionData.getValidReason());

		// A negative amount gives a red debit label; zero or more gives a green credit label.
		if (transactionData.getAmount() < 0) {
			holder.amount.setTextColor(ContextCompat.getColor(mContext, R.color.red_cinnabar));
			holder.type.setText(R.string.transaction_debit);
		} else {
			holder.amount.setTextColor(ContextCompat.getColor(mContext, R.color.green));
			holder.type.setText(R.string.transaction_credit);
		}
	}

	/**
	 * Returning false stops the library from expanding or collapsing groups on taps.
	 */
	@Override
	public boolean onCheckCanExpandOrCollapseGroup(MyGroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
		return false;
	}

	public class MyGroupViewHolder extends AbstractExpandableItemViewHolder {
		CardView cardView;
		CalnoVoProgressBar progressBar;
		TextView date;
		TextView expired;
		TextView expDate;
		TextView amount;
		TextView reason;
		TextView balance;
		ImageView expandIcon;

		public MyGroupViewHolder(View view) {
			super(view);
			cardView = (CardView) view.findViewById(R.id.parent_card_view);
			progressBar = (CalnoVoProgressBar) view.findViewById(R.id.progress_bar);
			date = (TextView) view.findViewById(R.id.tv_date);
			expired = (TextView) view.findViewById(R.id.tv_expired);
			expDate = (TextView) view.findViewById(R.id.tv_exp_date);
			amount = (TextView) view.findViewById(R.id.tv_amount);
			reason = (TextView) view.findViewById(R.id.tv_description);
			balance = (TextView) view.findViewById(R.id.tv_balance_amount);
			expandIcon = (ImageView) view.findViewById(R.id.iv_expand_icon);
		}
	}

	public class MyChildViewHolder extends AbstractExpandableItemViewHolder {
		TextView date;
		TextView amount;
		TextView reason;
		TextView balance;
		TextView type;

		public MyChildViewHolder(View view) {
			super(view);
			date = (TextView) view.findViewById(R.id.tv_date);
			amount = (TextView) view.findViewById(R.id.tv_amount);
			reason = (TextView) view.findViewById(R.id.tv_description);
			balance = (TextView) view.findViewById(R.id.tv_balance_amount);
			type = (TextView) view.findViewById(R.id.tv_type);
		}
	}

	/**
	 * Implemented by the Context passed to the constructor.
	 */
	public interface CallBack {
		void makeAuditNetworkCall(String walletId, int groupPosition, CalnoVoProgressBar progressBar, CardView cardView);
	}
}
