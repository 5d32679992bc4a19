/*
 * Draws text with an optional outline. Layout XML attributes or setStroke() store the stroke
 * settings, and each onDraw() pass paints the normal filled text and then, if a stroke colour is
 * set, paints it again as an outline.
 */
package com.calnovo.customer.customviews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.calnovo.customer.R;

public class CustomTextView extends AppCompatTextView {

	/**
	 * Stroke settings stay at their defaults (zero width, null colour and join) until setStroke()
	 * runs. A null strokeColor turns the outline pass off.
	 */
	private float strokeWidth;
	private Integer strokeColor;
	private Paint.Join strokeJoin;
	private float strokeMiter;

	public CustomTextView(Context context) {
		super(context);
		init(null);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public void init(AttributeSet attrs) {
		if (attrs == null) return;
		// Attributes are read by raw index: 1 is the stroke colour, 2 the join choice, 3 the miter
		// and 4 the stroke width.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);

		// A stroke is set up only when the attribute at index 1 is present. With no colour, the
		// other stroke attributes are ignored.
		if (a.hasValue(1)) {
			float width = a.getDimensionPixelSize(4, 1);
			int color = a.getColor(1, Color.BLACK);
			float miter = a.getDimensionPixelSize(3, 10);

			Paint.Join join = null;
			// Values 0, 1 and 2 map to MITER, BEVEL and ROUND. Any other value leaves the join
			// null.
			switch (a.getInt(2, 0)) {
				case 0:
					join = Paint.Join.MITER;
					break;
				case 1:
					join = Paint.Join.BEVEL;
					break;
				case 2:
					join = Paint.Join.ROUND;
					break;
			}

			setStroke(width, color, join, miter);
		}
		a.recycle();
	}

	public void setStroke(float width, int color, Paint.Join join, float miter) {
		strokeWidth = width;
		strokeColor = color;
		strokeJoin = join;
		strokeMiter = miter;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		ColorStateList currentTextColors = getTextColors();
		// The second pass draws the same text again in STROKE style with the stroke colour, over
		// the fill. The style and the saved text colours are put back afterwards so the next
		// frame's first pass fills normally.
		if (strokeColor != null) {
			TextPaint paint = getPaint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(strokeJoin);
			paint.setStrokeMiter(strokeMiter);
			setTextColor(strokeColor);
			paint.setStrokeWidth(strokeWidth);
			super.onDraw(canvas);
			paint.setStyle(Paint.Style.FILL);
			setTextColor(currentTextColors);
		}
	}

}
