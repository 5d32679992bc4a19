/*
 * Pages a fixed list of ready-made views in a ViewPager, with page titles taken from a parallel
 * list at the same index. instantiateItem attaches the view and returns it as the page key,
 * isViewFromObject matches by identity, and destroyItem detaches it again.
 */
package com.calnovo.customer.adapters.wallet;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class TransactionsPagerAdapter extends PagerAdapter {

	private List<View> mTabs;
	/**
	 * Must have an entry for every index of mTabs, or getPageTitle throws.
	 */
	private List<String> mTabTitles;

	public TransactionsPagerAdapter(List<View> tabs, List<String> tabTitles) {
		mTabs = tabs;
		mTabTitles = tabTitles;
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTabTitles.get(position);
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		container.addView(mTabs.get(position));
		return mTabs.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		return view == o;
	}
}
