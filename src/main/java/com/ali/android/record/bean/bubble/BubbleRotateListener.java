/*
 * Rotates a BubbleView with the two-finger twist reported by RotateGestureDetector. onRotateBegin
 * turns rotation on only when a view and a Draggable are set and canDrag allows it, and calls the
 * start listener when one is set. onRotate then applies each reported change and reverts it if
 * shouldChange rejects the new rotation.
 */
package com.ali.android.record.bean.bubble;

import com.ali.android.record.manager.RotateGestureDetector;

public class BubbleRotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
    private BubbleView view;
    private Draggable draggable;
    private boolean rotating = false;
    private GestureEventListener listener;

    public BubbleRotateListener(BubbleView view) {
        this.view = view;
    }

    public void setView(BubbleView view) {
        this.view = view;
    }

    public void setDraggable(Draggable draggable) {
        this.draggable = draggable;
    }

    @Override
    public boolean onRotate(RotateGestureDetector detector) {
        if (view != null && rotating) {
            float dr = detector.getRotationDegrees();
            // Taking the result modulo 360 keeps the rotation between -360 and 360, because Java's
            // % keeps the sign. Adding dr back undoes exactly the step just applied.
            view.setRotation((view.getRotation() - dr) % 360);
            if (!view.shouldChange()) {
                view.setRotation((view.getRotation() + dr) % 360);
            }
            return true;
        }
        return super.onRotate(detector);
    }

    @Override
    public boolean onRotateBegin(RotateGestureDetector detector) {
        if (view == null || draggable == null || !draggable.canDrag()) {
            rotating = false;
        } else {
            rotating = true;
            if (listener != null) {
                listener.onStart();
            }
        }
        return super.onRotateBegin(detector);
    }

    @Override
    public void onRotateEnd(RotateGestureDetector detector) {
        super.onRotateEnd(detector);
    }
}
