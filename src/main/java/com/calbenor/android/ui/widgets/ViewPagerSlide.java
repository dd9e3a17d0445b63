/*
 * Stops a ViewPager from intercepting touch gestures while sliding is forbidden, which is the
 * starting state, so the events go on to its children. Calling setForbidSlide(false) brings back
 * normal swipe interception.
 */
package com.calbenor.android.ui.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swipe interception can be switched off; it is off by default.
 */

public class ViewPagerSlide extends ViewPager{

    private boolean mForbidSlide = true;

    public ViewPagerSlide(Context context) {
        super(context);
    }

    public ViewPagerSlide(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setForbidSlide(boolean forbidSlide) {
        mForbidSlide = forbidSlide;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only interception is blocked here, because onTouchEvent is not overridden.
        if (mForbidSlide){
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
