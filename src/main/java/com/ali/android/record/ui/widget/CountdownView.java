/*
 * Shows a large centred number that counts down from a start value (3 by default) to 1, animating
 * each number in and then out. scale sets the text and builds two animator sets: the first scales,
 * fades and rotates the number in, and its end starts the second, which fades and rotates it out
 * after a delay. The second set's end either lowers the number and calls scale again, or reports
 * completion after the last number. The isCountDown flag is shared by startCountDown,
 * stopCountdown and the animation listeners, and decides whether each step goes on. Cancelling
 * either set reports an interruption to the callback.
 */
package com.ali.android.record.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ali.android.record.bean.bubble.Easing;
import com.calbenor.base.util.log.DebugLog;

/**
 * 倒计时 view
 *
 */

public class CountdownView extends AppCompatTextView {
    private static final String TAG = "CountdownView";

    private static final int MIN_NUMBER = 1;
    private static final int MAX_NUMBER = 3;

    /**
     * Holds the number on screen and is lowered as the countdown runs. It is not reset when a
     * countdown ends, so a second run starts at 1 unless setMaxCountNumber is called again.
     */
    private int mCurrentNumber = MAX_NUMBER;
    private volatile boolean isCountDown = false;

    private ObjectAnimator mScaleXAnimator, mRotationAnimator1, mRotationAnimator2, mScaleYAnimator;
    private ObjectAnimator mAlphaAnimator1, mAlphaAnimator2;
    private AnimatorSet mAnimatorSet1, mAnimatorSet2;

    private OnCountdownOverCallback mCallback;

    public interface OnCountdownOverCallback {
        /**
         * 倒计时结束
         */
        void onCountdownOver();

        /**
         * 倒计时打断
         */
        void onCountdownInterrupt();
    }

    public CountdownView(@NonNull Context context) {
        this(context, null);
    }

    public CountdownView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountdownView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void initView() {
        setGravity(Gravity.CENTER);
        setTextColor(getResources().getColor(android.R.color.white));
        // setTextSize with one argument uses scaled pixels, so this is 230sp.
        setTextSize(230);
    }

    /**
     * Sets the first number shown; call it before startCountDown, because a running countdown
     * lowers this same field. No lower bound is checked: a value of 1 or less is shown once and
     * then the countdown ends.
     */
    public void setMaxCountNumber(int number) {
        mCurrentNumber = number;
    }

    public void startCountDown() {
        // A second start while a countdown runs is ignored.
        if (isCountDown) {
            return;
        }

        isCountDown = true;
        scale(this);
    }

    public void stopCountdown() {

        // && binds tighter than ||, so this returns unless the countdown is on and at least one
        // set is running.
        if (!isCountDown || (mAnimatorSet1 == null || !mAnimatorSet1.isRunning())
                && (mAnimatorSet2 == null || !mAnimatorSet2.isRunning())) {
            return;
        }

        try {
            // The flag is cleared before cancelling. Cancel fires the cancel listeners, which
            // report the interruption, and then the end listeners, which now see false: they
            // neither start the fade-out nor report completion or call scale.
            isCountDown = false;
            setText("");

            if (mAnimatorSet1.isRunning()) {
                mAnimatorSet1.cancel();
            }

            if (mAnimatorSet2.isRunning()) {
                mAnimatorSet2.cancel();
            }
        } finally {
            // Every animator reference is dropped, even if cancel throws, so the next scale call
            // builds fresh ones.
            mAnimatorSet1 = mAnimatorSet2 = null;
            mAlphaAnimator1 = mAlphaAnimator2 = null;
            mScaleXAnimator = mScaleYAnimator = null;
            mRotationAnimator1 = mRotationAnimator2 = null;
        }
    }

    public boolean isCountDown() {
        return isCountDown;
    }

    private void scale(final View view) {
        DebugLog.debug(TAG, "scale()>>>time = " + System.currentTimeMillis());
        final TextView textView = (TextView) view;
        textView.setText(String.valueOf(mCurrentNumber));
        // Phase one runs 336 ms: the number grows from half size, fades in and rotates from -15
        // degrees to upright.
        mScaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 0.5f, 1f);
        mScaleXAnimator.setDuration(336);
        mScaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 0.5f, 1f);
        mScaleYAnimator.setDuration(336);
        mAlphaAnimator1 = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        mAlphaAnimator1.setDuration(336);
        mRotationAnimator1 = ObjectAnimator.ofFloat(view, "rotation", -15f, 0f);
        mRotationAnimator1.setDuration(336);

        // Phase two runs 334 ms: the number fades out while rotating to 10 degrees. These
        // animators are played by the second set.
        mAlphaAnimator2 = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        mAlphaAnimator2.setDuration(334);
        mRotationAnimator2 = ObjectAnimator.ofFloat(view, "rotation", 0f, 10f);
        mRotationAnimator2.setDuration(334);

        mAnimatorSet1 = new AnimatorSet();
        // An interpolator set on an AnimatorSet applies to all its child animators.
        mAnimatorSet1.setInterpolator(Easing.getInterpolator(Easing.EasingOption.EaseInOutExpo));
        mAnimatorSet1.play(mScaleXAnimator).with(mScaleYAnimator).with(mAlphaAnimator1)
                .with(mRotationAnimator1);
        mAnimatorSet1.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                DebugLog.debug(TAG, "scale()>>>onAnimationStart[]>>>time = " + System.currentTimeMillis());
                DebugLog.debug(TAG, "scale()>>>onAnimationStart[]>>>mCurrentNumber = " + mCurrentNumber);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                DebugLog.debug(TAG, "scale()>>>onAnimationEnd[]>>>time = " + System.currentTimeMillis());
                DebugLog.debug(TAG, "scale()>>>onAnimationEnd[]>>>mCurrentNumber = " + mCurrentNumber);
                if (!isCountDown) {
                    return;
                }
                // Phase two is wired and started only once phase one ends. after(330) delays it by
                // 330 ms, so each number takes about 336 + 330 + 334 = 1000 ms.
                mAnimatorSet2.play(mAlphaAnimator2).with(mRotationAnimator2).after(330);
                mAnimatorSet2.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                DebugLog.debug(TAG, "scale()>>>onAnimationCancel[]>>>time = " + System.currentTimeMillis());
                if (mCallback != null) {
                    mCallback.onCountdownInterrupt();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // Set one starts before set two exists. Only its end callback uses set two, and that
        // callback runs after this method has returned.
        mAnimatorSet1.start();

        mAnimatorSet2 = new AnimatorSet();
        mAnimatorSet2.setInterpolator(Easing.getInterpolator(Easing.EasingOption.EaseInOutCubic));
        mAnimatorSet2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                DebugLog.debug(TAG, "scale()>>>onAnimationCancel[]>>>time = " + System.currentTimeMillis());
                if (mCallback != null) {
                    mCallback.onCountdownInterrupt();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After the last number (1 with the default start) the flag is cleared. Completion
                // is reported only if the countdown was still on, so a stopped run does not also
                // report completion.
                if (mCurrentNumber <= MIN_NUMBER) {
                    boolean wasCounting = isCountDown;
                    isCountDown = false;
                    //倒计时结束
                    if (wasCounting && mCallback != null) {
                        mCallback.onCountdownOver();
                    }
                } else {
                    // Otherwise the number steps down and both sets are rebuilt for it; for
                    // example 3 becomes 2, and scale shows "2".
                    --mCurrentNumber;
                    if (isCountDown) {
                        scale(view);
                    }
                }
                DebugLog.debug(TAG, "scale()>>>onAnimationEnd[]>>>isCountDown = " + isCountDown);
            }
        });
    }

    public void setCountdownOverCallback(OnCountdownOverCallback callback) {
        this.mCallback = callback;
    }
}
