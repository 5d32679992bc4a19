/*
 * Draws the text a span covers followed by one space and reserves the matching width, adding
 * visual spacing without inserting a character.
 */
package com.calnovo.customer.payments;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class SpaceSpan extends ReplacementSpan {

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Width is the covered text plus one space, truncated to int. Example: text 20.0 plus
        // space 5.0 gives 25.
        return(int)(paint.measureText(" ", 0, 1)+paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        String temp=text.subSequence(start, end)+" ";
        canvas.drawText(temp, x, y, paint);
    }
}
