/*
 * Shows each string in a simple spinner row with an icon drawn to the left of its text, taking the
 * icon's drawable id from a list that runs in parallel with the items. Each time the list asks for
 * a row, the row is styled again and given a grow animation.
 */
package com.calnovo.customer.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calnovo.customer.R;

import java.util.Arrays;
import java.util.List;

public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    /**
     * Drawable resource ids matched to items by position; it must hold at least as many entries as
     * there are items, or getView throws for the later rows.
     */
    private List<Integer> images;
    private Context context;

    public ArrayAdapterWithIcon(Context context, List<String> items, List<Integer> images) {
        super(context, android.R.layout.simple_spinner_item, items);
        this.images = images;
        this.context = context;
    }

    public ArrayAdapterWithIcon(Context context, String[] items, Integer[] images) {
        super(context, android.R.layout.simple_spinner_item, items);
        this.context = context;
        this.images = Arrays.asList(images);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textViewFac = (TextView) view.findViewById(android.R.id.text1);
        Drawable mDrawable = getContext().getResources().getDrawable(
                images.get(position));
        mDrawable.setBounds(0, 0, 55,40);// fixed icon size
        textViewFac.setCompoundDrawables(mDrawable, null, null, null);
        textViewFac.setPadding(20, 5, 0, 5);
        // The gap between icon and text is given as 10 dp and converted to pixels, so at a density
        // of 2.0 it becomes 20 px, while the bounds and padding above are raw pixels.
        textViewFac.setCompoundDrawablePadding((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources()
                        .getDisplayMetrics()));
        animate(view);
        return view;
    }

    private void animate(View view) {
        Animation a = AnimationUtils.loadAnimation(context, R.anim.listview_grow);
        view.startAnimation(a);

    }
}
