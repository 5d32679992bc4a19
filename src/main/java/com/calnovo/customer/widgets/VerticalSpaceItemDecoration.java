package com.calnovo.customer.widgets;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Vertical gap in pixels between the rows of a RecyclerView, and optionally a padding above the
 * first row and below the last one.
 */
public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int verticalSpaceHeight;
    private final int verticalPadding;

    public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
        this(verticalSpaceHeight, 0);
    }

    public VerticalSpaceItemDecoration(int verticalSpaceHeight, int verticalPadding) {
        this.verticalSpaceHeight = verticalSpaceHeight;
        this.verticalPadding = verticalPadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            outRect.top = verticalPadding;
        }
        if (position == state.getItemCount() - 1) {
            outRect.bottom = verticalPadding;
        } else {
            outRect.bottom = verticalSpaceHeight;
        }
    }
}
