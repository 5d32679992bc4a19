/*
 * Shows payment options as rows with an icon, a label and a radio button, keeping one selected
 * position in selectedPos. A tap on either the row or its radio button goes through onSelected,
 * which records the position and calls the callback only when the choice changes. getView then
 * checks the radio only for the row at selectedPos. setPrevSelected restores an earlier choice
 * through the same path, so it also fires the callback.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calnovo.customer.R;
import com.calnovo.customer.models.PaymentOption;

import java.util.ArrayList;
import java.util.List;

public class PaymentOptionAdapter extends BaseAdapter {

    Context mContext;
    List<PaymentOption> mPaymentOptions;
    PaymentOptionSelectCallback mPaymentOptionSelectCallback;
    ArrayList<Integer> mSelectedPosition = new ArrayList<Integer>();
    /**
     * -1 means no option is selected, so no row's radio button is checked.
     */
    private int selectedPos = -1;

    public PaymentOptionAdapter(Context context, List<PaymentOption> paymentOptions, PaymentOptionSelectCallback paymentOptionSelectCallback) {
        this .mContext = context;
        this .mPaymentOptions = paymentOptions;
        this .mPaymentOptionSelectCallback = paymentOptionSelectCallback;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, giving zero rows.
        return mPaymentOptions == null ? 0 : mPaymentOptions.size();
    }

    @Override
    public PaymentOption getItem(int position) {
        return mPaymentOptions == null ? null : mPaymentOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_payment_option, parent, false);
        }

        final RadioButton radioButton = (RadioButton) view.findViewById(R.id.selected);
        final TextView popUpText = (TextView) view.findViewById(R.id.payment_text);
        final ImageView icon = (ImageView) view.findViewById(R.id.payment_image);
        final PaymentOption option = mPaymentOptions .get(position);

        popUpText.setText(option.getDisplayText());

        // A drawable value of 0 means the option has no icon, and the image view is then left as
        // it is.
        if (option .getDrawable() != 0) {
            icon.setImageDrawable(mContext.getResources().getDrawable(option.getDrawable()));
        }

        // The checked state is recomputed on every bind from selectedPos, so a recycled row never
        // keeps a check that belongs to another option.
        if(selectedPos == position){//Use for selecting Radio in onclick of Button
            radioButton.setChecked(true);
        }
        else{
            radioButton.setChecked(false);
        }

        radioButton.setOnClickListener(v -> onSelected(position));

        view.setOnClickListener(v -> onSelected(position));

        return view;
    }

    private void onSelected(int position) {
        // Repeated taps on the already-selected option do not call the callback again. This method
        // does not refresh the list, so other rows' radio buttons change only when getView runs
        // for them again.
        if(selectedPos != position){
            selectedPos = position;
            mPaymentOptionSelectCallback .paymentOptionSelected(position);
        }
    }

    public void setPrevSelected(int position) {
        onSelected(position);
    }

    public interface PaymentOptionSelectCallback {

        public void paymentOptionSelected(int position);

    }

}
