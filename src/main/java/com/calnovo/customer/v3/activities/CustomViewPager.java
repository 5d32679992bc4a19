/*
 * Swaps the ViewPager's internal scroller for a FixedSpeedScroller as each pager is built, so page
 * changes run through that scroller. Both constructors run the swap after the superclass has set
 * up its own fields, because the swap overwrites one of them.
 */
package com.calnovo.customer.v3.activities;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.lang.reflect.Field;

public class CustomViewPager extends ViewPager {

    private FixedSpeedScroller mScroller = null;

    public CustomViewPager(Context context) {
        super(context);
        postInitViewPager();
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        postInitViewPager();
    }

    /**
     * Replaces the pager's private scroller with a FixedSpeedScroller via reflection.
     */
    private void postInitViewPager() {
        try {
            Class<?> viewpager = ViewPager.class;
            // Both names are private members of the support ViewPager. If either lookup or the set
            // fails, the exception is caught below, and the pager keeps its stock scroller.
            Field scroller = viewpager.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = viewpager.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            // sInterpolator is static, so Field.get ignores the LinearInterpolator argument. The
            // new scroller gets the class's shared interpolator.
            mScroller = new FixedSpeedScroller(getContext(), (Interpolator) interpolator.get(new LinearInterpolator()));
            scroller.set(this, mScroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
