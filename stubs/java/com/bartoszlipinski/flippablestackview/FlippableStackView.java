// Stand-in for the card stack view com.bartoszlipinski.flippablestackview.FlippableStackView (not
// served by any registry here): a ViewPager whose next pages lie as a stack of smaller cards behind
// the current one; swiping takes the top card off to the side.
package com.bartoszlipinski.flippablestackview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class FlippableStackView extends ViewPager {

    private static final float SCALE_STEP = 0.08f;

    public FlippableStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows up to numberOfStacked cards under the current one. */
    public void initStack(final int numberOfStacked) {
        setOffscreenPageLimit(numberOfStacked + 1);
        final float offset = 8 * getResources().getDisplayMetrics().density;
        // Reverse drawing order draws the lower positions last, so the current card is on top.
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                if (position <= 0) {
                    page.setTranslationX(0);
                    page.setTranslationY(0);
                    page.setScaleX(1);
                    page.setScaleY(1);
                    page.setAlpha(1);
                } else {
                    float scale = 1 - SCALE_STEP * position;
                    page.setTranslationX(-page.getWidth() * position);
                    page.setTranslationY(offset * position + page.getHeight() * (1 - scale) / 2);
                    page.setScaleX(scale);
                    page.setScaleY(scale);
                    page.setAlpha(position > numberOfStacked ? 0 : 1);
                }
            }
        });
    }
}
