/*
 * Shows selectable value packs, each with a check box, and keeps the chosen positions in
 * mSelectedPosition. A tap on the row or its check box toggles that position through onSelected,
 * which then reports it to the callback. setPrevSelected replays earlier choices through the same
 * toggle.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calnovo.customer.R;
import com.calnovo.customer.models.corporate_pass.OfferingDetail;

import java.util.ArrayList;
import java.util.List;

public class ValuePackAdapter extends BaseAdapter {
    Context mContext;
    List<OfferingDetail.ValuePack> mValuePacks;
    /**
     * This holds positions, not packs, so the selection is tied to list order.
     */
    ArrayList<Integer> mSelectedPosition = new ArrayList<>();
    ValuePackSelectCallback mValuePackSelectCallback;

    public ValuePackAdapter(Context mContext, List<OfferingDetail.ValuePack> valuePacks, ValuePackSelectCallback mValuePackSelectCallback) {
        this.mContext = mContext;
        this.mValuePacks = valuePacks;
        this.mValuePackSelectCallback = mValuePackSelectCallback;
    }

    @Override
    public int getCount() {
        return mValuePacks == null ? 0 : mValuePacks.size();
    }

    @Override
    public OfferingDetail.ValuePack getItem(int i) {
        return mValuePacks == null ? null : mValuePacks.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_monthly_pass_value_pack, viewGroup, false);
        }

        CheckBox selected = view.findViewById(R.id.selected);
        TextView offeringName = view.findViewById(R.id.offering_name);
        TextView rideCount = view.findViewById(R.id.rides);

        OfferingDetail.ValuePack valuePack = mValuePacks.get(i);

        offeringName.setText(valuePack.getName());
        rideCount.setText("(" + valuePack.getDescription() + ")");

        // The check box gets the view's selected state through setSelected, not its checked state.
        if (mSelectedPosition.contains(i)) {
            selected.setSelected(true);
        } else {
            selected.setSelected(false);
        }

        // Listeners are set again on each bind, so a recycled row always toggles the position it
        // now shows.
        selected.setOnClickListener(v -> onSelected(i));
        view.setOnClickListener(v -> onSelected(i));

        return view;
    }

    private void onSelected(int position) {
        if (mSelectedPosition.contains(position)) {
            // The Integer cast makes this remove the value rather than an index. With [3],
            // remove(3) on an int would look for index 3 and throw.
            mSelectedPosition.remove((Integer) position);
        } else {
            mSelectedPosition.add(position);
        }
        // The callback gets the position for both select and deselect, so this call alone does not
        // tell it which one happened.
        mValuePackSelectCallback.valuePackSelected(position);
    }

    public void setPrevSelected(ArrayList<Integer> prevSelected) {
        // Each entry toggles, so duplicates cancel out: [2, 2] leaves 2 unselected and fires the
        // callback twice.
        for(int position : prevSelected) {
            onSelected(position);
        }
    }

    public interface ValuePackSelectCallback {
        void valuePackSelected(int position);
    }
}
