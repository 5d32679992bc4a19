package com.calnovo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calnovo.R;

/**
 * Map helpers.
 */
public final class MapUtils {

    private MapUtils() {
    }

    /**
     * Draws a marker layout into a bitmap for BitmapDescriptorFactory.fromBitmap. The text goes
     * into the layout's R.id.marker_name TextView (a stop code, for example); a layout without one
     * is drawn as it is.
     */
    @NonNull
    public static Bitmap createBitmapFromView(@NonNull Context context, @LayoutRes int layoutId, String text) {
        final View view = LayoutInflater.from(context).inflate(layoutId, null);
        final TextView textView = view.findViewById(R.id.marker_name);
        if (textView != null) {
            textView.setText(text);
        }
        final int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()),
                Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
