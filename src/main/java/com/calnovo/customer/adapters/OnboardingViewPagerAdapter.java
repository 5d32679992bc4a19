/*
 * Pages through a fixed list of pre-built onboarding views, adding and removing each view itself
 * as the pager asks. Each page can get an animated or static background on its "iv_bus" image from
 * a matching pair of resource IDs. The first of the pair is decoded as a GIF on Lollipop and
 * later, and the second is set as a plain drawable on older versions. With the one-argument
 * constructor no backgrounds are set.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.calnovo.customer.R;
import com.calnovo.customer.customviews.GifImageViewSquare;

import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

public class OnboardingViewPagerAdapter extends PagerAdapter {
    private List<View> mTabs;
    private List<Pair<Integer, Integer>> resources;
    private Context context;

    public OnboardingViewPagerAdapter(List<View> tabs, List<Pair<Integer, Integer>> resources, Context context) {
        this.mTabs = tabs;
        this.resources = resources;
        this.context = context;
    }

    public OnboardingViewPagerAdapter(List<View> tabs) {
        this.mTabs = tabs;
    }

    @Override
    public int getCount() {
        return mTabs == null ? 0 : mTabs.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key, so checking identity is enough.
        return view == object;
    }

    @NonNull
    @Override
    public View instantiateItem(@NonNull ViewGroup container, int position) {
        // Each page view must contain a GifImageViewSquare with ID iv_bus, and the resources list
        // must line up with the pages by index.
        GifImageViewSquare iv = mTabs.get(position).findViewById(R.id.iv_bus);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (resources != null && context != null) {
                // The pair's first value is a GIF resource; the GIF library decodes it into an
                // animated drawable.
                GifDrawable gifDrawable = GifDrawable.createFromResource(context.getResources(), resources.get(position).first);
                iv.setBackground(gifDrawable);
            }
        } else if (resources != null) {
            // The pair's second value is a static drawable resource for devices older than
            // Lollipop.
            iv.setBackgroundResource(resources.get(position).second);
        }
        container.addView(mTabs.get(position));
        return mTabs.get(position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Only detaches the view; the same instance is added again when the page returns.
        container.removeView(mTabs.get(position));
    }
}
