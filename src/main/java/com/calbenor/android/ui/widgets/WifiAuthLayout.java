/*
 * Shows a top banner that offers a Wi-Fi connection and animates the check it starts. A tap on the
 * right-hand area disables that area and fades out the connect text while a Lottie loader scales
 * in and spins, then runs WifiAuthHelper.checkAuthAsync. The result is reported, held back until
 * at least two seconds after the tap, moved to the main thread, and shown as success or failure.
 * The two animator fields are shared by the checking, success, failure and detach paths, so each
 * path can stop what an earlier one started.
 */
package com.calbenor.android.ui.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.ali.android.R;
import com.calbenor.android.free_wifi.WifiAuthHelper;
import com.calbenor.android.ui.animation.Easing;
import com.calbenor.base.analytics.PerfLogReporter;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.ScreenUtils;

public class WifiAuthLayout extends RelativeLayout implements View.OnClickListener {
    private TextView mTvTitle;
    private FrameLayout mFlRight;
    private TextView mTvConnect;
    private LottieAnimationView mLvLoading;

    /**
     * Both stay null until the first tap, which is why every path that stops them checks for null
     * first.
     */
    private ValueAnimator mFadeOutAnimator;
    private ObjectAnimator mRotationAnimator;

    /**
     * A fixed 50 dp slide distance used by showLayout; hideLayout uses the measured height
     * instead.
     */
    private int mHeight;


    public WifiAuthLayout(Context context) {
        super(context);
    }

    public WifiAuthLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WifiAuthLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHeight = ScreenUtils.dpToPx(50.0F);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mFlRight = (FrameLayout) findViewById(com.alibaba.vaka.video.R.id.fl_right);
        mTvConnect = (TextView) findViewById(com.alibaba.vaka.video.R.id.tv_connect);
        mLvLoading = (LottieAnimationView) findViewById(com.alibaba.vaka.video.R.id.lv_loading);
        mFlRight.setOnClickListener(this);

    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        initViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mRotationAnimator != null) {
            mRotationAnimator.cancel();
        }
        if (mFadeOutAnimator != null) {
            mFadeOutAnimator.cancel();
        }
        mLvLoading.cancelAnimation();
        mLvLoading.clearAnimation();
    }


    public void showLayout() {
        if (!ActivityUtils.isAlive(this)) {
            return;
        }
        // Also returns early during hideLayout's animation, because visibility becomes GONE only
        // when that animation ends.
        if (getVisibility() == VISIBLE) {
            return;
        }
        setVisibility(VISIBLE);
        // Slides from 50 dp above its resting place down to 0 over 500 ms.
        ObjectAnimator commimgAnim = ObjectAnimator.ofFloat(this, "translationY", -mHeight, 0);
        commimgAnim.setInterpolator(Easing.getInterpolator(Easing.EasingOption.EaseOutQuart));
        commimgAnim.setDuration(500);
        commimgAnim.start();
    }

    public void hideLayout() {
        if (!ActivityUtils.isAlive(this)) {
            return;
        }
        if (getVisibility() == GONE) {
            return;
        }
        // Moves up by its full measured height; GONE is set only after the animation ends, and
        // only if the view is still alive.
        ObjectAnimator hidingAnim = ObjectAnimator.ofFloat(this, "translationY", 0, -getHeight());
        hidingAnim.setInterpolator(Easing.getInterpolator(Easing.EasingOption.EaseInQuart));
        hidingAnim.setDuration(500);
        hidingAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (ActivityUtils.isAlive(WifiAuthLayout.this)) {
                    setVisibility(GONE);
                }
            }
        });
        hidingAnim.start();

    }

    private void initViews() {
        setVisibility(GONE);
        mFlRight.setEnabled(true);
        mTvConnect.setAlpha(1);
        mLvLoading.setScaleX(0);
        mLvLoading.setScaleY(0);
        mLvLoading.setFrame(1);
        mTvTitle.setText(com.alibaba.vaka.video.R.string.click_to_connect_wifi);
    }

    public void updateAuthingViews() {
        // Disabling the tap target blocks a second check while one runs; only updateAuthFailViews
        // or initViews enable it again.
        mFlRight.setEnabled(false);
        mTvConnect.setAlpha(1);
        mLvLoading.setFrame(1);
        mLvLoading.setScaleX(0);
        mLvLoading.setScaleY(0);
        mTvTitle.setText(com.alibaba.vaka.video.R.string.click_to_connect_wifi);

        // Over 400 ms the fraction f goes from 0 to 1, and the update listener sets the text alpha
        // to 1 - f and the loader scale to f, so at f = 0.5 both are 0.5.
        mFadeOutAnimator = ValueAnimator.ofFloat(0, 1);
        mFadeOutAnimator.setDuration(400);
        mFadeOutAnimator.start();

        final WifiAuthLayout self = this;
        mFadeOutAnimator.addUpdateListener(animation -> {
            if (!ActivityUtils.isAlive(self)) {
                return;
            }
            float percent = animation.getAnimatedFraction();
            mTvConnect.setAlpha(1F - percent);
            mLvLoading.setScaleX(percent);
            mLvLoading.setScaleY(percent);
        });


        // Spins the loader from 0 to 359 degrees every 500 ms and repeats until it is ended or
        // cancelled.
        mRotationAnimator = ObjectAnimator.ofFloat(mLvLoading, "rotation", 0f, 359f);
        mRotationAnimator.setInterpolator(Easing.getInterpolator(Easing.EasingOption.Linear));
        mRotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mRotationAnimator.setDuration(500);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(mFadeOutAnimator, mRotationAnimator);
        set.start();
    }

    public void updateAuthSucViews() {
        if (mFadeOutAnimator != null) {
            // Cancelling the fade leaves whatever values it last set, so the final alpha and scale
            // are set explicitly below.
            mFadeOutAnimator.cancel();
        }
        if (mRotationAnimator != null) {
            // end() jumps the rotation to its final value before the Lottie animation plays. If no
            // check was ever started, the loader is set to a very high frame instead of playing.
            mRotationAnimator.end();
            mLvLoading.playAnimation();
        } else {
            mLvLoading.setFrame(Integer.MAX_VALUE);
        }

        mFlRight.setEnabled(false);
        mTvTitle.setText(com.alibaba.vaka.video.R.string.wifi_connected_enjoy_it);
        mTvConnect.setAlpha(0f);
        mLvLoading.setScaleX(1);
        mLvLoading.setScaleY(1);
    }

    public void updateAuthFailViews() {
        if (mFadeOutAnimator != null) {
            mFadeOutAnimator.cancel();
        }
        if (mRotationAnimator != null) {
            mRotationAnimator.cancel();

        }

        // Enables the tap target again so the user can retry, and shrinks the loader back to scale
        // 0.
        mFlRight.setEnabled(true);
        mTvConnect.setAlpha(1f);
        mLvLoading.clearAnimation();
        mLvLoading.cancelAnimation();
        mLvLoading.setScaleX(0);
        mLvLoading.setScaleY(0);
        mLvLoading.setFrame(1);
        mTvTitle.setText(com.alibaba.vaka.video.R.string.connect_fail_try_again);
    }

    @Override
    public void onClick(View v) {
        if (v == mFlRight) {
            PerfLogReporter.reportWifiClick();
            readyToActiveWifi();
        }
    }

    private void readyToActiveWifi() {
        // The views switch to the checking state before the request starts. The start time is
        // taken after that and is used both for the report and for the minimum display time.
        updateAuthingViews();
        PerfLogReporter.reportActiveInit();
        final long activeStartTime = SystemClock.elapsedRealtime();
        final WifiAuthLayout self = this;
        WifiAuthHelper.checkAuthAsync(authResult -> {
            // The result is reported first, before any alive check, so it is logged even if the
            // view is gone; the UI update follows.
            self.reportActiveResult(activeStartTime, authResult);
            self.ensureCallbackTime(activeStartTime, authResult);
        });
    }

    private void ensureCallbackTime(long activeStartTime, WifiAuthHelper.AuthResult authResult) {
        if (!ActivityUtils.isAlive(this)) {
            return;
        }
        if (authResult == null) {
            return;
        }
        final WifiAuthLayout self = this;
        final Runnable ensureAuthApiCallbackOnUIThreadCall = () -> {
            self.ensureCallbackOnUIThread(authResult);
        };

        // Keeps the checking state on screen for at least 2000 ms from the tap. A result after 700
        // ms is delayed by 1300 ms, and one after 2500 ms is shown at once.
        long authCallEachotherCost = SystemClock.elapsedRealtime() - activeStartTime;
        if (authCallEachotherCost < 2000) {
            postDelayed(ensureAuthApiCallbackOnUIThreadCall, 2000 - authCallEachotherCost);
        } else {
            ensureAuthApiCallbackOnUIThreadCall.run();
        }
    }

    private void ensureCallbackOnUIThread(WifiAuthHelper.AuthResult authResult) {
        if (!ActivityUtils.isAlive(this)) {
            return;
        }
        if (authResult == null) {
            return;
        }
        final WifiAuthLayout self = this;
        final Runnable onUIThreadCall = () -> {
            if (authResult.success) {
                // After success the banner stays for 3000 ms before hideLayout slides it away.
                self.updateAuthSucViews();
                //成功之后隐藏
                postDelayed(() -> self.hideLayout(), 3000);
            } else {
                self.updateAuthFailViews();
            }
        };

        // The callback may arrive off the main thread; if so, the view updates are posted to it,
        // otherwise they run directly.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(onUIThreadCall);
        } else {
            onUIThreadCall.run();
        }
    }

    private void reportActiveResult(long activeStartTime, WifiAuthHelper.AuthResult authResult) {
        // A negative start time or a null result skips reporting; failures also send the helper's
        // error message.
        if (activeStartTime < 0 || authResult == null) {
            return;
        }
        long activeDuration = SystemClock.elapsedRealtime() - activeStartTime;
        if (authResult.success) {
            PerfLogReporter.reportActive(activeDuration);
        } else {
            PerfLogReporter.reportActiveWithMsg(activeDuration, authResult.errorMessage);
        }
    }
}
