/*
 * ViewPager that passes each touch event to a TouchEventPrevHandler before its own handling, so
 * the handler can tell the parent whether it may intercept.
 */
package com.calbenor.base.ui.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 恢复到第一个item继续滑动时事件被外层ViewPager拦截
 */
public class DragConflictFixedViewPager extends ViewPager {

    /**
     * One handler per pager; it keeps the last touch position used for move deltas.
     */
    private TouchEventPrevHandler mTouchEventPrevHandler = new TouchEventPrevHandler(this);

    public DragConflictFixedViewPager(Context context) {
        super(context);
    }

    public DragConflictFixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Events arriving here have already gone through dispatchTouchEvent, so the handler sees
        // them twice; the repeated MOVE has a zero x delta and changes nothing.
        mTouchEventPrevHandler.handleTouchEvent(ev);

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        mTouchEventPrevHandler.handleTouchEvent(ev);

        return super.dispatchTouchEvent(ev);
    }
}
