/*
 * Lists monthly pass offerings as radio-button rows and reports the user's single choice through a
 * callback. getView reuses or inflates a row, hides the price views, and fills in the month name
 * and the pass date range. It checks the radio button only when the row's position equals
 * selectedPos. Both the radio button and the whole row route taps to onSelected, which updates
 * selectedPos and notifies the callback only when the position actually changes. setPrevSelected
 * restores an earlier choice through the same path, so the callback also fires for it.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnovo.customer.R;
import com.calnovo.customer.models.OfferingMonth;
import com.calnovo.utils.DateUtils;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class MonthlyOfferingAdapter extends BaseAdapter {

    Context mContext;
    List<OfferingMonth.MonthList> mOfferingMonths;
    /**
     * -1 means no offering is selected, so no row is checked until a tap or setPrevSelected.
     */
    int selectedPos = -1;
    MonthlyOfferingSelectCallback mMonthlyOfferingSelectCallback;

    public MonthlyOfferingAdapter(Context context,  List<OfferingMonth.MonthList> offeringMonths, MonthlyOfferingSelectCallback monthlyOfferingSelectCallback) {
        mContext = context;
        mOfferingMonths = offeringMonths;
        mMonthlyOfferingSelectCallback = monthlyOfferingSelectCallback;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so getView is never asked for a row in that case.
        return mOfferingMonths == null ? 0 : mOfferingMonths.size();
    }

    @Override
    public OfferingMonth.MonthList getItem(int position) {
        return mOfferingMonths == null ? null : mOfferingMonths.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so every view state below is set again on each call
        // rather than assumed.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_corporate_pass_addons_monthly_offering, parent, false);
        }

        RadioButton selectedRbn = (RadioButton) convertView.findViewById(R.id.selected);
        TextView offeringMonthTextView = (TextView) convertView.findViewById(R.id.offering_month);
        RelativeLayout displayedPriceLayout = (RelativeLayout) convertView.findViewById(R.id.displayed_price_rl);
        TextView displayedPrice = (TextView) convertView.findViewById(R.id.displayed_price_tv);
        TextView priceTextView = (TextView) convertView.findViewById(R.id.price);
        TextView offeringStartDateTextView = (TextView) convertView.findViewById(R.id.offering_start_date);

        priceTextView.setVisibility(View.GONE);
        displayedPriceLayout.setVisibility(View.GONE);
        displayedPrice.setVisibility(View.GONE);

        OfferingMonth.MonthList offeringMonth = mOfferingMonths.get(position);

        // The start and end dates are wrapped in Joda DateTime and converted back to
        // java.util.Date for the DateUtils formatters.
        DateTime passStartDate = new DateTime(offeringMonth.getPassStartDate());
        DateTime passEndDate = new DateTime(offeringMonth.getPassEndDate());
        offeringMonthTextView.setText(DateUtils.formatMonthYearString(new Date(passStartDate.getMillis())));
        offeringStartDateTextView.setText(mContext.getResources().getString(R.string.from_to_date,DateUtils.formatDisplayString(passStartDate.toDate()), DateUtils.formatDisplayString(passEndDate.toDate())));

        if (selectedPos == position) {
            selectedRbn.setChecked(true);
        } else {
            selectedRbn.setChecked(false);
        }

        // The listeners capture this call's position, so a recycled row always reports the
        // position it was last bound to.
        selectedRbn.setOnClickListener(view -> onSelected(position));
        convertView.setOnClickListener(view -> onSelected(position));

        return convertView;
    }

    private void onSelected(int position) {
        // Repeated taps on the already selected row are ignored, so the callback fires once per
        // change of selection.
        if (selectedPos != position) {
            selectedPos = position;
            mMonthlyOfferingSelectCallback.monthlyOfferingSelected(position);
        }
    }

    /**
     * Passing the current selectedPos does nothing, since onSelected skips unchanged positions.
     */
    public void setPrevSelected(int selectedPos) {
        onSelected(selectedPos);
    }

    public interface MonthlyOfferingSelectCallback {
        void monthlyOfferingSelected(int position);
    }
}
