/*
 * Draws a shadow gradient across the top padding band of a RelativeLayout, on top of its children,
 * fading from translucent black at the bottom of the band to transparent at the top.
 */
package com.calnovo.customer.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.calnovo.customer.R;

public class ViewWithShadow extends RelativeLayout {

    private GradientDrawable mShadowDrawable;

    public ViewWithShadow(Context context) {
        super(context);
    }

    public ViewWithShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewWithShadow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public ViewWithShadow(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // The gradient is built once, at first draw, and reused; its colors are read from
        // resources at that point.
        if (mShadowDrawable == null) {
            mShadowDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{
                            ContextCompat.getColor(getContext(), R.color.black_transparent_35),
                            ContextCompat.getColor(getContext(), R.color.transparent)
                    }
            );
        }

        // Bounds are reset on every frame so the shadow follows size changes; for example, width
        // 1080 and paddingTop 24 give the rect 0,0,1080,24, and with zero top padding nothing
        // shows.
        mShadowDrawable.setBounds(0, 0, getWidth(), getPaddingTop());
        mShadowDrawable.draw(canvas);
    }
}
