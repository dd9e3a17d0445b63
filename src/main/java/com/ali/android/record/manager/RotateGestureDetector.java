/*
 * Turns two-finger touch sequences into rotation callbacks. A second pointer going down snapshots
 * the event as the baseline and begins the gesture unless the touch is near a screen edge; in that
 * case later moves keep re-checking until it clears. While in progress, moves report rotation as
 * the angle between the baseline and current pointer vectors. A pointer lifting or a cancel ends
 * the gesture and resets state.
 */
package com.ali.android.record.manager;

import android.content.Context;
import android.view.MotionEvent;

/**
 * RotateGestureDetector — recognizes two-finger rotation gestures.
 *
 * <p>Tracks the angular change between two pointers to calculate rotation
 * degrees. Notifies listeners when a rotation gesture begins, progresses,
 * and ends.</p>
 */
public class RotateGestureDetector extends MultiTouchGestureController {

    private final OnRotateGestureListener listener;
    private boolean heldAtEdge;

    public RotateGestureDetector(Context ctx, OnRotateGestureListener rotateListener) {
        super(ctx);
        listener = rotateListener;
    }

    @Override
    protected void onStartEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_MOVE:
                // A true heldAtEdge means the begin was held back near a screen edge. Each move
                // re-checks the edge and begins once it clears.
                if (heldAtEdge) {
                    heldAtEdge = isNearScreenEdge(event);
                    if (!heldAtEdge) {
                        inProgress = listener.onRotateBegin(this);
                        return;
                    }
                    return;
                }
                return;
            case MotionEvent.ACTION_POINTER_DOWN:
                // previousEvent must be set before setCurrentEvent, which reads it. Passing the
                // same event for both gives a zero time delta.
                reset();
                previousEvent = MotionEvent.obtain(event);
                timeDelta = 0;
                setCurrentEvent(event);
                heldAtEdge = isNearScreenEdge(event);
                if (!heldAtEdge) {
                    inProgress = listener.onRotateBegin(this);
                    return;
                }
                return;
            case MotionEvent.ACTION_POINTER_UP:
                return;
            default:
                return;
        }
    }

    @Override
    protected void onRotatingEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_MOVE:
                setCurrentEvent(event);
                // Moves whose pressure has dropped to 67% of the baseline or less are ignored; for
                // example, 0.3 after 0.6 gives a ratio of 0.5. The baseline only advances when the
                // listener returns true, so returning false accumulates rotation from the last
                // accepted event.
                if ((currentPressure / previousPressure > 0.67f) && listener.onRotate(this)) {
                    previousEvent.recycle();
                    previousEvent = MotionEvent.obtain(event);
                    return;
                }
                return;
            case MotionEvent.ACTION_CANCEL:
                // onRotateEnd fires only for gestures whose begin was not held back at an edge.
                if (!heldAtEdge) {
                    listener.onRotateEnd(this);
                }
                reset();
                return;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifting event is captured first, so the listener sees the final positions
                // when the gesture ends.
                setCurrentEvent(event);
                if (!heldAtEdge) {
                    listener.onRotateEnd(this);
                }
                reset();
                return;
            default:
                return;
        }
    }

    @Override
    protected void reset() {
        super.reset();
        heldAtEdge = false;
    }

    public float getRotationDegrees() {
        // Degrees turned from the previous vector: a previous delta of (1,0) and a current delta of
        // (0,1) give -90.
        return (float) ((Math.atan2(previousDeltaY, previousDeltaX) - Math.atan2(currentDeltaY, currentDeltaX)) * 180.0d / Math.PI);
    }

    public interface OnRotateGestureListener {

        boolean onRotate(RotateGestureDetector rotateGestureDetector);

        boolean onRotateBegin(RotateGestureDetector rotateGestureDetector);

        void onRotateEnd(RotateGestureDetector rotateGestureDetector);
    }

    /**
     * Returns false from onRotate, so unless that is overridden the baseline never advances and
     * each report measures from the begin event.
     */
    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {

        @Override
        public boolean onRotate(RotateGestureDetector rotateGestureDetector) {
            return false;
        }

        @Override
        public boolean onRotateBegin(RotateGestureDetector rotateGestureDetector) {
            return true;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector rotateGestureDetector) {
        }
    }
}
