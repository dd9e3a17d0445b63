/*
 * Builds the single-property ValueAnimators that TopicAnimations combines: a 150 ms vertical
 * translation, a scale from 1.0 to 1.1 over 100 ms and back over 200 ms, 90-degree rotations in
 * either sense over 200 ms, and 200 ms alpha fades. Each animator writes its value straight into
 * the given view from an update listener, so nothing changes until the caller starts it. The fade
 * out also hides its view and restores alpha and rotation once alpha reaches zero.
 */
package com.calbenor.android.ui.ugc.topic.anim;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

import com.calbenor.android.ui.animation.Easing;
import com.calbenor.base.widget.eases.EaseInterpolatorFactory;

class AnimatorFactory {

    /**
     * from and to are pixel offsets animated as ints, so the view moves in whole pixels.
     */
    Animator translateAnimator(final View view, int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(150L);
        animator.setInterpolator(EaseInterpolatorFactory.create(9));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                view.setTranslationY(value);
            }
        });
        return animator;
    }

    Animator scaleUpAnimator(final View view) {
        // Grows the view by 10 percent in 100 ms; scaleDownAnimator returns it to 1.0 in 200 ms.
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 1.1f);
        animator.setDuration(100L);
        animator.setInterpolator(com.calbenor.android.ui.animation.Easing.fromOption(com.calbenor.android.ui.animation.Easing.EasingOption.Linear));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setScaleX((float) animation.getAnimatedValue());
                view.setScaleY((float) animation.getAnimatedValue());
            }
        });

        return animator;
    }

    Animator scaleDownAnimator(final View view) {
        ValueAnimator animator = ValueAnimator.ofFloat(1.1f, 1.0f);
        animator.setDuration(200L);
        animator.setInterpolator(com.calbenor.android.ui.animation.Easing.fromOption(com.calbenor.android.ui.animation.Easing.EasingOption.Linear));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setScaleX((float) animation.getAnimatedValue());
                view.setScaleY((float) animation.getAnimatedValue());
            }
        });

        return animator;
    }

    /**
     * Paired across two views, rotateIn90 (0 to 90) and rotateBack (-90 to 0) both raise the
     * angle, so one view turns away as the other turns in with the same sense; rotateOut and
     * rotateIn do the same with falling angles.
     */
    Animator rotateIn90Animator(View view) {
        return rotateAnimator(view, 0, 90);
    }

    Animator rotateBackAnimator(View view) {
        return rotateAnimator(view, -90, 0);
    }

    Animator rotateOutAnimator(View view) {
        return rotateAnimator(view, 0, -90);
    }

    Animator rotateInAnimator(View view) {
        return rotateAnimator(view, 90, 0);
    }

    /**
     * The plain and host fade variants build identical animators.
     */
    Animator fadeOutAnimator(View view) {
        return fadeOutAndReset(view);
    }

    Animator fadeInAnimator(View view) {
        return fadeIn(view);
    }

    Animator fadeOutHostAnimator(View view) {
        return fadeOutAndReset(view);
    }

    Animator fadeInHostAnimator(View view) {
        return fadeIn(view);
    }

    private Animator rotateAnimator(final View view, int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(200L);
        animator.setInterpolator(Easing.fromOption(Easing.EasingOption.Linear));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                view.setRotation(value);
            }
        });

        return animator;
    }

    /**
     * Once alpha is about zero, the view is hidden with alpha and rotation reset for its next
     * appearance, which needs visibility set back to VISIBLE, as TopicAnimations does before each
     * run.
     */
    private Animator fadeOutAndReset(final View view) {
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.setDuration(200L);
        animator.setInterpolator(Easing.fromOption(Easing.EasingOption.Linear));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                view.setAlpha(alpha);

                if (isNearlyZero(alpha)) {
                    view.setVisibility(View.GONE);
                    view.setAlpha(1.0f);
                    view.setRotation(0);
                }
            }
        });

        return animator;
    }

    private Animator fadeIn(final View view) {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(200L);
        animator.setInterpolator(Easing.fromOption(Easing.EasingOption.Linear));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setAlpha((float) animation.getAnimatedValue());
            }
        });

        return animator;
    }

    /**
     * Tolerance so a float just above zero still counts, e.g. 0.00005 passes and 0.001 does not.
     */
    private boolean isNearlyZero(float alpha) {
        return Math.abs(alpha) < 0.0001f;
    }
}
