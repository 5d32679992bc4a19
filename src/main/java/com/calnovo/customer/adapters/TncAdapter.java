/*
 * Lists terms-and-conditions lines from a list the adapter holds itself, one item_tnc row per
 * string.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;

import java.util.List;

public class TncAdapter extends ArrayAdapter<String> {

    private Context context;

    @Inject
    private PreferencesStorage preferencesStorage;

    private List<String> mTncList;

    public TncAdapter(Context context, List<String> data) {
        // No data is passed to the superclass, and getCount and getItem read mTncList instead.
        // ArrayAdapter's add or clear would therefore not change what is shown.
        super(context, android.R.layout.simple_list_item_1);
        this.context = context;
        this.mTncList = data;
    }

    @Override
    public int getCount() {

        // A null list shows as empty rather than failing.
        return mTncList!=null ? mTncList.size() : 0;
    }

    @Override
    public String getItem(int i) {
        return mTncList.get(i);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_tnc, viewGroup, false);
        }
        // A recycled row keeps its views, and only the text is reset for the new position.
        TextView textView = view.findViewById(R.id.instruction_tv);
        textView.setText(mTncList.get(i));

        return view;
    }
}
