/*
 * Lists wallet top-up packages as cards showing the bonus percentage, name and description.
 * Tapping a card first checks for a network connection, then checks that the package price is not
 * below estimatedValue. It then logs a recharge-start event to both analytics services and opens
 * PaymentMethodActivity for a result, passing the package price.
 */
package com.calnovo.customer.adapters.wallet;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnovo.customer.MyWebengage;
import com.calnovo.customer.R;
import com.calnovo.customer.models.wallet.WalletPackage;
import com.calnovo.customer.payments.AddMoneyActivity;
import com.calnovo.customer.payments.PaymentMethodActivity;
import com.calnovo.customer.utils.MyFirebaseAnalaytics;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.widget.ToastFactory;

import java.util.List;

public class WalletPackagesAdapter extends RecyclerView.Adapter<WalletPackagesAdapter.MyViewHolder> {

    private List<WalletPackage> bonusPackages;
    /**
     * Held as an Activity because the tap handler calls startActivityForResult on it.
     */
    private Activity context;
    private int estimatedValue;


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView percentageTv, rpInfoTitle, rpInfoMsg;
        public CardView offerCardLayout;

        public MyViewHolder(View view) {
            super(view);
            percentageTv = (TextView) view.findViewById(R.id.percentage_tv);
            rpInfoTitle = (TextView) view.findViewById(R.id.rp_info_title);
            rpInfoMsg = (TextView) view.findViewById(R.id.rp_info_msg);
            offerCardLayout = (CardView) view.findViewById(R.id.offer_card_layout);
        }
    }

    /**
     * context is an AddMoneyActivity (its add-money text follows the tapped package) or the wallet
     * top-up screen. An estimatedValue of -1 turns off the minimum price check.
     */
    public WalletPackagesAdapter(Activity context, List<WalletPackage> bonusPackages, int estimatedValue) {
        this.context = context;
        this.bonusPackages = bonusPackages;
        this.estimatedValue = estimatedValue;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_vertical_wallet_payment, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final WalletPackage wp = bonusPackages.get(position);
        // The percentage is shown as a plain integer followed by "%", for example "10%".
        holder.percentageTv.setText(Integer.toString(wp.getExtraCreditsPercentage()) + "%");
        holder.rpInfoTitle.setText(wp.getName());
        holder.rpInfoMsg.setText(wp.getDescription());

        // Each bind installs a new listener bound to this position's package, replacing the one
        // left by a recycled row.
        holder.offerCardLayout.setOnClickListener(view -> {
            if (!NetworkUtils.isConnected(context)) {
                ToastFactory.showErrorToast(context, R.string.no_internet_connection);
            } else {
                // Any negative estimatedValue fails the first test and skips the check. With
                // estimatedValue 500, a package priced 300 shows the error toast, while one priced
                // exactly 500 goes through, because only a strictly greater estimate is rejected.
                if (estimatedValue > -1 && estimatedValue > wp.getPrice())
                    ToastFactory.generateStatic(context, context.getString(R.string.error_amount_less)).show();
                else {
                    // Logs analytics and updates the add-money text (on AddMoneyActivity) before the
                    // payment screen starts.
                    MyFirebaseAnalaytics.logFirebaseRechargeInitiateEvent(context, wp.getPrice());
                    MyWebengage.logRechargeInitiateWebEngageEvent(wp.getPrice(), wp.getName());
                    // Only an AddMoneyActivity host gets the price and virtual price of the tapped
                    // package; other hosts skip this step.
                    if (context instanceof AddMoneyActivity)
                        ((AddMoneyActivity) context).updateAddAmountString(wp.getPrice(), wp.getVirtualPrice());
                    Intent intent = new Intent(context, PaymentMethodActivity.class);
                    // The price is sent under the "recharge_amount" extra.
                    intent.putExtra("recharge_amount", wp.getPrice());
                    // Request code 602 comes back to the hosting Activity's onActivityResult when
                    // the payment screen finishes.
                    context.startActivityForResult(intent, 602);
                }
            }

        });

    }

    @Override
    public int getItemCount() {
        // The package list must be non-null, because its size is read directly.
        return bonusPackages.size();
    }
}
