/*
 * A clickable animated view whose click plays the animation, calls customClickListener if one is
 * set, opens the recorder through Navigation, and then runs the normal click handling.
 */
package com.calbenor.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.vaka.video.R;
import com.calbenor.android.core.manager.Navigation;

/**
 * Record button drawn by a Lottie animation. A tap plays the animation once, tells the custom
 * listener (used for logging), opens the recorder and then reaches the ordinary click listener.
 */
public class RecordEnterLottieView extends LottieAnimationView {

    private OnClickListener customClickListener;

    public RecordEnterLottieView(Context context) {
        this(context, null);
    }

    public RecordEnterLottieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordEnterLottieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAnimation(R.raw.record_enter);
        setClickable(true);
    }

    public void setCustomClickListener(OnClickListener listener) {
        customClickListener = listener;
    }

    @Override
    public boolean performClick() {
        playAnimation();
        if (customClickListener != null) {
            customClickListener.onClick(this);
        }
        Navigation.openRecorder(getContext());
        // super.performClick calls the listener set with setOnClickListener after the recorder has
        // been asked to open, and returns whether one was set.
        return super.performClick();
    }
}
