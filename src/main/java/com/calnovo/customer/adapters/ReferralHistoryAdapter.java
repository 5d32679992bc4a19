/*
 * Shows referred users with their name and join date, plus a status line that depends on whether
 * their first ride has been taken. If it has, the credit amount is coloured green and an expiry
 * date is shown; if not, the pending credit amount is shown and the expiry view is hidden. Times
 * arrive as Unix seconds and are converted to milliseconds before formatting.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnovo.customer.R;
import com.calnovo.customer.models.Referral;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ReferralHistoryAdapter extends BaseAdapter {

    private Context mContext;
    private List<Referral> mReferrals;

    public ReferralHistoryAdapter(Context context, List<Referral> referrals) {
        mContext = context;
        mReferrals = referrals;
    }

    @Override
    public int getCount() {
        return mReferrals == null ? 0 : mReferrals.size();
    }

    @Override
    public Referral getItem(int position) {
        // Returns null for a null list, but getCount is then 0, so getView is not asked for rows.
        return mReferrals == null ? null : mReferrals.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_referral_history, parent, false);
        }

        TextView referrerName = (TextView) view.findViewById(R.id.referral_name);
        TextView joinDate = (TextView) view.findViewById(R.id.referral_join_date);
        TextView rideStatus = (TextView) view.findViewById(R.id.tv_ride_status);
        TextView expiry = (TextView) view.findViewById(R.id.tv_expiry);

        Referral referral = getItem(position);

        if (referral.isFirstRideTaken()) {
            joinDate.setText(getDate(referral.getJoiningTime()));
            referrerName.setText(referral.getName());

            // Credits are truncated to an int and used both in the text and to find where the
            // green span starts.
            int credits = (int) referral.getReferralAmount();
            String statusText = mContext.getString(R.string.ride_taken_template, String.valueOf(credits), getDate(referral.getRideTakenTime()));
            // indexOf finds the first place the digits occur, and the span then runs to a fixed 14
            // characters past the end of the digits.
            int startIndex = statusText.indexOf(String.valueOf(credits));

            Spannable content = new SpannableString(statusText);
            content.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.green)), startIndex,
                    startIndex + String.valueOf(credits).length() + 14, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            rideStatus.setText(content);
            // Visibility is set in both branches because rows are reused.
            expiry.setVisibility(View.VISIBLE);
            expiry.setText(mContext.getString(R.string.credits_expiry_template, getExpiryDate(referral.getRideTakenTime())));
        } else {
            joinDate.setText(getDate(referral.getJoiningTime()));
            referrerName.setText(referral.getName());
            rideStatus.setText(mContext.getString(R.string.ride_not_taken_yet_template, (int) referral.getReferralAmount()));
            expiry.setVisibility(View.GONE);
        }

        return view;
    }

    private String getDate(long unixTime) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        // Seconds are multiplied by 1000; for example 0 formats as "01 Jan 1970" in a UTC time
        // zone.
        calendar.setTimeInMillis(unixTime * 1000);
        return DateFormat.format("dd MMM yyyy", calendar).toString();
    }

    /*
        Credits from rides taken before the cutoff expire on 31 March 2016.
     */
    private String getExpiryDate(long referralTakenTime) {
        if (referralTakenTime < 1456770600L)
            return "31 Mar 2016";

        // Otherwise the expiry is one calendar month after the ride; Calendar.add clamps the day,
        // so day 31 followed by a 30-day month gives day 30.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(referralTakenTime * 1000);
        calendar.add(Calendar.MONTH, 1); // 1 month later
        return DateFormat.format("dd MMM yyyy", calendar).toString();

    }

    /**
     * Adopts the list by reference without copying; null shows an empty list.
     */
    public void updateList(List<Referral> referrals) {
        mReferrals = referrals;
        notifyDataSetChanged();
    }
}
