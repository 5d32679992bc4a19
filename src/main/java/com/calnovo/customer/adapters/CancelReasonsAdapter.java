/*
 * Lists cancel reasons as text rows and highlights, green with white text, the one whose text
 * equals the chosen reason. One click listener from the caller handles every row and reads the
 * row's position from a view tag.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnovo.customer.R;

import java.util.List;

public class CancelReasonsAdapter extends android.widget.BaseAdapter {

    private Context mContext;
    private List<String> mReasons;
    private View.OnClickListener mOnClickListener;
    /**
     * Matched by string equality, so two identical reasons would both be highlighted; null means
     * none is chosen.
     */
    private String mSelectedReason;

    public CancelReasonsAdapter(Context context, List<String> list, View.OnClickListener onClickListener) {
        mContext = context;
        mReasons = list;
        mOnClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        return mReasons.size();
    }

    @Override
    public String getItem(int i) {
        return mReasons.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        final String model = getItem(i);
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_cancel_reason, parent, false);
        }
        // The position is stored with the text view's id as the tag key, so the shared listener
        // can tell which row was tapped.
        view.setTag(R.id.tv_reason,i);
        TextView txtreason = view.findViewById(R.id.tv_reason);
        txtreason.setText(model);

        // Both branches set background and text color, since a recycled view may still carry
        // another row's highlight.
        if(mSelectedReason == null || !model.equals(mSelectedReason)){
            view.setBackgroundResource(R.color.white);
            txtreason.setTextColor(ContextCompat.getColor(mContext, R.color.black));
        }else {
            view.setBackgroundResource(R.color.green);
            txtreason.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        }
        view.setOnClickListener(mOnClickListener);
        return view;

    }


    /**
     * Only stores the value; rows show it when they are next drawn, for example after
     * notifyDataSetChanged.
     */
    public void setSelectedReason(String selectedReason){
        mSelectedReason = selectedReason;
    }
}
