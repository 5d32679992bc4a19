/*
 * Shows wallet transactions in a RecyclerView, either all together with a running overall balance
 * or filtered to one account kind. The one-argument setTransactions keeps the caller's list and
 * writes a running balance into each row. It starts from the stored wallet amount and subtracts
 * each earlier row's combined amount. The two-argument setter copies the list and drops rows whose
 * amount in the chosen kind is zero. mTransactionType is set by whichever setter ran last. It
 * decides which balance and amount getters onBindViewHolder reads and whether the real/virtual
 * split line is filled.
 */
package com.calnovo.customer.adapters.wallet;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.models.wallet.TransactionData;

import java.util.ArrayList;
import java.util.List;

public class TransactionsAdapter
    extends RecyclerView.Adapter<TransactionsAdapter.ViewHolder> {

	/**
	 * Each constant holds a one-letter flag string; isTypeOf compares it, ignoring case, with
	 * TransactionData.getFlag().
	 */
	public enum TransactionType {
		REAL("M"),
		VIRTUAL("W");

		private final String mType;

		TransactionType(String type) {
			mType = type;
		}

		public String type() {
			return mType;
		}

		public boolean isTypeOf(@NonNull TransactionData data) {
			return mType.equalsIgnoreCase(data.getFlag());
		}
	}

	@Inject
	private LayoutInflater layoutInflater;

	@Inject
	private Context context;

	@Inject
	private PreferencesStorage mPreferencesStorage;

	private List<TransactionData> mTransactionDataList;

	/**
	 * Null after the one-argument setter, which means combined mode; otherwise the kind the list
	 * was filtered by.
	 */
	private TransactionType mTransactionType;

	/**
	 * The list is not copied, and its elements are changed in place. The first row gets the stored
	 * wallet amount and each later row gets the previous row's balance minus the previous row's
	 * combined amount. With a stored amount of 500 and combined amounts 100 and 50, the balances
	 * are 500, 400 and 350. An empty list leaves nothing to do, and a null list throws at size().
	 */
	public void setTransactions(List<TransactionData> transactions) {
		this.mTransactionDataList = transactions;
		mTransactionType = null;
		for (int i = 0; i < this.mTransactionDataList.size(); i++) {
			TransactionData transaction = this.mTransactionDataList.get(i);
			if (i == 0) {
				// The wallet amount goes through String.valueOf and Float.parseFloat, then is cast
				// to long, which truncates: a value of 1234.9 becomes 1234. A value that does not
				// parse as a float throws NumberFormatException.
				transaction.setBalanceOverall(
						(long) Float.parseFloat(String.valueOf(mPreferencesStorage.getWalletAmount())));
			} else {
				transaction.setBalanceOverall(
						this.mTransactionDataList.get(i - 1).getBalanceOverall()
								- this.mTransactionDataList.get(i - 1).getAmountCombined());
			}
		}
	}

	public void setTransactions(List<TransactionData> transactions, @NonNull TransactionType transactionType) {
		// Copying keeps the removals below from changing the caller's list.
		mTransactionDataList = new ArrayList<>(transactions);
		mTransactionType = transactionType;

		List<Integer> indicesToRemove = new ArrayList<>();
		for (int i = 0, size = mTransactionDataList.size(); i < size; i++) {
			TransactionData transactionData = mTransactionDataList.get(i);
			// Null entries are skipped by the check, so they stay in the list.
			if (transactionData != null) {
				if (mTransactionType == TransactionType.REAL) {
					if (transactionData.getAmountReal() == 0) {
						indicesToRemove.add(i);
					}
				} else {
					if (transactionData.getAmountVirtual() == 0) {
						indicesToRemove.add(i);
					}
				}
			}
		}

		// Removing from the highest index down keeps the indices that are still pending valid. For
		// indices [1, 3], index 3 is removed first, so index 1 still points at the right row.
		for (int i = indicesToRemove.size() - 1; i >= 0; i--) {
			// intValue() selects remove(int index); passing the Integer would call remove(Object)
			// and look for a matching element instead.
			mTransactionDataList.remove(indicesToRemove.get(i).intValue());
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = layoutInflater.inflate(R.layout.item_transactions, parent, false);
		return new ViewHolder(view, viewType);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		TransactionData transactionData = mTransactionDataList.get(position);
		holder.date.setText(transactionData.getCreatedAt());

		// Combined mode shows the balance computed in setTransactions. The filtered modes cast the
		// kind-specific values to int, which drops any fraction.
		if (mTransactionType == null) {
			holder.balance.setText(context.getString(
					R.string.rupees_int_template, transactionData.getBalanceOverall()));
			holder.amount.setText(context.getString(
					R.string.rupees_int_template, Math.abs(transactionData.getAmountCombined())));
		} else if (mTransactionType == TransactionType.REAL) {
			holder.balance.setText(context.getString(
					R.string.rupees_int_template, (int) transactionData.getBalanceReal()));
			holder.amount.setText(context.getString(
					R.string.rupees_int_template, (int) Math.abs(transactionData.getAmountReal())));
		} else {
			holder.balance.setText(context.getString(
					R.string.rupees_int_template, (int) transactionData.getBalanceVirtual()));
			holder.amount.setText(context.getString(
					R.string.rupees_int_template, (int) Math.abs(transactionData.getAmountVirtual())));
		}

		holder.reason.setText(transactionData.getValidReason());
		// The debit/credit label and the colour follow the sign of getAmount() in every mode, not
		// the amount shown for the filtered kind.
		if (transactionData.getAmount() < 0) {
			holder.amount.setTextColor(ContextCompat.getColor(context, R.color.red_cinnabar));
			holder.type.setText(R.string.transaction_debit);
		} else {
			holder.amount.setTextColor(ContextCompat.getColor(context, R.color.green));
			holder.type.setText(R.string.transaction_credit);
		}

		// set amount split for All transactions
		if (mTransactionType == null) {
			holder.splitDetails.setText(
					context.getString(R.string.transaction_split_template,
							(int) Math.abs(transactionData.getAmountReal()),
							(int) Math.abs(transactionData.getAmountVirtual())));
			holder.splitDetails.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getItemCount() {
		// Returns 0 until one of the setters has run.
		return mTransactionDataList == null ? 0 : mTransactionDataList.size();
	}

	protected static class ViewHolder extends RecyclerView.ViewHolder {

		TextView date;
		TextView amount;
		TextView reason;
		TextView balance;
		TextView type;
		TextView splitDetails;

		/**
		 * The type argument is not read; it shadows the field of the same name, which is why the
		 * field is assigned through this.type below.
		 */
		public ViewHolder(View view, int type) {
			super(view);
			date = (TextView) view.findViewById(R.id.tv_date);
			amount = (TextView) view.findViewById(R.id.tv_amount);
			reason = (TextView) view.findViewById(R.id.tv_description);
			balance = (TextView) view.findViewById(R.id.tv_balance_amount);
			this.type = (TextView) view.findViewById(R.id.tv_type);
			splitDetails = (TextView) view.findViewById(R.id.tv_amount_split);
		}
	}
}
