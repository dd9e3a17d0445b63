/*
 * A ViewPager that pages vertically by swapping the axes of touch input and of page placement.
 * Each touch event is copied with its x and y mapped onto the other axis, handed to the horizontal
 * ViewPager logic, and then recycled. VerticalPageTransformer moves each page from its horizontal
 * slot into a vertical one. The constructor rewrites private ViewPager fields through reflection,
 * so flings need a much shorter drag and settle animations are capped in length. getVal reads
 * other private state for the public query methods.
 */
package com.calbenor.android.ui.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.MotionEventUtils;
import com.calbenor.base.widget.eases.EaseInterpolatorFactory;

import java.lang.reflect.Field;

public class CustomVerticalViewPager extends ViewPager {
    public CustomVerticalViewPager(Context context) {
        this(context, null);
    }

    public CustomVerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new VerticalPageTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
        // Reflection targets the direct superclass. If a field is missing or inaccessible, the
        // exception is printed and the fields after it keep their ViewPager defaults.
        try {
            Class cls = getClass().getSuperclass();
            final Field mFlingDistance = cls.getDeclaredField("mFlingDistance");
            mFlingDistance.setAccessible(true);
            int flingDistance = mFlingDistance.getInt(this);
            // Example: a fling distance of 25 px becomes (int) 2.5 = 2, so a much shorter drag can
            // still count as a fling.
            int reducedDistance = (int) (flingDistance * 0.1);
            mFlingDistance.setInt(this, reducedDistance);
            final Field mMinimumVelocity = cls.getDeclaredField("mMinimumVelocity");
            mMinimumVelocity.setAccessible(true);
            // A stored minimum of -1 lies below any velocity magnitude.
            mMinimumVelocity.setInt(this, -1);
            final Field mScroller = cls.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            // Swapping mScroller makes page-settle animations use FixedSpeedScroller's duration
            // cap and the factory's interpolator.
            mScroller.set(this, new FixedSpeedScroller(getContext(), EaseInterpolatorFactory.createInterpolator(8)));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * A Scroller whose scroll durations never exceed mMaxDuration, 400 ms. The interpolator
     * constructor also quadruples the platform scroll friction, so its flings run out sooner.
     */
    private static class FixedSpeedScroller extends Scroller {
        private int mMaxDuration = 400;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
            setFriction(4f * ViewConfiguration.getScrollFriction());
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Example: a requested 600 ms becomes 400 ms, while a requested 250 ms is kept.
            super.startScroll(startX, startY, dx, dy, Math.min(mMaxDuration, duration));
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mMaxDuration);
        }
    }

    /**
     * ViewPager offsets each page horizontally by its position. A translationX of -width*position
     * cancels that offset, and a translationY of height*position stacks the page vertically, so
     * position 1 sits directly below the current page and -1 directly above.
     */
    public static class VerticalPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            view.setTranslationX(view.getWidth() * -position);

            view.setTranslationY(position * view.getHeight());
        }

    }

    /**
     * Maps each coordinate proportionally onto the other axis. Example on a 1080x1920 view: a
     * touch at (540, 480) becomes (270, 960). The copy it returns is recycled by the callers.
     */
    private MotionEvent swapTouchEvent(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();

        float swappedX = (event.getY() / height) * width;
        float swappedY = (event.getX() / width) * height;

        return MotionEventUtils.copyEventAtPosition(event, swappedX, swappedY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = false;
        try {
            MotionEvent swappedEvent = swapTouchEvent(ev);
            intercepted = super.onInterceptTouchEvent(swappedEvent);
            swappedEvent.recycle();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        MotionEvent swappedEvent = swapTouchEvent(ev);
        boolean touched = super.onTouchEvent(swappedEvent);
        swappedEvent.recycle();

        return touched;
    }


    @SuppressWarnings("unchecked")
    private <T> T getVal(String name) {
        try {
            Field field = ViewPager.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(this);
        } catch (Throwable e) {
            if (AppHolder.isDebug()) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean isBeingDragged() {
        try {
            // A null from getVal throws on unboxing, and the catch turns that into false.
            return getVal("mIsBeingDragged");
        } catch (Throwable e) {
        }
        return false;
    }

    public boolean isPopulatePending() {
        try {
            return getVal("mPopulatePending");
        } catch (Throwable e) {
        }
        return false;
    }

    public float lastMotionX() {
        try {
            // A null from getVal throws on unboxing, and the catch turns that into 0.
            return getVal("mLastMotionX");
        } catch (Throwable e) {
        }
        return 0;
    }


    /**
     * make sure some exception are handled here
     */
    public void safetyEndFakeDrag() {
        // Ends a fake drag only when one is in progress, and swallows anything endFakeDrag throws.
        if (isFakeDragging()) {
            try {
                endFakeDrag();
            } catch (Throwable e) {
                if (AppHolder.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
    }
}
