/*
 * Lists cities with the first phone number of each. Tapping a row opens the dialer with that
 * number and closes the hosting popup activity. The constructor casts its context to
 * PhoneListPopupActivity, so only that activity can host the adapter. setPhoneList appends to the
 * held list and refreshes, so repeated calls add up.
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
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.PhoneListPopupActivity;
import com.calnovo.customer.models.CityDetail;

import java.util.ArrayList;
import java.util.List;

public class PhoneListAdapter extends ArrayAdapter<CityDetail> {

    private Context context;

    private ArrayList<CityDetail> mCityDetails = new ArrayList<>();
    private final PhoneListPopupActivity phoneListPopupActivity;

    @Inject
    public PhoneListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);

        this .context = context;
        this .phoneListPopupActivity = (PhoneListPopupActivity) context;
    }

    public void setPhoneList(List<CityDetail> cityDetails) {
        // Appends instead of replacing, so passing the same list twice shows every city twice.
        mCityDetails.addAll(cityDetails);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCityDetails != null ? mCityDetails.size() : 0;
    }

    @Override
    public CityDetail getItem(int index) {
        // Reads the adapter's own list, not ArrayAdapter's internal one, which stays empty.
        return mCityDetails.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_phone_list, parent, false);
        }

        TextView cityTextView = convertView.findViewById(R.id.city_tv);
        TextView phoneNumberTextView = convertView.findViewById(R.id.phone_number_tv);

        CityDetail cityDetail = mCityDetails.get(position);
        if(cityDetail != null) {
            List<String> phoneNumbers = cityDetail.getPhoneNumbers();
            // Only the first number is shown and dialed. A city with no numbers gets blank text
            // and no listener, so a recycled row cannot dial the previous city's number.
            if(phoneNumbers.size() > 0) {
                String phoneNumber = phoneNumbers.get(0);
                cityTextView.setText(cityDetail.getName());
                phoneNumberTextView.setText(phoneNumber);

                // Opens the dialer first, then finishes the popup so it does not stay open behind
                // the dialer.
                convertView.setOnClickListener(v -> {
                    Intents.openDialer(context, phoneNumber);
                    if(phoneListPopupActivity != null) {
                        phoneListPopupActivity.finish();
                    }
                });
            } else {
                cityTextView.setText(null);
                phoneNumberTextView.setText(null);
                convertView.setOnClickListener(null);
            }
        }

        return convertView;
    }

}
