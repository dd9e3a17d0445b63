/*
 * Scales a BubbleView evenly on both axes during a pinch. onScaleBegin turns scaling on only when
 * a view and a Draggable are set and canDrag allows it. onScale multiplies the current X scale by
 * each step's factor, never goes below 0.5, and undoes the step if shouldChange rejects the
 * result.
 */
package com.ali.android.record.bean.bubble;

import android.view.ScaleGestureDetector;

public class BubbleScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
    private BubbleView view;
    private Draggable draggable;
    private boolean enabled = true;
    private GestureEventListener listener;

    public BubbleScaleListener(BubbleView view) {
        this.view = view;
    }

    public void setView(BubbleView view) {
        this.view = view;
    }

    public void setDraggable(Draggable draggable) {
        this.draggable = draggable;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (view == null || !enabled) {
            return true;
        }
        float s = detector.getScaleFactor();
        float scale = view.getScaleX() * s;
        // Floor for shrinking: a scale of 0.6 times a factor of 0.8 gives 0.48, which is raised to
        // 0.5.
        if (scale < 0.5F) {
            scale = 0.5F;
        }
        view.setScaleX(scale);
        view.setScaleY(scale);
        if (!view.shouldChange()) {
            // Dividing by the same factor restores the previous scale whenever the floor was not
            // applied.
            view.setScaleX(scale / s);
            view.setScaleY(scale / s);
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (view == null || draggable == null || !draggable.canDrag()) {
            enabled = false;
        } else {
            enabled = true;
            if (listener != null) {
                listener.onStart();
            }
        }
        // Returning true keeps the detector reporting this gesture even when scaling is off;
        // onScale then ignores those steps.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }
}
