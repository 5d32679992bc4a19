/*
 * Shows one tab of a customer's trip history as a list of orders, or an empty-state panel with a
 * tab-specific message and a button that opens the new-booking screen. onCreateView reads the
 * order list and tab name from the arguments and then picks the view to show. The tab name is
 * compared with the previous and upcoming tab strings, and that comparison chooses both the empty
 * message and the paging rule. The scroll listener asks the hosting TripHistoryActivity for more
 * data, and refreshListViewItem swaps in a new list.
 */
package com.calnovo.customer.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calnovo.customer.PreferencesStorage;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.activities.Intents;
import com.calnovo.customer.activities.TripHistoryActivity;
import com.calnovo.customer.adapters.EndlessScrollListener;
import com.calnovo.customer.adapters.OrdersAdapter;
import com.calnovo.customer.analytics.Analytics;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.entity.Order;

import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboFragment;

public class OrdersListFragment extends RoboFragment {

    private static final String TAG = OrdersListFragment.class.getSimpleName();
    private TextView mNewRequestButton, mNoOderTv;
    private String tabName;
    @Inject
    private OrdersAdapter mOrdersAdapter = null;

    @Inject
    private PreferencesStorage mPreferencesStorage = null;

    @Inject
    private AnalyticsProvider mAnalyticsProvider = null;

    /**
     * Starts empty so the size checks still work when no arguments are given; otherwise replaced
     * by the argument list, and later refilled in place by refreshListViewItem.
     */
    private List<Order> orderList = new ArrayList<>();

    private ListView orderListView;

    private LinearLayout noBookingLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View childLayout = inflater.inflate(R.layout.fragment_order_list, null);
        orderListView = (ListView) childLayout.findViewById(R.id.order_list);
        noBookingLayout = (LinearLayout) childLayout.findViewById(R.id.no_bookings);

        mNewRequestButton = (TextView) childLayout.findViewById(R.id.tv_new_request_button);
        mNoOderTv = (TextView) childLayout.findViewById(R.id.tv_no_order);

        mNewRequestButton.setOnClickListener(view -> {
            mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.MYRIDES_NEW_BOOKING_CLICK);
            Intents.openNewBookingScreen(mPreferencesStorage, getActivity(), false);
        });

        // Must be read before the visibility decision below, which depends on both orderList and
        // tabName.
        Bundle bundle = getArguments();

        if (bundle != null) {
            orderList = bundle.getParcelableArrayList("order_list");
            tabName = bundle.getString("tab_name");
        }

        setListViewAdapterOrNoOrderLayoutVisibility();
        return childLayout;
    }

    /**
     * The empty panel appears only for an empty list on the previous or upcoming tab. Zero orders
     * on the upcoming tab shows the upcoming message and hides the list. Any other case, including
     * an empty list under another tab name, shows the list and wires the listeners.
     */
    private void setListViewAdapterOrNoOrderLayoutVisibility() {

        if (orderList.size() == 0 && tabName.equals(CalnovoApp.getInstance().getString(R.string.trip_history_previous))) {
            noBookingLayout.setVisibility(View.VISIBLE);
            orderListView.setVisibility(View.GONE);
            mNoOderTv.setText(CalnovoApp.getInstance().getString(R.string.no_previous_order_to_display));
        } else if (orderList.size() == 0 && tabName.equals(CalnovoApp.getInstance().getString(R.string.trip_history_upcoming))) {
            noBookingLayout.setVisibility(View.VISIBLE);
            orderListView.setVisibility(View.GONE);
            mNoOderTv.setText(CalnovoApp.getInstance().getString(R.string.no_upcoming_order_to_display));
        } else {

            noBookingLayout.setVisibility(View.GONE);
            orderListView.setVisibility(View.VISIBLE);
            orderListView.setDividerHeight(0);
            orderListView.setOnItemClickListener(orderItemClickListner);
            orderListView.setOnScrollListener(endlessScrollListener);
            // Rows are appended to what the adapter already holds; only refreshListViewItem with
            // isClear true empties it.
            mOrdersAdapter.addAll(orderList);
            orderListView.setAdapter(mOrdersAdapter);

        }

    }

    /**
     * Built as a field initializer, so it exists before onCreateView attaches it. Rows whose order
     * reports isSection are ignored, and so is any tap after the fragment has left its activity.
     */
    AdapterView.OnItemClickListener orderItemClickListner = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            Order order = mOrdersAdapter.getItem(position);

            if (!order.isSection() && getActivity() != null) {
                mAnalyticsProvider.logEventWithCustomerId(Analytics.Event.MYRIDES_TRACK);
                Intents.openTrackingTripActivity(getActivity(), order);
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        }
    };


    /**
     * onLoadMore needs the host to be a TripHistoryActivity, which holds the paging state. The
     * upcoming tab also stops once all upcoming orders are reported loaded, while the previous tab
     * checks only isNextNetworkCallRequired. setUpPageCounter always runs before
     * subsequentApiCall.
     */
    EndlessScrollListener endlessScrollListener = new EndlessScrollListener(3) {
        @Override
        public void onLoadMore(int page, int totalItemCount) {
            TripHistoryActivity tripHistoryActivity = (TripHistoryActivity) getActivity();

            if (tabName.equals(CalnovoApp.getInstance().getString(R.string.trip_history_upcoming)) && !tripHistoryActivity.isAllUpcomingOrderLoad() && tripHistoryActivity.isNextNetworkCallRequired()) {
                Log.d(TAG, tabName);
                tripHistoryActivity.setUpPageCounter();
                tripHistoryActivity.subsequentApiCall();
            } else if (tabName.equals(CalnovoApp.getInstance().getString(R.string.trip_history_previous)) && tripHistoryActivity.isNextNetworkCallRequired()) {
                Log.d(TAG, tabName);
                tripHistoryActivity.setUpPageCounter();
                tripHistoryActivity.subsequentApiCall();
            }

        }
    };

    /**
     * Replaces the held list with the given orders. With isClear false the adapter keeps its rows
     * and the new ones are appended after them.
     */
    public void refreshListViewItem(List<Order> orderList, boolean isClear) {
        if (isClear) {
            mOrdersAdapter.clear();
        }
        this.orderList.clear();

        this.orderList.addAll(orderList);
        // A visible empty panel means the list branch has not run, so the adapter is not yet
        // attached. Rerunning the decision attaches it once the list is non-empty.
        if (noBookingLayout.getVisibility() == View.VISIBLE) {
            setListViewAdapterOrNoOrderLayoutVisibility();
        } else {

            mOrdersAdapter.addAll(this.orderList);
            mOrdersAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
