/*
 * Handles one-finger gestures on a BubbleView. onDown checks whether the touch lands on the
 * bubble, onScroll then drags it, and onSingleTapConfirmed runs the tap action. The enabled flag
 * set in onDown is exposed through canDrag, which BubbleRotateListener and BubbleScaleListener
 * read through their Draggable, so they act only on gestures that begin on the bubble.
 */
package com.ali.android.record.bean.bubble;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class BubbleGestureListener extends GestureDetector.SimpleOnGestureListener
        implements Draggable {
    private BubbleView view;
    /**
     * Reset on every down event and true before the first one, so canDrag returns true until a
     * touch misses the bubble.
     */
    private boolean enabled = true;
    private Runnable tapAction;
    private GestureEventListener listener;

    public BubbleGestureListener(BubbleView view, Runnable tapAction) {
        this.view = view;
        this.tapAction = tapAction;
    }

    public void setView(BubbleView view) {
        this.view = view;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scroll distances are the previous position minus the current one, so subtracting them
        // moves the view with the finger; a distanceX of -12 shifts it 12 px right.
        if (canDrag() && view != null) {
            view.setTranslationX(view.getTranslationX() - distanceX);
            view.setTranslationY(view.getTranslationY() - distanceY);
            // Each axis is undone on its own when it leaves the allowed range, so the bubble can
            // still slide along an edge on the other axis.
            if (view.xOverRange()) {
                view.setTranslationX(view.getTranslationX() + distanceX);
            }
            if (view.yOverRange()) {
                view.setTranslationY(view.getTranslationY() + distanceY);
            }
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public void onShowPress(MotionEvent e) {
        super.onShowPress(e);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (view == null || !view.shouldCapture(e.getX(), e.getY())) {
            enabled = false;
        } else {
            enabled = true;
            if (listener != null) {
                listener.onStart();
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return super.onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return super.onDoubleTapEvent(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // The tap point is hit-tested again here because enabled only reflects the most recent
        // down event.
        if (tapAction != null && view != null && view.shouldCapture(e.getX(), e.getY())) {
            tapAction.run();
        }
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public boolean canDrag() {
        return enabled;
    }
}
