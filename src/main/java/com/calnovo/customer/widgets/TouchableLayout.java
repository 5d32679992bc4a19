/*
 * Reports when a touch starts and ends anywhere over this FrameLayout, children included, by
 * inspecting events in dispatchTouchEvent before normal dispatch. The listener only observes:
 * every event still goes to super, so children handle touches as usual.
 */
package com.calnovo.customer.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableLayout extends FrameLayout {
    private OnTouchListener onTouchListener;

    public TouchableLayout(Context context) {
        super(context);
    }

    public TouchableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public TouchableLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setTouchListener(OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN and ACTION_UP reach the listener; MOVE, CANCEL and pointer actions fall
        // through to default.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (onTouchListener != null) {
                    onTouchListener.onTouch();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (onTouchListener != null) {
                    onTouchListener.onRelease();
                }
                break;

            default:
                break;
        }
        // Returning super's result leaves it to the children and the layout itself to decide
        // whether the event is consumed.
        return super.dispatchTouchEvent(ev);
    }

    public interface OnTouchListener {
        void onTouch();

        void onRelease();
    }
}
