/*
 * Renders subscription plans as list rows: name, price, a validity and rides line, a description,
 * and a detail list built in code. Taps on Pay are reported by position through PayCallback. The
 * adapter keeps its own list and overrides getCount and getItem, so ArrayAdapter's internal
 * storage is not used. The detailLayout field points to the container of the row most recently
 * bound, and configureDetailList and addView write into it, so they must run right after getView
 * sets it.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.models.FareBreakup;
import com.calnovo.customer.models.wallet.WalletSubscription;
import com.calnovo.utils.TimeUtils;

import java.util.ArrayList;

public class PlanAdapter extends ArrayAdapter<WalletSubscription> {
    /**
     * Replaced by the constructor argument, which may be null, in which case getCount returns 0.
     */
    private ArrayList<WalletSubscription> mWalletSubscriptionArrayList = new ArrayList<>();
    private Context context;
    PayCallback mPayCallback;

    @Inject
    private PreferencesStorage preferencesStorage;
    /**
     * Reassigned for each row in getView, so it holds only the current row's detail container.
     */
    private LinearLayout detailLayout;

    public PlanAdapter(Context context, ArrayList<WalletSubscription> mWalletSubscriptionArrayList, PayCallback payCallback) {
        super(context, android.R.layout.simple_list_item_1);
        this.context = context;
        this.mWalletSubscriptionArrayList = mWalletSubscriptionArrayList;
        mPayCallback = payCallback;
    }

    @Override
    public int getCount() {
        return mWalletSubscriptionArrayList == null ? 0 : mWalletSubscriptionArrayList.size();
    }

    @Override
    public WalletSubscription getItem(int position) {
        return mWalletSubscriptionArrayList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.item_plan, parent, false);
        }
        WalletSubscription subscription = mWalletSubscriptionArrayList.get(position);
        TextView name = (TextView) view.findViewById(R.id.name);
        detailLayout = (LinearLayout) view.findViewById(R.id.detail_container);
        TextView price = (TextView) view.findViewById(R.id.subsciption_cost);
        TextView validity = (TextView) view.findViewById(R.id.tv_day_ride);
        Button payButton = (Button) view.findViewById(R.id.pay_button);
        TextView description = (TextView) view.findViewById(R.id.tv_description);

        name.setText(subscription.getName());

        // The fare breakup base fare replaces the price when a breakup exists, and the result is
        // truncated to an int; for example a price of 499.9 with no breakup shows "499", and a
        // base fare of 350 with the onward flag shows "350 onwards".
        double subscriptionPrice = subscription.getPrice();
        FareBreakup fareBreakup = subscription.getFareBreakup();
        if (fareBreakup != null) {
            subscriptionPrice = fareBreakup.getBaseFare();
        }
        String priceString = String.valueOf((int) subscriptionPrice);
        if (subscription.isOnwardPrice())
            priceString += " onwards";
        price.setText(priceString);
        description.setText(subscription.getDescription());

        validity.setText(configureDayRidesText(subscription));
        // Relies on detailLayout having been set a few lines above for this row.
        configureDetailList(subscription);

        // The lambda captures this bind's position, and a reused row gets a new listener each time
        // it is bound.
        payButton.setOnClickListener(view1 -> {
            mPayCallback.payNow(position);
        });

        return view;
    }

    /**
     * Clears the container first, so a reused row doesn't pile up lines. Routes and timings are
     * always shown, falling back to the all-routes and all-timings strings; the other lines appear
     * only when their flag is set or their value is nonzero.
     */
    private void configureDetailList(WalletSubscription subscription) {

        detailLayout.removeAllViews();

        String routes = subscription.getRoutes();
        if (routes == null) routes = context.getString(R.string.all_routes);
        addView(Html.fromHtml("<b>" + context.getString(R.string.subscription_text8) + ":</b> " + routes));

        String timings = subscription.getTimings();
        if (timings == null) timings = context.getString(R.string.all_timings);
        addView(Html.fromHtml("<b>" + context.getString(R.string.subscription_text7) + ":</b> " + timings));

        if (subscription.isMultiple_ticket()) {
            addView(Html.fromHtml("<b>" + context.getString(R.string.subscription_text4) + ":</b> Yes"));
        }

        if (subscription.getDiscount() != 0) {
            addView(Html.fromHtml("<b>" + context.getString(R.string.subscription_text2) + ":</b> " + subscription.getDiscount() + "%"));
        }
        if (subscription.getPriorBookingTime() != 0) {
            addView(Html.fromHtml("<b>" + context.getString(R.string.subscription_text3) + ":</b> " + TimeUtils.getBookingTimeString(subscription.getPriorBookingTime())));
        }
        if (subscription.getCancellationCharge() != 0) {
            addView(Html.fromHtml("<b>" + context.getString(R.string.subscription_text5) + ":</b> " + context.getString(R.string.Rs) + subscription.getCancellationCharge()));
        }
    }

    private void addView(Spanned text) {
        TextView textView = new TextView(context);
        // setPadding takes raw pixels, so this is 5px above and below.
        int verticalPadding = 5;
        textView.setPadding(0, verticalPadding, 0, verticalPadding);
        textView.setText(text);
        detailLayout.addView(textView);
    }

    /**
     * With validity V and not a membership: 10 rides gives "V/10 Rides", 1 ride gives "V/1 Ride",
     * and unlimited == 1 gives "V/Unlimited rides". A membership shows only V, and empty validity
     * drops V and the slash.
     */
    private String configureDayRidesText(WalletSubscription subscription) {
        String dayValidity = "";
        if (!TextUtils.isEmpty(subscription.getValidityString())) {
            dayValidity += subscription.getValidityString();
        }
        if (!TextUtils.isEmpty(subscription.getValidityString()) && !subscription.isMembershipType()) {
            dayValidity += "/";
        }
        if (!subscription.isMembershipType()) {
            if (subscription.getUnlimited() == 1) {
                dayValidity += "Unlimited rides";
            } else {
                dayValidity += subscription.getTotalRides() + " Ride";
                if (subscription.getTotalRides() > 1) dayValidity += "s";
            }
        }
        return dayValidity;
    }

    public interface PayCallback {
        void payNow(int position);
    }
}
