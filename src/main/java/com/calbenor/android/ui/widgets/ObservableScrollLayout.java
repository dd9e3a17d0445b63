/*
 * A layout the user can drag upward: once a gesture turns mainly vertical it takes the touch from
 * its children and follows the finger, but never below its resting position. On release it either
 * slides off the top and reports unlock through OnUnLockListener, or springs back to 0, based on
 * drag distance and fling speed. A VelocityTracker is created on ACTION_DOWN, fed during moves and
 * recycled on release.
 */
package com.calbenor.android.ui.widgets;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;

import com.calbenor.base.util.log.DebugLog;

public class ObservableScrollLayout extends FrameLayout implements ViewPropertyAnimatorListener {

    public static final String TAG = "ObservableScrollLayout";

    private static final int DURATION_SCROLL_UP = 300;
    private static final int DURATION_SCROLL_DOWN = 250;

    private static final int MINIMUM_TOUCH_SLOP = 10;
    private static final int MINIMUM_FLING_VELOCITY = 800;

    /**
     * Written by both touch methods, with the view-local Y in onInterceptTouchEvent and the raw
     * screen Y in onTouchEvent.
     */
    private float mDownY;
    private boolean mIsBeingDragged;

    /**
     * 布局自身高度
     */
    private int mViewHeight;

    //记录初始点击的位置
    private int mDownRawY;
    private int mDownRawX;

    private OnUnLockListener mLockListener;

    private VelocityTracker mVelocityTracker;

    public ObservableScrollLayout(Context context) {
        this(context, null);
    }

    public ObservableScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObservableScrollLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Taken from the height spec rather than the measured height; it sets both the unlock
        // threshold and the distance of the exit slide.
        mViewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    public void setOnLockListener(OnUnLockListener listener) {
        this.mLockListener = listener;
    }

    private void initVelocityTrackerMovement(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void addVelocityTrackerMovement(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Units of 1000 give pixels per second, the same scale as MINIMUM_FLING_VELOCITY.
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
        // Once dragging has begun, further moves are taken without checking again.
        if (ev.getAction() == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
            return true;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                DebugLog.debug("onInterceptTouchEvent ACTION_DOWN");
                mDownRawX = (int) ev.getRawX();
                mDownRawY = (int) ev.getRawY();
                mDownY = ev.getY();
                mIsBeingDragged = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                DebugLog.debug("onInterceptTouchEvent", "ACTION_MOVE");
                int moveRawX = (int) ev.getRawX();
                int moveRawY = (int) ev.getRawY();

                // A drag starts when the vertical travel exceeds the horizontal travel plus the
                // slop. For example, dx 5 and dy 20 gives 20 > 15, so this layout takes the
                // gesture.
                int differX = Math.abs(moveRawX - mDownRawX);
                int differY = Math.abs(moveRawY - mDownRawY);

                //滑动的 Y 的距离明显大于 X 距离，则认为是上下滑动
                if (differY > differX + MINIMUM_TOUCH_SLOP) {
                    //拖动点超过最小距离
                    mIsBeingDragged = true;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                DebugLog.debug("onInterceptTouchEvent", "ACTION_UP");
                mIsBeingDragged = false;
                break;
            }
        }

        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                DebugLog.debug("onTouchEvent ACTION_DOWN");
                initVelocityTrackerMovement(ev);
                mDownY = ev.getRawY();
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                DebugLog.debug("onTouchEvent ACTION_MOVE");
                addVelocityTrackerMovement(ev);

                // Clamped to at most 0 so the layout only moves up. With the down point at raw Y
                // 800, a finger at 650 gives -150, and a finger at 900 gives 0.
                float distanceY = Math.min(ev.getRawY() - mDownY, 0);

                // A zero distance still applies while the layout sits above rest, which snaps it
                // back to 0 when the finger returns below its start.
                if (distanceY < 0 || getY() < 0) {
                    setTranslationY(distanceY);
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                DebugLog.debug("onTouchEvent ACTION_UP");
                float currentPosY = getY();

                if (currentPosY < 0) {
                    int velocityY = computeAndGetYVelocity();
                    recycleVelocityTracker();

                    // For a 1200 px layout the threshold is -300, so a release at -350 unlocks; a
                    // fast fling in either direction unlocks too, since the speed is compared as
                    // an absolute value.
                    boolean shouldUnlock = currentPosY < -(mViewHeight / 4)
                            || Math.abs(velocityY) > MINIMUM_FLING_VELOCITY;

                    if (shouldUnlock) {
                        // Only the unlock slide registers this object as listener, so
                        // onAnimationEnd fires the unlock callback only after the layout has left
                        // the screen.
                        ViewCompat.animate(this).setDuration(DURATION_SCROLL_UP)
                                .setListener(this).translationY(-mViewHeight).start();
                    } else {
                        ViewCompat.animate(this).setDuration(DURATION_SCROLL_DOWN).translationY(0).start();
                    }
                }
            }

            // ACTION_UP falls through to here. The tracker is recycled only when the layout had
            // moved up, and any other action is not consumed.
            default:
                return false;
        }
    }

    @Override
    public void onAnimationStart(View view) {
    }

    @Override
    public void onAnimationEnd(View view) {
        if (mLockListener != null) {
            mLockListener.onScrollToUnLock();
        }
    }

    @Override
    public void onAnimationCancel(View view) {
    }

    /**
     * 解锁回调
     */
    public interface OnUnLockListener {
        void onScrollToUnLock();
    }
}
