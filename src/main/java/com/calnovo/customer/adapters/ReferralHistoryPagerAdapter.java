/*
 * Supplies a two-tab pager for referral history: position 0 builds an invite-friends page and
 * position 1 a credits-earned page, each newly constructed when the pager asks for it. Tab titles
 * are read from string resources through the application singleton, and the tab count is whatever
 * the caller passes, not the two cases handled.
 */
package com.calnovo.customer.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.calnovo.customer.R;
import com.calnovo.customer.CalnovoApp;
import com.calnovo.customer.fragments.CreditsEarnedFragment;
import com.calnovo.customer.fragments.InviteFriendsFragment;

public class ReferralHistoryPagerAdapter extends FragmentStatePagerAdapter {
    // Count number of tabs
    private int mNumOfTabs;

    public ReferralHistoryPagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions other than 0 and 1 give null, so a tab count above two reaches this default
        // branch.
        switch (position) {
            case 0:
                return new InviteFriendsFragment();
            case 1:
                return new CreditsEarnedFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return CalnovoApp.getInstance().getString(R.string.invite_title);
            case 1:
                return CalnovoApp.getInstance().getString(R.string.credits_earned);
            default:
                return super.getPageTitle(position);
        }
    }


}
