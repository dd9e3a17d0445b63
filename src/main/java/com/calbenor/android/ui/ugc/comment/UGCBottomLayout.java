/*
 * RelativeLayout that offers each touch event to an optional listener before normal dispatch. If
 * the listener returns true, the event counts as handled and the children never receive it.
 */
package com.calbenor.android.ui.ugc.comment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class UGCBottomLayout extends RelativeLayout {

    public interface OnDispatchTouchEvent {
        boolean dispatchTouchEvent(final MotionEvent event);
    }

    private OnDispatchTouchEvent mOnDispatchTouchEvent;

    public UGCBottomLayout(final Context context) {
        super(context);
    }

    public UGCBottomLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public UGCBottomLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnDispatchTouchEvent(final OnDispatchTouchEvent onDispatchTouchEvent) {
        this.mOnDispatchTouchEvent = onDispatchTouchEvent;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {

        // With no listener set, or when it returns false, the event takes the usual RelativeLayout
        // path to the children.
        if (mOnDispatchTouchEvent != null && mOnDispatchTouchEvent.dispatchTouchEvent(event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
}
