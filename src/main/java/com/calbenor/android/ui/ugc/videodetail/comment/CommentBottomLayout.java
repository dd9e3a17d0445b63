/*
 * Keeps a touch gesture that starts inside this FrameLayout from being taken by its ancestors. On
 * down and on each move it asks the parent not to intercept, and on up or cancel it lifts that
 * request. It still returns the default FrameLayout intercept result.
 */
package com.calbenor.android.ui.ugc.videodetail.comment;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class CommentBottomLayout extends FrameLayout{

    public CommentBottomLayout(@NonNull Context context) {
        super(context);
    }

    public CommentBottomLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentBottomLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // getAction() is compared without masking, so only these four plain actions match; any
        // other action leaves the parent's request as it was.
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
        return super.onInterceptTouchEvent(ev);
    }
}
