/*
 * Runs a linear 0-to-1 float animation for the given duration, passing each frame to the update
 * listener and running the optional start and end actions from the animator's lifecycle callbacks.
 */
package com.calbenor.android.base.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

public class AnimatorHelper {

    public static void startAnimation(long duration, final Runnable startAction, final Runnable endAction, ValueAnimator.AnimatorUpdateListener listener){
        ValueAnimator animator = ValueAnimator.ofFloat(0.f, 1.f);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(listener);
        // Either action may be null and is then skipped; because a cancelled ValueAnimator also
        // reports its end, endAction runs after a cancel as well.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (startAction != null) {
                    startAction.run();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (endAction != null) {
                    endAction.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }
}
