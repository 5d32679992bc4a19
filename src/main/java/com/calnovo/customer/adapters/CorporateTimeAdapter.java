/*
 * Lists corporate pass pickup times as rows with a radio button and keeps one chosen position. A
 * tap on a row or on its button goes through onSelected, which records the position and tells the
 * callback only when the choice changes. setPrevSelected uses the same path to restore an earlier
 * choice.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calnovo.customer.R;
import com.calnovo.customer.activities.ActiveSubscriptionActivity;
import com.calnovo.customer.models.corporate_pass.CorporatePassTime;

import java.util.ArrayList;
import java.util.List;

public class CorporateTimeAdapter extends android.widget.BaseAdapter {

    CorporatePassTimeSelectCallback mCorporatePassTimeSelectCallback;
    List<CorporatePassTime> mCorporatePassTimes;
    Context mContext;
    ArrayList<Integer> mSelectedPosition = new ArrayList<>();
    /**
     * Chosen row, or -1 when none is chosen.
     */
    private int selectedPos = -1;

    public CorporateTimeAdapter(Context context, List<CorporatePassTime> corporatePassTimes, CorporatePassTimeSelectCallback callback) {
        mContext = context;
        mCorporatePassTimes = corporatePassTimes;
        mCorporatePassTimeSelectCallback = callback;
    }

    @Override
    public int getCount() {
        return mCorporatePassTimes == null ? 0 : mCorporatePassTimes.size();
    }

    @Override
    public CorporatePassTime getItem(int i) {
        return mCorporatePassTimes == null ? null : mCorporatePassTimes.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_corporate_pass_time, parent, false);
        }
        final RadioButton radioButton = (RadioButton) view.findViewById(R.id.selected);
        TextView offeringNametext = (TextView) view.findViewById(R.id.offering_name);
        // Reads the list directly; getView is reached only when getCount is above zero, so the
        // list is non-null here.
        offeringNametext.setText(ActiveSubscriptionActivity.displayTime(mCorporatePassTimes.get(i).getPickupTime()));

        // Each row sets its checked state explicitly so that a recycled view does not keep another
        // row's check.
        if (selectedPos == i) {
            radioButton.setChecked(true);
        } else
            radioButton.setChecked(false);
        radioButton.setOnClickListener((v) -> onSelected(i));
        view.setOnClickListener((v) -> onSelected(i));
        return view;
    }

    /**
     * No redraw is requested here, so other rows show the new choice only when they are next
     * bound.
     */
    private void onSelected(int pos) {
        if (selectedPos != pos) {
            selectedPos = pos;
            mCorporatePassTimeSelectCallback.corporatePassTimeSelected(pos);
        }

    }

    /**
     * With nothing chosen, passing 2 sets selectedPos to 2 and the callback receives 2; passing 2
     * again does nothing.
     */
    public void setPrevSelected(int position) {
        onSelected(position);
    }

    public interface CorporatePassTimeSelectCallback {
        void corporatePassTimeSelected(int index);
    }
}
