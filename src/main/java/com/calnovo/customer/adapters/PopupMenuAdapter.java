/*
 * Lists city names in a popup, showing in green the one that matches, ignoring case, the preferred
 * city saved in shared preferences, and all others in black. Items live in ArrayAdapter's own
 * storage and are replaced through swapData. The inflater is field-injected, so injection must
 * happen before getView runs.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.R;

import java.util.List;

public class PopupMenuAdapter extends ArrayAdapter<String>{

    private SharedPreferences preferences;
    @Inject
    private LayoutInflater inflater;

    @Inject
    public PopupMenuAdapter(Context context) {
        super(context, 0);
        // The preferred city is read again on every getView, so a change to it shows on the next
        // redraw.
        preferences = context.getSharedPreferences("com.taxipixi.taxiexchange.login", Context.MODE_PRIVATE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A holder is created only when a row is inflated, and is then reused through the view
        // tag.
        if(view == null){
            view = inflater.inflate(R.layout.item_popup_menu_list, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.grayDivider = view.findViewById(R.id.gray_divider);
            view.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        String city= getItem(position);
        holder.title.setText(city);
        if(city.equalsIgnoreCase(preferences.getString("preferred_city", ""))){
            holder.title.setTextColor(getContext().getResources().getColor(R.color.green));
        } else {
            holder.title.setTextColor(getContext().getResources().getColor(R.color.black));
        }
        return view;
    }

    /**
     * The old items are always cleared, so a null argument leaves the list empty.
     */
    public void swapData(List<String> cities){
        clear();
        if(cities != null){
            addAll(cities);
            notifyDataSetChanged();
        }
    }

    private static class ViewHolder{
        TextView title;
        View grayDivider;
    }
}
