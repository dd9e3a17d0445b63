/*
 * Lays itself between the decor view and the activity's content and lets ViewDragHelper move the
 * content horizontally when a drag starts at the left edge. While the content is off to the right,
 * the previous activity's decor view is drawn into the gap, found through ParallaxBackHelper's
 * activity list. Releasing settles the content either fully right, which finishes the activity, or
 * back to 0; computeScroll drives that settling frame by frame.
 */
package com.calbenor.base.widget.parallaxbacklayout.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calbenor.base.widget.parallaxbacklayout.ParallaxBackHelper;

/**
 * Wraps an activity's content. Dragging from the left edge moves the content right, showing the
 * previous activity behind it shifted by a third of the gap; released past 30% of the width (or
 * flung right) the content slides out and the activity finishes, otherwise it slides back.
 */
public class ParallaxBackLayout extends FrameLayout {

    public interface ParallaxSlideCallback {
        /**
         * ViewDragHelper's STATE_IDLE, STATE_DRAGGING or STATE_SETTLING.
         */
        void onStateChanged(int state);

        /**
         * How far the content has moved, from 0 to 1 of the width.
         */
        void onPositionChanged(float percent);

        void onSlideFinish();
    }

    /**
     * Example: with a 1080 px width, a release past 324 px closes the activity.
     */
    private static final float FINISH_RATIO = 0.3f;

    private final Activity activity;
    private final ViewDragHelper dragHelper;
    private View content;
    private ParallaxSlideCallback slideCallback;
    private boolean enableGesture = true;
    /**
     * Set once the content reaches the right edge; it blocks a second finish and any further
     * swiping.
     */
    private boolean finished;
    /**
     * The content's current left offset in px, from 0 to the width; drawing and layout read it.
     */
    private int contentLeft;

    public ParallaxBackLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        // Sensitivity 1 is ViewDragHelper's normal touch slop.
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
        // Only a drag that starts at the left edge can start a swipe, since tryCaptureView refuses
        // every other capture.
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    /**
     * Moves the decor view's content into this layout and this layout into the decor view.
     */
    public void attachTo(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        // The child must be removed from the decor first, because a view can have only one parent.
        decor.removeView(decorChild);
        addView(decorChild);
        content = decorChild;
        // Added after the content was moved, so the decor ends up holding only this layout with
        // the content inside it.
        decor.addView(this);
    }

    public void setSlideCallback(ParallaxSlideCallback callback) {
        slideCallback = callback;
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    private boolean canSwipe() {
        // Without a previous activity in ParallaxBackHelper, for example the first activity of the
        // app, there is nothing to show behind, so touches go to the content as usual.
        return enableGesture && content != null && !finished
                && ParallaxBackHelper.getInstance().getPreviousActivity(activity) != null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canSwipe()) {
            return super.onInterceptTouchEvent(ev);
        }
        try {
            return dragHelper.shouldInterceptTouchEvent(ev);
        } catch (RuntimeException e) {
            // A pointer index the helper lost track of (multi-touch) just ends the gesture.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canSwipe()) {
            return super.onTouchEvent(event);
        }
        try {
            dragHelper.processTouchEvent(event);
        } catch (RuntimeException e) {
            return false;
        }
        // Consuming the event keeps the rest of the gesture coming to this layout.
        return true;
    }

    @Override
    public void computeScroll() {
        // True while a settle started in onViewReleased is still moving; the post asks for the
        // next frame so movement continues until it ends.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The normal layout puts the content back at 0; reapplying the offset keeps it from
        // jumping back during a drag or settle.
        if (content != null && contentLeft != 0) {
            content.offsetLeftAndRight(contentLeft);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The previous activity is drawn before the content, so the content covers all but the gap
        // at the left.
        if (child == content && contentLeft > 0) {
            drawPrevious(canvas);
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * The previous activity fills the gap at the left, shifted left by a third of the gap, dimmed
     * less as the gap grows.
     */
    private void drawPrevious(Canvas canvas) {
        Activity previous = ParallaxBackHelper.getInstance().getPreviousActivity(activity);
        if (previous == null || previous.getWindow() == null) {
            return;
        }
        View previousDecor = previous.getWindow().getDecorView();
        canvas.save();
        // Only the gap from 0 to contentLeft is painted; the rest is covered by the content
        // anyway.
        canvas.clipRect(0, 0, contentLeft, getHeight());
        // Example: width 1080 and contentLeft 540 gives a shift of -180; at contentLeft 0 the
        // shift would be -360, and at the full width 0, so the previous view slides in at a third
        // of the drag speed.
        canvas.translate((contentLeft - getWidth()) / 3f, 0);
        previousDecor.draw(canvas);
        canvas.restore();
        // 0x66 (102) at no offset, fading to 0 at the full width; contentLeft 540 of 1080 gives
        // 51. This draws over the whole canvas, and the content drawn after it covers the rest.
        int alpha = (int) (0x66 * (1 - contentLeft / (float) getWidth()));
        canvas.drawColor(Color.argb(alpha, 0, 0, 0));
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Refuses all captures, so only onEdgeDragStarted can start a drag.
            return false;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            if (content != null) {
                dragHelper.captureChildView(content, pointerId);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A non-zero range lets the helper treat the content as horizontally draggable and use
            // it for settle timing.
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the content between 0 and the full width, so it never moves left of its normal
            // place; the callback's default keeps the vertical position at 0.
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Stored so onLayout and drawChild follow the content's position.
            contentLeft = left;
            invalidate();
            if (slideCallback != null) {
                // Example: left 270 with width 1080 gives 0.25; a width of 0 gives 0 rather than
                // dividing by zero.
                slideCallback.onPositionChanged(getWidth() == 0 ? 0 : left / (float) getWidth());
            }
            // Reached when the release settle ends at the right edge, or when a drag is pulled all
            // the way over.
            if (left >= getWidth() && !finished) {
                finished = true;
                if (slideCallback != null) {
                    slideCallback.onSlideFinish();
                }
                activity.finish();
                // No transition animation, since the content has already slid out of sight.
                activity.overridePendingTransition(0, 0);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Either a fling to the right faster than the helper's minimum velocity or a position
            // past 30% of the width closes; a fling left is negative and never counts.
            boolean close = xvel > dragHelper.getMinVelocity() || contentLeft > getWidth() * FINISH_RATIO;
            dragHelper.settleCapturedViewAt(close ? getWidth() : 0, 0);
            // Starts the frame loop in which computeScroll advances the settle.
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (slideCallback != null) {
                // Passes through ViewDragHelper's STATE_IDLE, STATE_DRAGGING and STATE_SETTLING
                // values unchanged.
                slideCallback.onStateChanged(state);
            }
        }
    }
}
