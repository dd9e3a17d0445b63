/*
 * Builds unstarted Android animators for a video detail screen: fades, scales, rotations, slides,
 * a timed shake, a jiggle-plus-pulse combo and a fake drag of a vertical view pager. Each static
 * factory creates a ValueAnimator or AnimatorSet, attaches listeners that write the animated value
 * into view properties every frame, and returns it so the caller chooses when to start it. Several
 * factories read a view's current translation when they are called and animate relative to it, so
 * they should be built just before they are started. The fake-drag path chains a forward and a
 * backward animator, each driven by a FakeDragListener subclass that turns absolute progress into
 * per-frame deltas for the pager.
 */
package com.calbenor.android.ui.ugc.videodetail.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.calbenor.android.ui.animation.Easing;
import com.calbenor.android.ui.widgets.CustomVerticalViewPager;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.widget.eases.EaseInterpolatorFactory;

import java.util.List;

/**
 * 视频详情页的一些动画
 */

class VideoDetailAnimations {

    /**
     * scale0-1
     */
    static ValueAnimator createScaleUpAnimator(final View view) {
        // The same value goes to both axes, so the view grows uniformly about its pivot from
        // invisible size 0 to its natural size 1.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1f);
        valueAnimator.setDuration(300);
        valueAnimator.setInterpolator(EaseInterpolatorFactory.create(9));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        });
        return valueAnimator;
    }

    /**
     * 淡入的批量View加载
     */
    static ValueAnimator createListFadeInAnimator(final List<View> animEffectViews) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1f);
        valueAnimator.setDuration(300);
        valueAnimator.setInterpolator(EaseInterpolatorFactory.create(4));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) animation.getAnimatedValue();
                // One animator drives every view in the list, so all of them share the same alpha
                // on each frame; an empty list just runs the timing with no visible effect.
                for (View view : animEffectViews) {
                    view.setAlpha(alpha);
                }
            }
        });
        return valueAnimator;
    }

    /**
     * 单个view的淡入动画
     */
    static ValueAnimator createFadeInAnimator(final View animEffectView) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1f);
        valueAnimator.setDuration(300);
        valueAnimator.setInterpolator(EaseInterpolatorFactory.create(4));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animEffectView.setAlpha((float) animation.getAnimatedValue());
            }
        });
        return valueAnimator;
    }


    /**
     * view的旋转动画
     */
    static ValueAnimator createRotateAnimator(final ImageView animEffectView) {
        // Rotation is set as an absolute angle, so on the first frame the view snaps to -50
        // degrees whatever its current rotation, then eases to -20 over one second.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(-50f, -20f);
        valueAnimator.setDuration(1000);
        valueAnimator.setInterpolator(EaseInterpolatorFactory.create(9));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float curValue = (float) animation.getAnimatedValue();
                animEffectView.setRotation(curValue);
            }
        });
        return valueAnimator;
    }

    /**
     * ViewPager fake dragging takes relative offsets, while the animator produces absolute
     * positions. This listener keeps the previous frame's value to turn each frame into a delta.
     * When a step would carry the pager's motion position past endValue, it replaces that step
     * with the exact distance to endValue. Subclasses only decide which side of endValue counts as
     * beyond.
     */
    private abstract static class FakeDragListener implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
        protected CustomVerticalViewPager viewPager;
        /**
         * Value seen on the previous frame; seeded with startValue so the first delta is measured
         * from where the animator begins.
         */
        protected float lastProgress = 0;
        protected float startValue = 0;
        protected float endValue = 0;

        public FakeDragListener(CustomVerticalViewPager viewPager, float startValue, float endValue) {
            this.viewPager = viewPager;
            this.startValue = startValue;
            this.endValue = endValue;
            lastProgress = startValue;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            // 重置上次的进度
            lastProgress = startValue;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            lastProgress = startValue;

        }

        /**
         * Receives the current animated value and the pager's motion position, and compares their
         * projection against endValue.
         */
        protected abstract boolean isBeyondLimit(float value, float lastMotionX);

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = (float) animation.getAnimatedValue();
            // Example: with lastProgress 30 and value 42, the pager is dragged by 12.
            float xOffset = value - lastProgress;
            float lastMotionX = viewPager.lastMotionX();
            if (isBeyondLimit(value, lastMotionX)) {
                // Clamped step: with endValue 20 and lastMotionX 10, the pager is dragged by
                // exactly 10, whatever the animator's delta was.
                xOffset = endValue - lastMotionX;
            }
            // Any throwable from the pager is swallowed so that one failing frame does not end the
            // animation; its trace is printed only in debug builds.
            try {
                viewPager.fakeDragBy(xOffset);
            } catch (Throwable t) {
                if (AppHolder.isDebug()) {
                    t.printStackTrace();
                }
            }
            // Updated even when the step was clamped, so the next delta is measured from this
            // frame's value rather than from the clamped target.
            lastProgress = value;
        }
    }

    private static class ForwardDragListener extends FakeDragListener {

        public ForwardDragListener(CustomVerticalViewPager viewPager, float startValue, float endValue) {
            super(viewPager, startValue, endValue);
        }

        @Override
        protected boolean isBeyondLimit(float value, float lastMotionX) {
            // Projects the motion position after this frame's delta. Example: lastMotionX 10,
            // lastProgress 40, value 45 and endValue 20 give 15 < 20, which returns true.
            return (lastMotionX + (value - lastProgress)) < endValue;
        }
    }

    private static class BackwardDragListener extends FakeDragListener {
        public BackwardDragListener(CustomVerticalViewPager viewPager, float startValue, float endValue) {
            super(viewPager, startValue, endValue);
        }

        @Override
        protected boolean isBeyondLimit(float value, float lastMotionX) {
            // Mirror of the forward test. Example: lastMotionX 30, delta 5 and endValue 20 give 35
            // > 20, which returns true.
            return (lastMotionX + (value - lastProgress)) > endValue;
        }
    }


    /**
     * 创建晃动旋转的动画
     */
    static ValueAnimator createShakeRotateAnimator(final View animEffectView) {
        // The animated range is 0 to 1, so the value handed to the update listener equals whatever
        // the interpolator returns. That makes the interpolator itself produce the rotation in
        // degrees.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1f);
        valueAnimator.setDuration(4750);
        valueAnimator.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                float progress = input;
                // Converts the fraction back into elapsed milliseconds; 4750 matches the duration,
                // so the shape follows real time.
                float dests = progress * 4750;

                // Only three 750 ms windows shake: 0 to 750, 2000 to 2750 and 4000 to 4750. The
                // gaps between them hold still.
                if (dests <= 750 || (dests >= 2000 && dests <= 2750) || (dests >= 4000 && dests <= 4750)) {

                    // Shifts time to the start of its window, so all three windows produce the
                    // same wobble.
                    if (dests >= 4000) {

                        dests = dests - 4000;
                    } else if (dests >= 2000) {

                        dests -= 2000;
                    }

                    // Piecewise-linear zigzag with continuous joins. Tracing t = 0, 150, 300, 450,
                    // 600 and 750 gives 0, -30, 30, -30, 30 and 0 degrees.
                    if (dests < 150) {
                        return -dests / 5;
                    }

                    if (dests < 300) {

                        return dests * 0.4f - 90;
                    }

                    if (dests < 450) {

                        return 150 - dests * 0.4f;
                    }
                    if (dests < 600) {

                        return dests * 0.4f - 210;
                    }
                    return -dests / 5 + 150;
                }
                // Between windows the rotation rests at 0, which is also where each window ends,
                // so there is no jump.
                return 0f;
            }
        });
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float curValue = (float) animation.getAnimatedValue();
                // A null view is tolerated here: each frame is simply skipped.
                if (animEffectView != null) {
                    animEffectView.setRotation(curValue);
                }
            }
        });
        return valueAnimator;
    }

    /**
     * 向左侧滑动+淡入
     */
    static ValueAnimator createSlideFadeInAnimator(final View animEffectView) {
        // Captured once at creation; the view ends 20dp to the left of this offset. Example:
        // offset 0 and 60px distance at 3x density give -30 at value 0.5. No interpolator is set,
        // so the ValueAnimator default applies.
        final float offsetX = animEffectView.getTranslationX();
        final int distance = ScreenUtils.dpToPx(20.0F);
        ValueAnimator ret = ValueAnimator.ofFloat(0f, 1f);
        ret.setDuration(600L);
        ret.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                animEffectView.setAlpha(value);
                animEffectView.setTranslationX(offsetX - value * distance);
            }
        });
        return ret;
    }


    /**
     * 向右侧滑动+淡出
     */
    static ValueAnimator createSlideFadeOutAnimator(final View animEffectView) {
        // Moves right by up to 20dp while fading out. If this is built right after the slide-in
        // has finished, offsetX already holds the -20dp, so the view ends back where the slide-in
        // started.
        final float offsetX = animEffectView.getTranslationX();
        final int distance = ScreenUtils.dpToPx(20.0F);
        ValueAnimator ret = ValueAnimator.ofFloat(1f, 0f);
        ret.setDuration(600L);
        ret.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                animEffectView.setAlpha(value);
                animEffectView.setTranslationX(offsetX + (1f - value) * distance);
            }
        });
        return ret;
    }



    /**
     * 向上平移120dp，RecyclerView则滚动相同距离
     */
    static ValueAnimator createSlideOutAnimator(final List<View> slideViews, final Context context) {
        // Negative because upward translation is negative on Android; the value runs from 0 to
        // -120dp.
        final float maxDistance = -ScreenUtils.dpToPx(120.0F);
        ValueAnimator ret = ValueAnimator.ofFloat(0f, maxDistance);
        ret.setDuration(1000L);
        ret.setInterpolator(EaseInterpolatorFactory.create(9));
        ret.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Previous frame's value, used to turn absolute progress into scrollBy deltas, since
            // RecyclerView scrolling is relative.
            private float lastValue = 0f;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                // 前面已经移动的
                if (Math.abs(value) < 0.0001f) {
                    // A value of 0 means the run is at its start, so the stale value from an
                    // earlier run is cleared to avoid one large scroll jump.
                    lastValue = 0f;
                }
                for (View slideView : slideViews) {
                    if (slideView instanceof RecyclerView) {
                        // 向上移动
                        ((RecyclerView) slideView).scrollBy(0, -(int) (value - lastValue));
                        lastValue = value;
                    } else {
                        // Non-list views are forced fully opaque and translated by the absolute
                        // value instead of being scrolled.
                        slideView.setAlpha(1f);
                        slideView.setTranslationY(value);
                    }

                }
            }
        });
        return ret;
    }


    /**
     * 从上方120dp处平移回原位，RecyclerView则反向滚动
     */
    static ValueAnimator createSlideInAnimator(final List<View> slideViews, final Context context) {
        final float maxDistance = -ScreenUtils.dpToPx(120.0F);
        // Mirror of the slide-out: runs from -120dp back to 0 with a different easing.
        ValueAnimator ret = ValueAnimator.ofFloat(maxDistance,0f);

        ret.setDuration(1000L);
        ret.setInterpolator(EaseInterpolatorFactory.create(1));


        ret.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private float lastValue = 0f;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                // 前面已经移动的
                if (Math.abs(value - maxDistance) < 0.0001f) {
                    lastValue = maxDistance;
                }

                for (View slideView : slideViews) {
                    if (slideView instanceof RecyclerView) {
                        ((RecyclerView) slideView).scrollBy(0, -(int) (value - lastValue));
                        lastValue = value;
                    } else {
                        slideView.setTranslationY(value);
                    }
                }
            }
        });
        return ret;
    }

    /**
     * 淡出
     */
    static ValueAnimator createFadeOutAnimator(final ImageView animEffectView) {
        // Sets absolute alpha from 1 to 0, so a partly transparent view first jumps to fully
        // opaque.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0);
        valueAnimator.setDuration(300);
        valueAnimator.setInterpolator(EaseInterpolatorFactory.create(4));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float curValue = (float) animation.getAnimatedValue();

                animEffectView.setAlpha(curValue);
            }
        });
        return valueAnimator;
    }


    /**
     * view的淡出动画
     */
    static ValueAnimator createListFadeOutAnimator(final List<View> animEffectViews) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0);
        valueAnimator.setDuration(300);
        valueAnimator.setInterpolator(EaseInterpolatorFactory.create(4));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float curValue = (float) animation.getAnimatedValue();
                // Every listed view gets the same alpha on each frame.
                for (View view : animEffectViews) {

                    view.setAlpha(curValue);

                }
            }
        });
        return valueAnimator;
    }



    /**
     * 抖动动画与脉冲动画的组合
     */
    static AnimatorSet createComboAnimator(final ImageView imagePraise,
                                           final ImageView imageStar) {

        AnimatorSet ret = new AnimatorSet();
        Animator m1 = createJiggleAnimator(imagePraise);
        Animator m2 = createPulseAnimator(imageStar);
        // Both after calls add delays that the jiggle waits for, and the two delays run in
        // parallel. with ties the pulse to the jiggle's start, so both begin about 360 ms after
        // the set starts.
        ret.play(m1).after(360L).with(m2).after(340L);
        return ret;
    }

    /**
     * 抖动动画
     * 图标向左下进行位移
     */
    static Animator createJiggleAnimator(final ImageView imagePraise) {
        // The starting translation is captured now, and offsets are added to it. The icon moves
        // left and down by the same amount, up to 4dp.
        final int distance = ScreenUtils.dpToPx(4.0F);
        final float originTranslationX = imagePraise.getTranslationX();
        final float originTranslationY = imagePraise.getTranslationY();

        AnimatorSet ret = new AnimatorSet();
        ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofInt keeps offsets in whole pixels, so every stage lands exactly on the origin
                // or on the full distance.
                int offset = (Integer) animation.getAnimatedValue();
                imagePraise.setTranslationX(originTranslationX - offset);
                imagePraise.setTranslationY(originTranslationY + offset);
            }
        };
        ValueAnimator animator1 = ValueAnimator.ofInt(0, distance);
        animator1.setDuration(200);
        animator1.setInterpolator(EaseInterpolatorFactory.create(6));
        animator1.addUpdateListener(listener);
        ValueAnimator animator2 = ValueAnimator.ofInt(distance, 0);
        animator2.setDuration(100);
        // One reversed repeat goes distance to 0 and back to distance over 200 ms, so the final
        // stage starts from the full offset. With 200 ms before and after, the whole jiggle lasts
        // 600 ms.
        animator2.setRepeatCount(1);
        animator2.setRepeatMode(ValueAnimator.REVERSE);
        animator2.addUpdateListener(listener);
        ValueAnimator animator3 = ValueAnimator.ofInt(distance, 0);
        animator3.setDuration(200);
        animator3.setInterpolator(EaseInterpolatorFactory.create(8));
        animator3.addUpdateListener(listener);
        ret.playSequentially(animator1, animator2, animator3);
        return ret;
    }

    /**
     * pulse animation
     */
    static Animator createPulseAnimator(final ImageView imageIcon) {
        AnimatorSet ret = new AnimatorSet();

        // Scale overshoots to 1.2 and stays there when the set ends.
        ValueAnimator a1 = ValueAnimator.ofFloat(0f, 1.2f);
        a1.setDuration(300L);
        a1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                imageIcon.setScaleX(scale);
                imageIcon.setScaleY(scale);
            }
        });
        // for alpha
        ValueAnimator a2 = ValueAnimator.ofFloat(0, 1f);
        a2.setDuration(150L);
        // The reversed repeat makes alpha rise to 1 in 150 ms and fall back to 0 by 300 ms,
        // matching the scale duration. The icon therefore ends invisible at scale 1.2.
        a2.setRepeatCount(1);
        a2.setRepeatMode(ValueAnimator.REVERSE);
        a2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                imageIcon.setAlpha((float) animation.getAnimatedValue());
            }
        });
        ret.playTogether(a1, a2);
        return ret;
    }

    /**
     * 单个view的淡入动画
     */
    static Animator createFadeInEasedAnimator(final View animEffectView) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1f);
        valueAnimator.setDuration(300);
        valueAnimator.setInterpolator(EaseInterpolatorFactory.create(4));
        // Same timing and easing as createFadeInAnimator, but typed as Animator and routed through
        // a helper.
        valueAnimator.addUpdateListener(animation -> applyAlpha(animEffectView, animation));
        return valueAnimator;
    }

    private static void applyAlpha(View animEffectView, ValueAnimator animation) {
        animEffectView.setAlpha((float) animation.getAnimatedValue());
    }

    /**
     * 淡出并隐藏
     */
    static Animator createFadeOutAndHideAnimator(final View animEffectView) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 0);
        valueAnimator.setDuration(300);
        valueAnimator.setInterpolator(EaseInterpolatorFactory.create(4));
        valueAnimator.addUpdateListener(animation -> applyFadeAlpha(animEffectView, animation));
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The end callback also fires after cancel, so a cancelled fade still hides the
                // view. Alpha is left where it stopped, so the caller must restore both before
                // showing the view again.
                animEffectView.setVisibility(View.GONE);
            }
        });
        return valueAnimator;
    }

    private static void applyFadeAlpha(View animEffectView, ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        animEffectView.setAlpha(value);
    }

    static Animator createTranslateYAnimator(final View animEffectView, int maxDistance) {
        // Translation is set absolutely from 0, so any existing translationY is replaced on the
        // first frame.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, maxDistance);
        // One listener is shared by both stages, so the view moves out to maxDistance over one
        // second and then back to 0 over another.
        ValueAnimator.AnimatorUpdateListener listener = animation -> applyTranslationY(animEffectView, animation);
        valueAnimator.addUpdateListener(listener);
        valueAnimator.setDuration(1000);
        valueAnimator.setInterpolator(Easing.getEasingFunction(Easing.EasingOption.EaseInOutCubic));

        ValueAnimator valueAnimatorFallback = ValueAnimator.ofInt(maxDistance, 0);
        valueAnimatorFallback.addUpdateListener(listener);
        valueAnimatorFallback.setDuration(1000);
        valueAnimatorFallback.setInterpolator(Easing.getEasingFunction(Easing.EasingOption.EaseOutCubic));

        AnimatorSet animSet = new AnimatorSet();
        animSet.playSequentially(valueAnimator, valueAnimatorFallback);

        return animSet;
    }

    private static void applyTranslationY(View animEffectView, ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        animEffectView.setTranslationY(value);
    }

    /**
     * 通过 fakeDrag 让 ViewPager 先拖动 maxDistance，再回弹到原位
     */
    static Animator createFakeDragAnimator(CustomVerticalViewPager viewPager, int maxDistance) {
        // The forward stage moves from 0 to maxDistance with in-out easing, then the fallback
        // returns with bounce easing.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, maxDistance);

        // Each listener's startValue equals its animator's first value, so every stage begins with
        // a zero delta. Its endValue is the pager position the clamp aims for.
        ForwardDragListener forwardListener = new ForwardDragListener(viewPager, 0, maxDistance);
        valueAnimator.addListener(forwardListener);
        valueAnimator.addUpdateListener(forwardListener);

        valueAnimator.setDuration(1000);
        valueAnimator.setInterpolator(Easing.getEasingFunction(Easing.EasingOption.EaseInOutCubic));

        ValueAnimator valueAnimatorFallback = ValueAnimator.ofFloat(maxDistance, 0f);

        BackwardDragListener backwardListener = new BackwardDragListener(viewPager, maxDistance, 0);
        valueAnimatorFallback.addListener(backwardListener);
        valueAnimatorFallback.addUpdateListener(backwardListener);
        valueAnimatorFallback.setDuration(1000);
        valueAnimatorFallback.setInterpolator(Easing.getEasingFunction(Easing.EasingOption.EaseOutBounce));

        AnimatorSet animSet = new AnimatorSet();
        animSet.playSequentially(valueAnimator, valueAnimatorFallback);

        return animSet;
    }

    static Animator createRestoreTranslationAnimator(View animEffectView) {
        // The start value is the translation read at creation, so build this just before starting;
        // it reaches 0 in 150 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(animEffectView, View.TRANSLATION_Y,
                animEffectView.getTranslationY(), 0f).setDuration(150);
        return animator;
    }
}
