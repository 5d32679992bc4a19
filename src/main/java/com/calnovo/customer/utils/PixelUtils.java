package com.calnovo.customer.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversions for view sizes.
 */
public final class PixelUtils {

    private PixelUtils() {
    }

    /**
     * Density-independent pixels to screen pixels, rounded: 10 dp is 20 px on an xhdpi screen.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
