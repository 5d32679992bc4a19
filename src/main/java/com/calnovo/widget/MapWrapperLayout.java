/*
 * A FrameLayout that reports touch presses and releases to an optional listener before passing
 * every event on to its children as usual. A press calls onDrag and a release calls onDragRemoved,
 * while other actions such as moves produce no callback. The listener set through setDragListener
 * is the only state, and when it is null, dispatch behaves like a plain FrameLayout.
 */
package com.calnovo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapWrapperLayout extends FrameLayout {
    private OnMapDragListener dragListener;

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * On touch listener for the map overlay.
     * Determines whether the map is currently being dragged by the user
     * @param event The MotionEvent passed into the method
     * @return If the event should be consumed
     */
    @Override
    public boolean dispatchTouchEvent (MotionEvent event) {
        if (dragListener != null) {
            // Only ACTION_DOWN and ACTION_UP match here, so moves, cancels and extra-pointer
            // events produce no callback.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    dragListener.onDragRemoved(event);
                    break;
                case MotionEvent.ACTION_DOWN:
                    dragListener.onDrag(event);
                    break;

            }
        }
        // The listener's callbacks cannot consume the event, because the event always continues to
        // normal dispatch and the children's result is returned.
        return super.dispatchTouchEvent(event);
    }

    public OnMapDragListener getDragListener() {
        return dragListener;
    }

    public void setDragListener(OnMapDragListener dragListener) {
        this.dragListener = dragListener;
    }

    public interface OnMapDragListener {
        void onDrag(MotionEvent event);
        void onDragRemoved(MotionEvent event);
    }
}
