package com.calnovo.customer.fragments.signuprevampfragments;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal layout manager that snaps items to the centre and reports the child nearest the
 * centre once scrolling stops.
 */
public class SliderLayoutManager extends LinearLayoutManager {

    OnItemSelectedListener callback;
    RecyclerView recyclerView;
    Handler handler;
    Runnable runnable;

    public SliderLayoutManager(Context context) {
        super(context);
    }

    public SliderLayoutManager(Context context, int orientation, boolean reverseLayout, OnItemSelectedListener callback) {
        super(context, orientation, reverseLayout);
        this.callback = callback;
        // Only this constructor creates the handler; the other constructors leave callback null,
        // so the null check in onScrollStateChanged keeps the handler from being used.
        handler = new Handler();
    }

    public SliderLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public SliderLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = recyclerView;

        // The snap helper makes a fling or drag settle with one item centred, so the IDLE pass
        // below measures a snapped child.
        if (recyclerView.getOnFlingListener() == null) {
            LinearSnapHelper snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onLayoutChildren(final RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);

    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);

        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            // calculate the center point of the recycler view
            final float recyclerCenterX = getRecyclerViewCenterX();
            // Starting at the full width lets any visible child win. If no child is attached,
            // position stays -1 and -1 is what reaches onItemSelected.
            float minDistance = this.recyclerView.getWidth();
            int position = -1;
            // iterate over all the visible views
            for (int i = 0; i < this.recyclerView.getChildCount(); i++) {
                //  get the child at position i
                View child = this.recyclerView.getChildAt(i);
                // get the child center X point
                float childCenterX = getDecoratedLeft(child) +
                        (getDecoratedRight(child) - getDecoratedLeft(child))/2;
                //  get the distance from child center point to RecyclerView center point
                float newDistance = Math.abs(childCenterX - recyclerCenterX);
                //  if child center is closer than previous closer, keep it and it's distance from center
                if (newDistance < minDistance) {
                    position = this.recyclerView.getChildLayoutPosition(child);
                    minDistance = newDistance;
                }
            }

            if (callback != null) {
                if (runnable != null) {
                    // Drops a selection still waiting from an earlier IDLE, so only the most
                    // recent one is delivered.
                    handler.removeCallbacks(runnable);
                }

                final int pos = position;

                runnable = () -> callback.onItemSelected(pos);

                // The selection is reported 350 ms after the scroll goes idle. A new IDLE within
                // that time replaces it, but starting a drag does not cancel it.
                handler.postDelayed(runnable, 350);

            }
        }
        if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
            // calculate the center point of the recycler view
            final float recyclerCenterX = getRecyclerViewCenterX();
            float minDistance = this.recyclerView.getWidth();
            int position = -1;
            // iterate over all the visible views
            for (int i = 0; i < this.recyclerView.getChildCount(); i++) {
                //  get the child at position i
                View child = this.recyclerView.getChildAt(i);
                // get the child center X point
                float childCenterX = getDecoratedLeft(child) +
                        (getDecoratedRight(child) - getDecoratedLeft(child))/2;
                //  get the distance from child center point to RecyclerView center point
                float newDistance = Math.abs(childCenterX - recyclerCenterX);
                //  if child center is closer than previous closer, keep it and it's distance from center
                if (newDistance < minDistance) {
                    position = this.recyclerView.getChildLayoutPosition(child);
                    minDistance = newDistance;
                }
            }

            if (callback != null) {

                // Fires on every drag start, whichever child is nearest the centre.
                callback.onScrolled();

            }
        }
    }

    private float getRecyclerViewCenterX() {
        return (recyclerView.getRight() - recyclerView.getLeft()) / 2;
    }

    /**
     * onItemSelected runs on the handler's thread with a layout position or -1. onScrolled runs
     * when a drag begins.
     */
    interface OnItemSelectedListener {
        void onItemSelected(int position);

        void onScrolled();
    }
}
