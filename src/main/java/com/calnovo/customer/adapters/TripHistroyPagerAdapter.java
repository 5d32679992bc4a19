/*
 * Supplies the pages of a trip-history pager, where page 0 lists upcoming orders and page 1 lists
 * past orders, each in an OrdersListFragment. init stores the two order lists. getItem later puts
 * the matching list and tab label into a new fragment's arguments, so init must be called before
 * the pager asks for pages. getPageTitle returns the same two labels that are used as tab names.
 */
package com.calnovo.customer.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.fragments.OrdersListFragment;
import com.calnovo.entity.Order;

import java.util.ArrayList;
import java.util.List;

public class TripHistroyPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The page count comes from the caller. Only positions 0 and 1 build a fragment, and any other
     * position gives null.
     */
    private int numOfTabs;
    private ArrayList<Order> upcomingorders, pastOrders;


    public TripHistroyPagerAdapter(FragmentManager fragmentManager, int numOfTabs) {
        super(fragmentManager);
        this.numOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int tab) {
        switch (tab) {
            case 0:
                OrdersListFragment upcomingTab = new OrdersListFragment();
                Bundle bundleForUpcoming = new Bundle();
                // The list is read when the page is created, so a later init call does not change
                // fragments built before it.
                bundleForUpcoming.putParcelableArrayList("order_list", upcomingorders);
                bundleForUpcoming.putString("tab_name", CalnovoApp.getInstance().getString(R.string.trip_history_upcoming));
                upcomingTab.setArguments(bundleForUpcoming);
                return upcomingTab;

            case 1:
                OrdersListFragment previousTab = new OrdersListFragment();
                Bundle bundleForPrevious = new Bundle();
                bundleForPrevious.putParcelableArrayList("order_list", pastOrders);
                bundleForPrevious.putString("tab_name", CalnovoApp.getInstance().getString(R.string.trip_history_previous));
                previousTab.setArguments(bundleForPrevious);
                return previousTab;


            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return CalnovoApp.getInstance().getString(R.string.trip_history_upcoming);
            case 1:
                return CalnovoApp.getInstance().getString(R.string.trip_history_previous);
            default:
                return super.getPageTitle(position);
        }
    }


    @Override
    public int getCount() {
        return numOfTabs;
    }

    public void init(List<Order> upcomingOrders, List<Order> pastOrders) {
        // These casts require ArrayList instances, and any other List implementation throws
        // ClassCastException here.
        this.upcomingorders = (ArrayList<Order>) upcomingOrders;
        this.pastOrders = (ArrayList<Order>) pastOrders;
    }


}
