/*
 * Shows a GIF in a square box: it measures as usual and then forces both sides to the smaller of
 * the measured width and height.
 */
package com.calnovo.customer.customviews;

import android.content.Context;
import android.util.AttributeSet;

import pl.droidsonroids.gif.GifImageView;

public class GifImageViewSquare extends GifImageView {

    public GifImageViewSquare(Context context) {
        super(context);
    }

    public GifImageViewSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageViewSquare(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        int size = 0;

        // Picks the smaller side. For example, a 300x200 measurement gives a size of 200.
        if (width > height) {
            size = height;
        } else {
            size = width;
        }

        // Measures again with both specs EXACTLY at that size, so the final result is always
        // square.
        super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size,
                        MeasureSpec.EXACTLY));
    }
}
