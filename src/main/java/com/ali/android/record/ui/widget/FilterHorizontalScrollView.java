/*
 * A horizontal scroll view that the user cannot scroll. Touches are not consumed and any fling is
 * started with zero velocity, so scrolling comes only from calls in code.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * horizontal scroll view that ignores touch events and fling velocity
 *
 */
public class FilterHorizontalScrollView extends HorizontalScrollView {

    public FilterHorizontalScrollView(Context context) {
        super(context);
    }

    public FilterHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FilterHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void fling(int velocityY) {
        super.fling(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false for the down event also means the rest of that gesture is not sent to
        // this view.
        return false;
    }
}
