/*
 * Hides a view by sliding it down, and brings it back, in response to vertical drags passed to
 * onTouchEvent. The drag is measured from the ACTION_DOWN point: moving up more than 10 pixels
 * hides the view, and moving down more than 10 shows it, each with a 400 ms decelerating
 * translationY animation. The state field stops repeated move events from restarting an animation
 * that is already in the wanted state.
 */
package com.calbenor.android.helper;

import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.lang.ref.SoftReference;

/**
 * 根据滑动事件，隐藏或显示视图
 */
public class ViewSlideController {

    public static final String TAG = "d";
    // 视图有两个状态: 隐藏 或 显示
    private int STATE_HIDDEN = 1;
    private int STATE_SHOWN = 2;

    // 记录touchdown时的y
    private float touchDownY;
    // 当前视图状态
    private int state = STATE_SHOWN;

    // 使用软引用持有视图
    private SoftReference<View> viewRef;

    public ViewSlideController(View v) {
        // Once the referenced view is cleared, getTargetView returns null, and show and hide
        // return without changing state.
        viewRef = new SoftReference(v);
    }

    private View getTargetView() {
        if (viewRef == null || viewRef.get() == null) {
            return null;
        }
        return viewRef.get();
    }

    /**
     * Please call the method in the ontouch callback
     */
    public void onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Distance from the down point, not from the last move; e.g. down at y 500 and a
                // move to 485 gives -15 and hides. Moves within 10 pixels either way do nothing.
                float deltaDistance = event.getRawY() - touchDownY;
                if (Math.abs(deltaDistance) > 10) {
                    if (deltaDistance < 0) {
                        hide();
                    } else {
                        show();
                    }
                }
                break;
        }
    }

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            show();
        }
    };

    private void show() {
        if (state == STATE_SHOWN) {
            return;
        }
        View targetView = getTargetView();
        if (targetView == null) {
            return;
        }
        ObjectAnimator show = ObjectAnimator.ofFloat(targetView, "translationY", 0F);
        show.setInterpolator(new DecelerateInterpolator());
        show.setDuration(400).start();
        state = STATE_SHOWN;
    }

    private void hide() {
        if (state == STATE_HIDDEN) {
            return;
        }
        View targetView = getTargetView();
        if (targetView == null) {
            return;
        }
        // Moves the view down by twice its height. The state changes right after the animation
        // starts, not when it ends.
        ObjectAnimator hide = ObjectAnimator.ofFloat(targetView, "translationY", (float)(targetView.getHeight() * 2));
        hide.setInterpolator(new DecelerateInterpolator());
        hide.setDuration(400).start();

        state = STATE_HIDDEN;
    }
}
