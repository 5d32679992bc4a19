/*
 * Tints the indeterminate spinner of a ProgressBar with a color read from XML attributes, falling
 * back to the app's green resource when none is given; the three attribute-taking constructors all
 * route through init.
 */
package com.calnovo.customer.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.calnovo.customer.R;

public class CalnoVoProgressBar extends ProgressBar {

    /**
     * Builds without attributes and skips init, so the spinner keeps its default drawable with no
     * tint applied.
     */
    public CalnoVoProgressBar(Context context) {
        super(context);
    }

    public CalnoVoProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CalnoVoProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(21)
    public CalnoVoProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CalnoVoProgressBar);
        // Index 0 is the first attribute of the CalnoVoProgressBar styleable; green is used when it
        // is absent.
        int color = a.getColor(0, ContextCompat.getColor(getContext(), R.color.green));
        // MULTIPLY multiplies each drawable pixel by the color, so grey-scale spinner art takes on
        // the chosen hue.
        getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        // Recycle only after the color is read, since the TypedArray must not be used afterwards.
        a.recycle();
    }
}
