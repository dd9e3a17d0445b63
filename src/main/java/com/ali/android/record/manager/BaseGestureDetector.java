package com.ali.android.record.manager;

import android.content.Context;
import android.view.MotionEvent;

/**
 * BaseGestureDetector — abstract base for multi-touch gesture detection.
 *
 * <p>Provides common infrastructure for tracking touch events, computing
 * deltas, and determining when a gesture is in progress. Subclasses
 * implement specific gesture logic (e.g., rotation detection).</p>
 */
public abstract class BaseGestureDetector {
    protected final Context context;
    protected boolean inProgress;
    protected MotionEvent previousEvent;
    protected MotionEvent currentEvent;
    protected float currentPressure;
    protected float previousPressure;
    protected long timeDelta;

    public BaseGestureDetector(Context ctx) {
        context = ctx;
    }

    /**
     * Masking with ACTION_MASK drops the pointer-index bits of the action. Always returns true, so
     * every event is consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        if (!inProgress) {
            onStartEvent(actionCode, event);
        } else {
            onRotatingEvent(actionCode, event);
        }
        return true;
    }

    protected abstract void onStartEvent(int actionCode, MotionEvent event);

    protected abstract void onRotatingEvent(int actionCode, MotionEvent event);

    /**
     * Requires previousEvent to be non-null. The current event is kept as a recycled copy.
     * timeDelta and both pressures compare this event with previousEvent, each read at its action
     * pointer.
     */
    protected void setCurrentEvent(MotionEvent event) {
        MotionEvent prev = previousEvent;
        if (currentEvent != null) {
            currentEvent.recycle();
            currentEvent = null;
        }
        currentEvent = MotionEvent.obtain(event);

        timeDelta = event.getEventTime() - prev.getEventTime();

        currentPressure = event.getPressure(event.getActionIndex());
        previousPressure = prev.getPressure(prev.getActionIndex());
    }

    /**
     * Recycles both copies and clears inProgress, so the next event goes back to onStartEvent.
     */
    protected void reset() {
        if (previousEvent != null) {
            previousEvent.recycle();
            previousEvent = null;
        }
        if (currentEvent != null) {
            currentEvent.recycle();
            currentEvent = null;
        }
        inProgress = false;
    }
}
