/*
 * Provides a panel that the user drags downward to dismiss. When the listener's shouldIntercept is
 * true, the panel takes over a gesture once the finger has moved down more than sideways by over
 * 10 px; otherwise it never intercepts and only keeps its parent from doing so. While dragging,
 * onTouchEvent moves the panel with the finger, never above its rest position, and reports
 * getY()/getHeight() as a ratio. On release it animates either fully down by mViewHeight or back
 * to 0. mStatus records which direction was chosen so that onScrollFinish receives it when the
 * animation ends.
 */
package com.calbenor.android.ui.ugc.videodetail.comment;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.ViewPropertyAnimatorUpdateListener;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.LinearLayout;

public class CommentScrollLayout extends LinearLayout implements ViewPropertyAnimatorListener, ViewPropertyAnimatorUpdateListener {
    public static final String TAG = "CommentScrollLayout";
    /**
     * In px per second, matching the units passed to computeCurrentVelocity(1000).
     */
    private static final int MINIMUM_FLING_VELOCITY = 800;
    /**
     * In px; extra vertical travel over horizontal travel before a drag is taken over.
     */
    private static final int MINIMUM_TOUCH_SLOP = 10;
    /**
     * Animation lengths in ms; the dismissing slide is slightly longer.
     */
    private static final int DURATION_SCROLL_UP = 200;
    private static final int DURATION_SCROLL_DOWN = 250;
    /**
     * Values of mStatus, passed to onScrollFinish.
     */
    public static final int STATUS_SCROLL_UP = 0;
    public static final int STATUS_SCROLL_DOWN = 1;

    /**
     * Taken from the height measure spec rather than the measured height. It is both the dismiss
     * distance and the base for the one-fifth threshold.
     */
    private int mViewHeight;
    private CommentScrollListener mScrollListener;
    private int mStatus;
    /**
     * Raw Y at touch down; the drag offset is measured from it.
     */
    private float mDownY;
    /**
     * Integer raw down position, used only for the slop test in onInterceptTouchEvent.
     */
    private int mDownRawX;
    private int mDownRawY;
    private boolean mIsBeingDragged;

    public CommentScrollLayout(Context context) {
        super(context);
    }

    public CommentScrollLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentScrollLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mViewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
    }

    public void setCommentScrollListener(CommentScrollListener listener) {
        this.mScrollListener = listener;
    }

    private VelocityTracker mVelocityTracker;

    /**
     * Called on DOWN; it reuses an existing tracker after clearing old samples, so each gesture
     * starts fresh.
     */
    private void initVelocityTrackerMovement(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(event);
    }

    /**
     * Obtains a tracker when none exists, because a gesture taken over by interception never
     * delivers its DOWN to onTouchEvent.
     */
    private void addVelocityTrackerMovement(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Velocity in px per second; positive means downward. Returns 0 if no tracker exists.
     */
    private int computeAndGetYVelocity() {
        if (mVelocityTracker != null) {
            mVelocityTracker.computeCurrentVelocity(1000);
            return (int) mVelocityTracker.getYVelocity();
        }
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // shouldIntercept is polled on every event, so the listener can switch modes mid-gesture.
        if (mScrollListener != null && mScrollListener.shouldIntercept()) {
            final int action = ev.getAction();
            // Keep intercepting once a downward drag has been detected
            if (action == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
                return true;
            }
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mDownRawX = (int) ev.getRawX();
                    mDownRawY = (int) ev.getRawY();
                    // Also set here because, when the gesture is taken over on a MOVE,
                    // onTouchEvent never sees this DOWN.
                    mDownY = ev.getRawY();
                    mIsBeingDragged = false;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    final int x1 = (int) ev.getRawX();
                    final int y1 = (int) ev.getRawY();
                    // center is the horizontal distance, and centerY is the signed vertical one.
                    // Down at (100,200) then move to (105,220) gives 5 and 20; 20 > 5+10 starts a
                    // drag. Moving to (100,190) gives -10 and is ignored.
                    final int center = Math.abs(x1 - mDownRawX);
                    final int centerY = y1 - mDownRawY;
                    if (centerY > 0) {
                        final int yDiff = Math.abs(centerY);
                        if (yDiff > center + MINIMUM_TOUCH_SLOP) {
                            mIsBeingDragged = true;
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mIsBeingDragged = false;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // Becomes true on the MOVE that crosses the slop; from then on, events go to
            // onTouchEvent.
            return mIsBeingDragged;
        } else {
            // Without interception, behaves like CommentBottomLayout: the parent is held off from
            // down until up or cancel.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initVelocityTrackerMovement(event);
                mDownY = event.getRawY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE: {
                addVelocityTrackerMovement(event);
                // Offset from the down point, clamped at 0 so the panel cannot rise above its
                // start.
                float curMove = event.getRawY() - mDownY;
                float move = Math.max(curMove, 0.0f);
                // The getY() > 0 case lets a finger moving back above the start reset the panel to
                // 0 instead of leaving it partly lowered.
                if (move > 0.0f || getY() > 0.0f) {
                    clearAnimation();
                    setY(move);
                    if (mScrollListener != null) {
                        // Example: with Y 250 and a height of 1000, the ratio is 0.25.
                        float ratio = getY() * 1.0f / getHeight();
                        mScrollListener.onScrollChange(ratio);
                    }
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            case MotionEvent.ACTION_UP: {
                float y = getY();
                // A release at rest starts no animation and only releases the parent.
                if (y > 0) {
                    float yVelocity = computeAndGetYVelocity();
                    recycleVelocityTracker();
                    // The view dismisses past one fifth of mViewHeight (integer division: 1000
                    // gives 200 px) or on a fling faster than 800 px/s. Only a downward fling
                    // counts.
                    if (y > (mViewHeight / 5) || yVelocity > MINIMUM_FLING_VELOCITY) {
                        animScrollDown();
                    } else {
                        animScrollUp();
                    }
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }
        }
        // Reached on UP and on actions not handled above. Returns true only when the panel sits at
        // or above its rest position.
        return getY() <= 0;
    }

    /**
     * Both animations report progress through onAnimationUpdate and completion through
     * onAnimationEnd. mStatus is set right after start, before the end callback can arrive.
     */
    private void animScrollDown() {
        ViewCompat.animate(this)
                .setDuration(DURATION_SCROLL_DOWN)
                .setUpdateListener(this)
                .setListener(this)
                .translationY(mViewHeight)
                .start();
        mStatus = STATUS_SCROLL_DOWN;
    }

    private void animScrollUp() {
        ViewCompat.animate(this)
                .setDuration(DURATION_SCROLL_UP)
                .setUpdateListener(this)
                .setListener(this)
                .translationY(0)
                .start();
        mStatus = STATUS_SCROLL_UP;
    }

    @Override
    public void onAnimationStart(View view) {

    }

    @Override
    public void onAnimationEnd(View view) {
        if (mScrollListener != null) {
            mScrollListener.onScrollFinish(mStatus);
        }
    }

    @Override
    public void onAnimationCancel(View view) {

    }

    @Override
    public void onAnimationUpdate(View view) {
        if (mScrollListener != null) {
            float ratio = getY() * 1.0f / getHeight();
            mScrollListener.onScrollChange(ratio);
        }
    }

    /**
     * onScrollChange gets the Y-to-height ratio, onScrollFinish gets STATUS_SCROLL_UP or
     * STATUS_SCROLL_DOWN, and shouldIntercept enables drag takeover.
     */
    public interface CommentScrollListener {
        void onScrollChange(float ratio);

        void onScrollFinish(int status);

        boolean shouldIntercept();
    }
}
