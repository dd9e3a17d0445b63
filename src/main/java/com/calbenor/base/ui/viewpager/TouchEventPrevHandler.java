/*
 * Decides, on each touch event, whether the pager's parent may intercept. On any page but the
 * first it always forbids interception. On the first page it forbids interception only during a
 * mainly horizontal leftward move, and allows it again when the finger lifts.
 */
package com.calbenor.base.ui.viewpager;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * 内嵌的ViewPager拦截向右的滑动事件
 */
public class TouchEventPrevHandler {

    private ViewPager viewPager;

    private float lastX,lastY;

    public TouchEventPrevHandler(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void handleTouchEvent(MotionEvent ev) {

        if (viewPager.getCurrentItem() == 0) {
            float x = ev.getX();
            float y = ev.getY();

            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    viewPager.getParent().requestDisallowInterceptTouchEvent(false);
                    break;

                case MotionEvent.ACTION_MOVE:
                    float xDelta = Math.abs(x-lastX);
                    float yDelta = Math.abs(y-lastY);

                    // Example: a move from (100,50) to (80,55) gives xDelta 20, which halved is 10
                    // and more than yDelta 5, with x decreasing, so the parent is blocked.
                    // Rightward moves leave the parent free to take the swipe.
                    if (xDelta > 0 && xDelta*0.5f > yDelta && x < lastX ) //以水平方向为主且手指向左移动
                    {
                        viewPager.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    break;
            }
            // Positions are recorded only while on the first page, including on DOWN, which seeds
            // the first MOVE delta.
            lastX = x;
            lastY = y;
        } else { //若在非首页，只能由自己处理事件
            viewPager.getParent().requestDisallowInterceptTouchEvent(true);
        }
    }
}
