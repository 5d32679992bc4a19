/*
 * Feeds a two-tab pager of itinerary lists. Both tabs use the same fragment class and differ only
 * by the "is_vote_to_unlock" boolean argument: false for the active-routes tab and true for the
 * vote-to-unlock tab. Titles come from string resources via the application singleton, and the tab
 * count is whatever the caller passes.
 */
package com.calnovo.customer.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.google.inject.Inject;
import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.analytics.AnalyticsProvider;
import com.calnovo.customer.fragments.ItinerariesFragment;

public class RoutesPagerAdapter extends FragmentStatePagerAdapter {

    @Inject
    private AnalyticsProvider mAnalyticsProvider;

    // Count number of tabs
    private int numOfTabs;

    public RoutesPagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.numOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position){
            case 0:{
                ItinerariesFragment fragment1 = new ItinerariesFragment();
                // The flag travels as a fragment argument, not a constructor value, so it is still
                // there when the state pager rebuilds the fragment from saved state.
                Bundle args = new Bundle();
                args.putBoolean("is_vote_to_unlock", false);
                fragment1.setArguments(args);
                return fragment1;
            }
            case 1: {
                ItinerariesFragment fragment2 = new ItinerariesFragment();
                Bundle args = new Bundle();
                args.putBoolean("is_vote_to_unlock", true);
                fragment2.setArguments(args);
                return fragment2;
            }
            default:
                // Positions past 1 produce no fragment.
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position){
            case 0: return CalnovoApp.getInstance().getString(R.string.active_route_fragment);
            case 1: return CalnovoApp.getInstance().getString(R.string.vote_to_unlock_route_fragment);
            default:
                return super.getPageTitle(position);
        }
    }

    @Override
    public int getCount() {
        return numOfTabs;
    }

}
