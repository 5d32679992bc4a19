/*
 * Lists offerings as rows, each with a description, a ride count and a radio button, and lets the
 * user pick at most one. selectedPos holds the picked index, -1 for none, and getView checks only
 * the row at that index. A tap on the row or its radio button goes through onSelected, which
 * notifies the callback only when the selection changes, and setPrevSelected uses the same path to
 * restore an earlier choice.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calnovo.customer.R;
import com.calnovo.customer.models.corporate_pass.OfferingDetail;

import java.util.List;

public class OfferingAdapter extends BaseAdapter {

    Context mContext;
    List<OfferingDetail.Offering> mOfferings;
    int selectedPos = -1;
    OfferingSelectCallback mOfferingSelectCallback;

    public OfferingAdapter(Context mContext, List<OfferingDetail.Offering> mOfferings, OfferingSelectCallback offeringSelectCallback) {
        this.mContext = mContext;
        this.mOfferings = mOfferings;
        this.mOfferingSelectCallback = offeringSelectCallback;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be created before data arrives.
        return mOfferings == null ? 0 : mOfferings.size();
    }

    @Override
    public OfferingDetail.Offering getItem(int position) {
        return mOfferings == null ? null : mOfferings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_corporate_pass_addons_offering, parent, false);
        }

        RadioButton uiSelectedBox = convertView.findViewById(R.id.selected);
        TextView uiOfferingName = convertView.findViewById(R.id.offering_name);
        TextView uiRides = convertView.findViewById(R.id.rides);
        OfferingDetail.Offering offering = mOfferings.get(position);
        uiOfferingName.setText(offering.getDescription());
        // The ride count is formatted into the offering_rides_text string resource.
        uiRides.setText(mContext.getResources().getString(R.string.offering_rides_text, offering.getOfferingRides()));

        // The checked state is set on every call because convertView may be a recycled row checked
        // for another position.
        if (selectedPos == position) {
            uiSelectedBox.setChecked(true);
        } else {
            uiSelectedBox.setChecked(false);
        }
        uiSelectedBox.setOnClickListener(v -> onSelected(position));
        convertView.setOnClickListener(v -> onSelected(position));
        return convertView;
    }

    private void onSelected(int position) {
        // Picking the row that is already selected does not call the callback again.
        if (selectedPos != position) {
            selectedPos = position;
            mOfferingSelectCallback.offeringSelected(position);
        }
    }

    /**
     * Restores a selection, such as after the screen is rebuilt; the callback fires unless that
     * index is already selected.
     */
    public void setPrevSelected(int selectedpos) {
        onSelected(selectedpos);
    }

    public interface OfferingSelectCallback {
        void offeringSelected(int position);
    }
}
