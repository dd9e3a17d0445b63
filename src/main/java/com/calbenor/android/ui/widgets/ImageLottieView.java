/*
 * A frame that shows a static start image, plays a Lottie animation loaded from an asset file, and
 * then shows an end image. Without the lazy attribute it inflates a layout holding the animation
 * view at once; in lazy mode it shows only a placeholder ImageView, and initLazyView must run
 * before any method that touches lottie_animation_view. Each play variant cancels the running
 * animation, sets playing, and loads the composition asynchronously, then plays it in the load
 * callback. The playing and toStarting flags are shared by toStart, those load callbacks and the
 * shared end listener, so a toStart call can drop a pending load or suppress the end image.
 */
package com.calbenor.android.ui.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;

import video.alibaba.mage.show.tube.R;

public class ImageLottieView extends FrameLayout {
    private String fileRes;
    private Context context;
    private int startRes;
    private int endRes;
    private ImageView start_view;
    /**
     * The true default only holds for the one-argument constructor, because getAttrs overwrites it
     * with a false default whenever attributes are read.
     */
    private boolean isLazy = true;
    private int lazyRes = 1;
    private LottieAnimationView lottie_animation_view;
    private boolean playing;
    /**
     * Set by toStart only while playing, and cleared by whichever reacts first: the shared end
     * listener or a pending composition-load callback.
     */
    private boolean toStarting;
    private AnimatorListenerAdapter animatorListenerAdapter = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            playing = false;
            // An end reached through toStart must not replace the start image that toStart sets,
            // so the flag is consumed here and the end image is skipped.
            if (toStarting) {
                toStarting = false;
                return;
            }
            if (endRes != 0)
                lottie_animation_view.setImageResource(endRes);
        }
    };
    /**
     * Counts finished rounds of play(count); it goes back to 0 when the loop completes or is
     * cancelled through toStart.
     */
    int curTime = 0;
    private boolean isLooping;

    public ImageLottieView(Context context) {
        super(context);
        init(context);
    }

    public ImageLottieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttrs(context, attrs);
        init(context);
    }

    /**
     * The numeric indices are positions in the ImageLottieView styleable array and must follow the
     * order in which its attributes are declared.
     */
    private void getAttrs(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ImageLottieView);

        startRes = array.getResourceId(4, 0);
        endRes = array.getResourceId(0, 0);
        lazyRes = array.getResourceId(2, 0);
        fileRes = array.getString(3);
        isLazy = array.getBoolean(1, false);
        array.recycle();
    }

    private void init(Context context) {
        this.context = context;
        if (isLazy) {
            start_view = new ImageView(context);
            FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            start_view.setLayoutParams(lp);
            addView(start_view);

            // Lazy mode cannot show anything until the animation view exists, so a missing
            // placeholder image is rejected here.
            if (lazyRes == 0) {
                throw new IllegalArgumentException("Please set the start res.");
            } else {
                start_view.setImageResource(lazyRes);

            }
        } else {
            // The inflated layout must contain a LottieAnimationView with the id
            // lottie_animation_view, or the cast and the later calls fail.
            View view = LayoutInflater.from(context).inflate(com.alibaba.vaka.video.R.layout.mg_image_lottie_view, this, true);
            lottie_animation_view = (LottieAnimationView) view.findViewById(com.alibaba.vaka.video.R.id.lottie_animation_view);
            if (TextUtils.isEmpty(fileRes)) {
                throw new IllegalArgumentException("Please set the lottie json.");
            }
            lottie_animation_view.setAnimation(fileRes);
            if (startRes != 0)
                lottie_animation_view.setImageResource(startRes);
            lottie_animation_view.addAnimatorListener(animatorListenerAdapter);
        }
    }

    /**
     * Needed only in lazy mode, because start_view exists only there; each call adds another
     * animation view and points the field at the newest one. The new view is added after the
     * placeholder, so it draws on top, and the placeholder is set to GONE 460 ms later.
     */
    public void initLazyView() {
        lottie_animation_view = new LottieAnimationView(context);
        FrameLayout.LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lottie_animation_view.setLayoutParams(lp2);
        addView(lottie_animation_view);
        if (TextUtils.isEmpty(fileRes)) {
            throw new IllegalArgumentException("Please set the lottie json.");
        }
        lottie_animation_view.setAnimation(fileRes);
        if (startRes != 0)
            lottie_animation_view.setImageResource(startRes);
        lottie_animation_view.addAnimatorListener(animatorListenerAdapter);
        start_view.postDelayed(new Runnable() {
            @Override
            public void run() {
                start_view.setVisibility(GONE);
            }
        }, 460);

    }

    public void addAnimatorListenerAdapter(AnimatorListenerAdapter adapter) {
        lottie_animation_view.addAnimatorListener(adapter);
    }

    public void removeAnimatorListenerAdapter(AnimatorListenerAdapter adapter) {
        lottie_animation_view.removeAnimatorListener(adapter);
    }

    /**
     * The image changes at once only when no animation runs; otherwise the value waits for the
     * next toStart.
     */
    public void setStartRes(int res) {
        startRes = res;
        if (!lottie_animation_view.isAnimating())
            lottie_animation_view.setImageResource(startRes);
    }

    /**
     * Read later by the shared end listener and by toEnd(false); nothing is redrawn now.
     */
    public void setEndRes(int res) {
        endRes = res;
    }


    /**
     * The composition is loaded again from fileRes on every call, and the callback drops the load
     * if toStart ran in between.
     */
    public boolean play() {
        lottie_animation_view.cancelAnimation();
        playing = true;
        LottieComposition.Factory.fromAssetFileName(getContext(), fileRes, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                if (toStarting) {
                    playing = false;
                    toStarting = false;
                    return;
                }
                lottie_animation_view.setComposition(composition);
                lottie_animation_view.playAnimation();
            }
        });
        return false;
    }

    /**
     * The given listener stays attached after this run, so it also hears later animations until
     * removeAnimatorListenerAdapter is called.
     */
    public boolean playWithCallBack(AnimatorListenerAdapter animatorListenerAdapter) {
        lottie_animation_view.cancelAnimation();
        lottie_animation_view.addAnimatorListener(animatorListenerAdapter);

        playing = true;
        LottieComposition.Factory.fromAssetFileName(getContext(), fileRes, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                if (toStarting) {
                    playing = false;
                    toStarting = false;
                    return;
                }
                lottie_animation_view.setComposition(composition);
                lottie_animation_view.playAnimation();

            }
        });
        return false;
    }

    public boolean isLooping() {
        return isLooping;
    }

    /**
     * Replays through play() from its own end listener. With count 3, ends raise curTime to 1 and
     * 2 and each restarts the animation; the third end resets it to 0 and removes the listener,
     * giving three runs, while count 0 or 1 gives one.
     */
    public boolean play(final int count) {
        isLooping = true;
        lottie_animation_view.cancelAnimation();
        playing = true;
        AnimatorListenerAdapter loopListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                curTime++;
                if (curTime < count) {
                    play();
                } else {
                    curTime = 0;
                    isLooping = false;
                    lottie_animation_view.removeAnimatorListener(this);
                }
            }

            // Only a cancel that comes from toStart stops the loop; other cancels leave curTime
            // and isLooping unchanged.
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                if (toStarting) {
                    curTime = 0;
                    isLooping = false;
                    lottie_animation_view.removeAnimatorListener(this);
                }
            }
        };
        lottie_animation_view.addAnimatorListener(loopListener);
        LottieComposition.Factory.fromAssetFileName(getContext(), fileRes, new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                if (toStarting) {
                    playing = false;
                    toStarting = false;
                    return;
                }
                lottie_animation_view.setComposition(composition);
                lottie_animation_view.playAnimation();
            }
        });
        return false;
    }


    /**
     * When playing, the flag lets a pending load or the end listener skip their work; the start
     * image is set in every case, even when startRes is 0.
     */
    public boolean toStart() {
        if (playing) {
            toStarting = true;
            lottie_animation_view.cancelAnimation();
        }
        lottie_animation_view.setImageResource(startRes);
        return false;
    }

    /**
     * With true the animation replays without touching playing or toStarting; with false the end
     * image is shown at once.
     */
    public boolean toEnd(boolean animation) {

        if (animation) {
            LottieComposition.Factory.fromAssetFileName(getContext(), fileRes, new OnCompositionLoadedListener() {
                @Override
                public void onCompositionLoaded(LottieComposition composition) {
                    lottie_animation_view.setComposition(composition);
                    lottie_animation_view.playAnimation();
                }
            });
        } else {
            lottie_animation_view.setImageResource(endRes);
        }
        return false;
    }

    /**
     * Stores the asset name only; it takes effect at the next play or initLazyView, not on a
     * composition already loaded.
     */
    public void setAnimation(String fileRes) {
        this.fileRes = fileRes;
    }

}
