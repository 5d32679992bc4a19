/*
 * Shows a list of plain-text timing lines that cannot be tapped. Its data is replaced as a whole
 * through swapData.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.R;

import java.util.List;

public class TimingsAdapter extends ArrayAdapter<String> {
    @Inject
    public TimingsAdapter(Context context) {
        // Resource 0 is never used, because getView inflates item_timings itself.
        super(context, 0);
    }

    @Inject
    private LayoutInflater inflater;

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.item_timings, parent, false);
        }
        // The root of item_timings is cast straight to TextView, so that layout must have a
        // TextView as its root.
        TextView tv = (TextView) convertView;
        tv.setText(getItem(position));
        return tv;
    }

    public void swapData(List<String> data) {
        clear();
        if(data != null) {
            addAll(data);
            notifyDataSetChanged();
        }
    }
}
