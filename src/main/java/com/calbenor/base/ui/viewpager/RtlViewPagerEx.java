/*
 * RTL-capable ViewPager that sends each dispatched touch event through TouchEventPrevHandler, so
 * the parent's permission to intercept is set before normal dispatch.
 */
package com.calbenor.base.ui.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.duolingo.open.rtlviewpager.RtlViewPager;

public class RtlViewPagerEx extends RtlViewPager {

    private TouchEventPrevHandler mTouchEventPrevHandler = new TouchEventPrevHandler(this);

    public RtlViewPagerEx(Context context) {
        super(context);
    }

    public RtlViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only dispatch is hooked here; there is no onInterceptTouchEvent override.
        mTouchEventPrevHandler.handleTouchEvent(ev);

        return super.dispatchTouchEvent(ev);
    }
}
