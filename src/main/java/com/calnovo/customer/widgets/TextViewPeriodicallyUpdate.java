/*
 * Runs a repeating callback on a TextView: startTimer stores a period and a listener and posts
 * updateAction on a Handler, and each run calls the listener and then reposts itself. The handler
 * field doubles as the running flag. Calling stopTimer, or detaching the view from its window,
 * cancels any pending post and drops the listener.
 */
package com.calnovo.customer.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewPeriodicallyUpdate extends TextView {

    private Handler handler;
    private long updatePeriod;
    private OnUpdateListener updateListener;

    /**
     * With updatePeriod 1000, the listener fires about once a second, each delay counted from the
     * end of the previous run; a null listener ends the chain.
     */
    private final Runnable updateAction = new Runnable() {
        @Override
        public void run() {
            if (updateListener != null) {
                updateListener.onUpdate(TextViewPeriodicallyUpdate.this);
                startTimerImpl();
            }
        }
    };

    public TextViewPeriodicallyUpdate(Context context) {
        super(context);
    }

    public TextViewPeriodicallyUpdate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewPeriodicallyUpdate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopTimer();
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    public void startTimer(long updatePeriod, OnUpdateListener updateListener) {
        // Cancels any earlier schedule first, so a restart does not leave an old post pending.
        stopTimer();
        this.updatePeriod = updatePeriod;
        this.updateListener = updateListener;
        startTimerImpl();
    }

    public void stopTimer() {
        if (handler != null) {
            handler.removeCallbacks(updateAction);
            handler = null;
            updateListener = null;
        }
    }

    public boolean isTimerRunning() {
        return handler != null;
    }

    private void startTimerImpl() {
        if (handler == null) {
            // new Handler() binds to the calling thread's Looper, so the timer must be started on
            // a thread that has one, normally the main thread.
            handler = new Handler();
        }
        handler.postDelayed(updateAction, updatePeriod);
    }

    public interface OnUpdateListener {

        void onUpdate(TextView tvValue);
    }
}
