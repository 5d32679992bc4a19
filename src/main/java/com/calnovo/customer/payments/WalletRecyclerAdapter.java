package com.calnovo.customer.payments;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.widget.ToastFactory;

import java.util.List;

/**
 * Lists the wallets the customer can recharge with, one row each with the wallet's label and its
 * first offer. Tapping a row opens MakePaymentActivity for that wallet with request code 601, the
 * same as CardRecyclerAdapter.
 */
public class WalletRecyclerAdapter extends RecyclerView.Adapter<WalletRecyclerAdapter.MyViewHolder> {
    private Activity activity;
    private WalletOptions walletOptions;
    private List<WalletOptions.WalletTypes> walletsList;
    int amount;

    public WalletRecyclerAdapter(Activity activity, WalletOptions walletOptions,
                                 List<WalletOptions.WalletTypes> wallets, int amount) {
        this.activity = activity;
        this.walletOptions = walletOptions;
        this.walletsList = wallets;
        this.amount = amount;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView walletNameTv;
        public ImageView walletIv;
        public RadioButton selected;

        public MyViewHolder(View view) {
            super(view);
            walletNameTv = (TextView) view.findViewById(R.id.payment_text);
            walletIv = (ImageView) view.findViewById(R.id.payment_image);
            selected = (RadioButton) view.findViewById(R.id.selected);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_option, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final WalletOptions.WalletTypes wallet = walletsList.get(position);
        // The label is followed by the wallet's first offer, when it has one.
        String text = wallet.getLabel();
        if (wallet.getWalletOffersList() != null && wallet.getWalletOffersList().size() > 0
                && !TextUtils.isEmpty(wallet.getWalletOffersList().get(0).getMessage())) {
            text = text + "<br/><small>" + wallet.getWalletOffersList().get(0).getMessage() + "</small>";
        }
        holder.walletNameTv.setText(Html.fromHtml(text));
        holder.walletIv.setVisibility(View.GONE);
        holder.selected.setVisibility(View.GONE);

        holder.itemView.setOnClickListener(view -> {
            if (NetworkUtils.isConnected(activity)) {
                Intent intent = new Intent(activity, MakePaymentActivity.class);
                intent.putExtra("recharge_amount", amount);
                intent.putExtra("is_wallet_payment", true);
                intent.putExtra("wallet_detail", wallet);
                // A wallet without its own path is paid through the section's path.
                if (walletOptions != null) {
                    intent.putExtra("payment_path", walletOptions.getPaymentPath());
                }
                activity.startActivityForResult(intent, Intents.MAKE_PAYMENT_ACTIVITY);
            } else {
                ToastFactory.showErrorToast(activity, R.string.no_internet_connection);
            }
        });
    }

    @Override
    public int getItemCount() {
        return walletsList.size();
    }
}
