/*
 * Slides a popup view in and out along Y by one view height, driven by two BubbleAnimators. show()
 * eases in with an overshoot and reports to a PopupAnimationListener. hide() eases out and passes
 * its events straight to the caller's listener. Both directions share the duration and the
 * direction flag.
 */
package com.ali.android.record.bean.bubble;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import com.ali.android.record.listener.PopupAnimationListener;
import com.calbenor.base.util.ScreenUtils;

/**
 * animation for bubble
 */
public class PopupSlideAnimator {

    /**
     * Both animators are built on first use, the out-animator again when hide's listener changes;
     * they notify the listener given to the latest show or hide. mInFromTop is read on every frame.
     */
    private BubbleAnimator mInAnimator;
    /**
     * Rebuilt whenever hide() gets a different listener, because the listener is fixed when the
     * animator is built.
     */
    private BubbleAnimator mOutAnimator;
    /**
     * Stored on each show(), so only the latest caller's callbacks run.
     */
    private PopupAnimationListener mInListener;
    /**
     * Compared by identity with the next hide()'s listener.
     */
    private Animator.AnimatorListener mOutListener;
    private View mView;
    //动画执时间，默认500ms
    private int mDuration = 500;
    //是否从顶部滑动出
    private boolean mInFromTop = false;
    /**
     * A null view turns show() and hide() into no-ops.
     */
    public PopupSlideAnimator(View view) {
       this.mView = view;
    }

    public void setDuration(int duration){
        // Durations outside 1 to 1000 ms are ignored.
        if(duration > 0 && duration <= 1000)
            mDuration = duration;
    }

    /**
     * Also flips the direction of an animation that is already running, from its next frame.
     */
    public void setInFromTop(boolean inFromTop){
        mInFromTop = inFromTop;
    };

    public void show(){
        show(null);
    }

    /**
     * A null listener only means no callbacks; the animation still runs.
     */
    public void show(final PopupAnimationListener listener) {
        if(mView == null){
            return;
        }
        // The in-animator's listeners are fixed at creation and read the mutable fields, so later
        // calls only need to update mInListener.
        if (mInAnimator == null) {
            mInAnimator = new BubbleAnimator(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    final float value = mInAnimator.getPhaseY();
                    // Skipped until the view has a height. Phase 0 to 1 moves the view from one
                    // height away to 0; a height of 200 at phase 0.25 from below gives 150.
                    if (mView.getHeight() > 0) {
                        if(mInFromTop){
                            // From the top the offset is negative, so the same height of 200 at
                            // phase 0.25 gives -150.
                            mView.setTranslationY((value - 1)* mView.getHeight());
                        }else{
                            mView.setTranslationY((1-value)* mView.getHeight());
                        }
                    }
                }
            }, new PopupAnimationListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Starts offset by getDefaultWidth() before becoming visible, because the
                    // height may still be 0 here.
                    int defaultHeight = ScreenUtils.getDefaultWidth();
                    if(mInFromTop){
                        mView.setTranslationY(-defaultHeight);
                    }else{
                        mView.setTranslationY(defaultHeight);
                    }
                    mView.setVisibility(View.VISIBLE);
                    if (mInListener != null) {
                        mInListener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clears any leftover offset so the view ends exactly in place.
                    mView.setTranslationY(0);
                    if (mInListener != null) {
                        mInListener.onAnimationEnd(animation);
                    }
                }
            });
        }
        // Set before the animation starts, so the start callback already sees this listener.
        mInListener = listener;
        // EaseOutBack goes past 1, so the view briefly moves past its place; at phase 1.05 from
        // below with height 200 it sits 10 pixels above its rest position.
        mInAnimator.animateY(mDuration, Easing.EasingOption.EaseOutBack);
    }

    public void hide(final Animator.AnimatorListener listener) {
        if(mView == null){
            return;
        }
        // A repeated hide() with the same listener reuses the animator; a new listener replaces
        // it.
        if (mOutAnimator == null || mOutListener != listener) {
            mOutListener = listener;
            mOutAnimator = new BubbleAnimator(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    final float value = mOutAnimator.getPhaseY();
                    // Moves from 0 to one full height away; visibility is left unchanged.
                    if(mInFromTop){
                        // At phase 1 the view is exactly one height above its place, out of its
                        // own bounds.
                        mView.setTranslationY(-value*mView.getHeight());
                    }else{
                        mView.setTranslationY(value*mView.getHeight());
                    }
                }
            }, listener);
        }

        // EaseOutQuart has no overshoot, so the view stops at one full height away.
        mOutAnimator.animateY(mDuration, Easing.EasingOption.EaseOutQuart);
    }
}
