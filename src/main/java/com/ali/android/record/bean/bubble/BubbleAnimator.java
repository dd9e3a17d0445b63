/*
 * Wraps an ObjectAnimator that drives this object's phaseY from 0 to 1. Callers read the phase
 * from their update listener.
 */
package com.ali.android.record.bean.bubble;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;

/**
 * Animates a phase from 0 to 1 with an easing curve. The update listener reads the phase with
 * getPhaseY() on every frame and moves its views by it.
 */
public class BubbleAnimator {

    private final ValueAnimator.AnimatorUpdateListener updateListener;
    private final Animator.AnimatorListener animatorListener;
    /**
     * Starts at 1, the resting value, until an animation writes to it.
     */
    private float phaseY = 1f;

    public BubbleAnimator(ValueAnimator.AnimatorUpdateListener updateListener, Animator.AnimatorListener animatorListener) {
        this.updateListener = updateListener;
        this.animatorListener = animatorListener;
    }

    public float getPhaseY() {
        return phaseY;
    }

    /**
     * ObjectAnimator finds this setter by the property name "phaseY", so renaming it or the string
     * breaks the animation.
     */
    public void setPhaseY(float phaseY) {
        this.phaseY = phaseY;
    }

    /**
     * Builds the animator without starting it, so the caller may set repeats first.
     */
    public ObjectAnimator getAnimateY(int durationMillis, Easing.EasingOption option) {
        // A new animator is built on every call, so no state carries over from one run to the
        // next.
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(this, "phaseY", 0f, 1f);
        animatorY.setInterpolator(Easing.getInterpolator(option));
        animatorY.setDuration(durationMillis);
        if (updateListener != null) {
            animatorY.addUpdateListener(updateListener);
        }
        if (animatorListener != null) {
            animatorY.addListener(animatorListener);
        }
        return animatorY;
    }

    /**
     * Each call starts a fresh animator and does not cancel one that is still running.
     */
    public void animateY(int durationMillis, Easing.EasingOption option) {
        getAnimateY(durationMillis, option).start();
    }
}
