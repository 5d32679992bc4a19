/*
 * Lists stored cards with a brand icon and lets one row at a time expand a CVV field and a proceed
 * button. Tapping a different row records its position in selectedCard and rebinds every row, so
 * only that row opens; tapping the selected row toggles its panel in place. Proceed needs a
 * network connection and a CVV of at least 3 characters. It then writes the CVV into the
 * CardDetail and starts MakePaymentActivity for a result from the hosting activity, passing the
 * amount given at construction.
 */
package com.calnovo.customer.payments;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnovo.customer.R;
import com.calnovo.customer.activities.Intents;
import com.calnovo.utils.NetworkUtils;
import com.calnovo.widget.ToastFactory;

import java.util.List;

public class CardRecyclerAdapter extends RecyclerView.Adapter<CardRecyclerAdapter.MyViewHolder> {
    private static final String TAG = "CardRecyclerAdapter";
    private Activity activity;
    private List<CardDetail> cardsList;
    private LayoutInflater inflater;
    int amount;
    /**
     * Position of the expanded row, or -1 when none is open. It outlives individual binds, so
     * recycled views follow it.
     */
    int selectedCard = -1;

    public CardRecyclerAdapter(Activity activity, List<CardDetail> cards, int amount) {
        this.activity = activity;
        this.cardsList = cards;
        this.amount = amount;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView icCard;
        public TextView cardNameTv;
        public EditText cvvEt;
        public TextView cvvErrorTv;
        public Button proceedBtn;
        public RelativeLayout cardTitleLayout;
        public LinearLayout cvvProceedLayout;
        public View cardDivider;

        public MyViewHolder(View view) {
            super(view);
            cvvProceedLayout = (LinearLayout) view.findViewById(R.id.cvv_proceed_layout);
            cardTitleLayout = (RelativeLayout) view.findViewById(R.id.card_title_layout);
            icCard = (ImageView) view.findViewById(R.id.ic_card);
            cardNameTv = (TextView) view.findViewById(R.id.card_name);
            cvvEt = (EditText) view.findViewById(R.id.cvv_et);
            proceedBtn = (Button) view.findViewById(R.id.proceed_btn);
            cardDivider = view.findViewById(R.id.card_divider);
            cvvErrorTv = (TextView) view.findViewById(R.id.cvv_error_tv);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_credit_debit_card, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final CardDetail card = cardsList.get(position);
        holder.cardNameTv.setText(card.getCardNumber());
        String cardBrand = card.getCardBrand();
        // Brands are matched case-insensitively. An unknown or null brand clears the icon so a
        // recycled view does not keep the previous card's image.
        if ("VISA".equalsIgnoreCase(cardBrand)) {
            holder.icCard.setImageResource(R.drawable.ic_visa);
        } else if ("MASTERCARD".equalsIgnoreCase(cardBrand)) {
            holder.icCard.setImageResource(R.drawable.ic_mastercard);
        } else if ("MAESTRO".equalsIgnoreCase(cardBrand)) {
            holder.icCard.setImageResource(R.drawable.ic_maestro);
        } else if ("RUPAY".equalsIgnoreCase(cardBrand)) {
            holder.icCard.setImageResource(R.drawable.ic_rupay);
        } else if ("AMEX".equalsIgnoreCase(cardBrand)) {
            holder.icCard.setImageResource(R.drawable.ic_amex);
        } else if ("DINERS".equalsIgnoreCase(cardBrand)) {
            holder.icCard.setImageResource(R.drawable.ic_diners_club);
        } else {
            holder.icCard.setImageDrawable(null);
        }

        // The first row hides its divider.
        if (position == 0) {
            holder.cardDivider.setVisibility(View.GONE);
        } else {
            holder.cardDivider.setVisibility(View.VISIBLE);
        }

        if (selectedCard > -1 && selectedCard == position) {
            holder.cvvProceedLayout.setVisibility(View.VISIBLE);
        } else {
            holder.cvvProceedLayout.setVisibility(View.GONE);
        }
        // Every bind clears the CVV and its error, so selecting another card, which rebinds all
        // rows, wipes anything typed.
        holder.cvvEt.setText("");
        holder.cvvErrorTv.setVisibility(View.GONE);
        // Caps the CVV at the brand's security code length from CardType. setFilters replaces any
        // filter left on a recycled view.
        CardType cardType = CardType.forCardName(card.getCardBrand());
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(cardType.getSecurityCodeLength());
        holder.cvvEt.setFilters(filterArray);
        holder.cvvEt.invalidate();

        holder.cardTitleLayout.setOnClickListener(view -> {
            if (position == selectedCard) {
                if (holder.cvvProceedLayout.getVisibility() == View.VISIBLE) {
                    holder.cvvProceedLayout.setVisibility(View.GONE);
                } else {
                    holder.cvvProceedLayout.setVisibility(View.VISIBLE);
                }
            } else {
                selectedCard = position;
                notifyDataSetChanged();
            }

        });

        holder.proceedBtn.setOnClickListener(view -> {
            if (NetworkUtils.isConnected(activity)) {
                // Accepts 3 or more characters; the upper limit comes from the length filter.
                if (holder.cvvEt.getText() != null && holder.cvvEt.getText().toString().length() >= 3) {
                    card.setCardSecurityCode(holder.cvvEt.getText().toString());
                    Intent intent = new Intent(activity, MakePaymentActivity.class);
                    intent.putExtra("recharge_amount", amount);
                    intent.putExtra("is_card_payment", true);
                    intent.putExtra("card_detail", card);
                    // Started from the activity, so the result arrives in the activity's
                    // onActivityResult, not in this adapter.
                    activity.startActivityForResult(intent, Intents.MAKE_PAYMENT_ACTIVITY);
                } else {
                    holder.cvvErrorTv.setVisibility(View.VISIBLE);
                }
            } else {
                ToastFactory.showErrorToast(activity, R.string.no_internet_connection);
            }
        });

    }

    @Override
    public int getItemCount() {
        return cardsList.size();
    }
}
