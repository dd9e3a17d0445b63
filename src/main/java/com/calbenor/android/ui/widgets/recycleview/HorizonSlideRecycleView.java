/*
 * Snaps a horizontal RecyclerView to a child once a user-driven scroll comes to rest. The scroll
 * listener tracks drag, settle and idle states through shared flags, and on idle after a user
 * scroll it picks a child and smooth-scrolls it to a fixed left margin. The touch dispatch
 * override also marks a scroll as user-driven when a drag starts during a settle. Snapping stays
 * off until setSnapEnabled registers the listener, so that call must come first.
 */
package com.calbenor.android.ui.widgets.recycleview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizon Slide RecycleView
 *
 */
public class HorizonSlideRecycleView extends RecyclerView {
    /**
     * Longest gap in milliseconds between two touch events that still counts as the user dragging
     * during a settle.
     */
    private static final int MINIMUM_SCROLL_EVENT_OFFSET_MS = 20;
    /**
     * Last state passed to the scroll listener, read by dispatchTouchEvent.
     */
    private int mScrollState;
    /**
     * Margin chosen by getChildClosestToPosition for the next snap: four times mLeftMargin for the
     * first adapter item, otherwise mLeftMargin.
     */
    private int mMargin;
    private int mLeftMargin;
    private OnAutoScrollListener mOnAutoScrollListener;

    private boolean mSnapEnabled = false;

    /**
     * True once the current scroll is known to come from the user; only then does the idle state
     * trigger a snap.
     */
    private boolean mUserScrolling = false;
    /**
     * True from SETTLING until IDLE, so a later DRAGGING state is not taken as a fresh user drag.
     */
    private boolean mScrolling = false;

    private long lastScrollTime = 0;

    private OnScrollListener mOnScrollListener = new OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // A drag that starts while no settle is running is a user scroll; a drag during a
            // settle is caught by dispatchTouchEvent instead.
            if (newState == SCROLL_STATE_DRAGGING
                    && !mScrolling) {
                mUserScrolling = true;
            } else if (newState == SCROLL_STATE_SETTLING) {
                mScrolling = true;
            } else if (newState == SCROLL_STATE_IDLE) {
                // Snaps only after user scrolls, so the smooth scroll started here ends in IDLE
                // without snapping again.
                if (mUserScrolling) {
                    View center = getCenterView();
                    scrollToView(center, mMargin);
                }

                // Both flags reset on every idle, so each gesture is judged anew.
                mUserScrolling = false;
                mScrolling = false;
            }

            mScrollState = newState;
        }
    };


    public HorizonSlideRecycleView(Context context) {
        this(context, null);
    }

    public HorizonSlideRecycleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSnapEnabled(int leftMargin, OnAutoScrollListener onAutoScrollListener) {
        mSnapEnabled = true;
        mLeftMargin = leftMargin;
        mOnAutoScrollListener = onAutoScrollListener;
        // Removing before adding keeps repeated calls from registering the listener twice.
        removeOnScrollListener(mOnScrollListener);
        addOnScrollListener(mOnScrollListener);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (!mSnapEnabled) {
            return super.dispatchTouchEvent(e);
        }

        final long now = System.currentTimeMillis();
        // Touch events less than 20 ms apart during a drag that began while settling mean the user
        // took over a fling, so the scroll still snaps when it stops.
        if (mScrolling
                && mScrollState == SCROLL_STATE_DRAGGING
                && (now - lastScrollTime) < MINIMUM_SCROLL_EVENT_OFFSET_MS) {
            mUserScrolling = true;
        }

        // Updated on every event, so the gap is measured between consecutive touch events.
        lastScrollTime = now;

        return super.dispatchTouchEvent(e);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (!mSnapEnabled) {
            return super.onInterceptTouchEvent(e);
        }

        return super.onInterceptTouchEvent(e);
    }


    /**
     * Picks the child whose left edge is nearest the view's left edge, not nearest position. The
     * last child wins instead when its right edge lies left of position * 2, the full width for
     * the center point passed in. Example: width 1000 gives position 500; a last child at x 600
     * with width 300 ends at 900, below 1000, so it is chosen. As a side effect it sets mMargin.
     */
    private View getChildClosestToPosition(int position) {
        View child = null;
        int childCount = getChildCount();
        if (childCount <= 0) {
            return null;
        }

        child = getChildAt(0);
        // The first child's width stands in for every child's width in the last-child test.
        int childWidth = child.getMeasuredWidth();
        child = null;
        // Large starting value so the first child always replaces it.
        int closestChildPosition = 9999;
        childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View measureChild = getChildAt(i);
            int x = (int) measureChild.getX();
            if (Math.abs(x) < Math.abs(closestChildPosition)) {
                closestChildPosition = x;
                child = measureChild;
            }

            if (i == childCount - 1) {
                if ((x + childWidth) < (position * 2)) {
                    child = measureChild;
                }
            }
        }

        if (child != null) {
            int position2 = getChildAdapterPosition(child);
            // Positions of zero or below take four times the left margin.
            if (position2 <= 0) {
                mMargin = mLeftMargin * 4;
            } else {
                mMargin = mLeftMargin;
            }
        }

        return child;
    }


    private View getCenterView() {
        return getChildClosestToPosition(getMeasuredWidth() / 2);
    }


    /**
     * Scrolls by the child's left offset minus margin. Example: child at x 120 with margin 40
     * scrolls by 80, leaving its left edge at 40. The listener is told even when child is null.
     */
    private void scrollToView(View child, int margin) {
        if (child != null) {
            // Stops any running fling first so the snap scroll is not overridden.
            stopScroll();
            int scrollDistance = getScrollDistance(child);
            scrollDistance -= margin;
            if (scrollDistance != 0) {
                smoothScrollBy(scrollDistance, 0);
            }
        }

        if (mOnAutoScrollListener != null) {
            mOnAutoScrollListener.onAutoScroll(child);
        }
    }

    private int getScrollDistance(View child) {
        return (int) (child.getX()) - child.getScrollX();
    }


    public interface OnAutoScrollListener {
        void onAutoScroll(View centerView);
    }

}
