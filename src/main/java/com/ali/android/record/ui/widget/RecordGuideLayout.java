/*
 * Shows and hides two guide text views inside this frame layout with 200 ms animations: a
 * face-detect prompt and an action-tips prompt. The tips view also slides in from below while
 * fading and hides itself 1500 ms after it starts showing. Both views are looked up in
 * onFinishInflate, so the public show and hide calls work only after inflation. Showing tips first
 * hides the face prompt, and the face prompt stays hidden while either view is visible.
 */
package com.ali.android.record.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ali.android.R;

public class RecordGuideLayout extends FrameLayout {
    /**
     * Null until onFinishInflate finds them among the inflated children by id.
     */
    private TextView mTvFaceDetectGuide;
    private TextView mTvActionTipsGuide;

    public RecordGuideLayout(@NonNull Context context) {
        super(context);
    }

    public RecordGuideLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordGuideLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        mTvFaceDetectGuide = (TextView) findViewById(R.id.tv_face_detect);
        mTvActionTipsGuide = (TextView) findViewById(R.id.tv_action_tips);
    }


    /**
     * An already visible view returns early, so a repeated show neither restarts the animation nor
     * schedules a second auto-hide. With autoHide, hiding begins 1500 ms after the show starts,
     * which is 1300 ms after the 200 ms fade-in ends.
     */
    private void showWithAnimator(final View view, boolean autoHide) {
        if (view == null) {
            return;
        }
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        view.clearAnimation();
        // The view is made visible before the fade-in starts so that the animation can be seen.
        view.setVisibility(View.VISIBLE);
        Animator animator = getShowAnimator(view);
        animator.setDuration(200);
        animator.start();
        if (autoHide) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideWithAnimator(view);
                }
            }, 1500);
        }
    }

    private Animator getShowAnimator(View view) {
        if (view == mTvActionTipsGuide) {
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
            // The view starts one view height below its laid-out place, so a 48 px tall view
            // begins 48 px lower and rises to 0.
            ObjectAnimator slideIn = ObjectAnimator.ofFloat(view, "translationY", view.getHeight(), 0f);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(fadeIn, slideIn);
            return animatorSet;
        } else {
            return ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        }
    }

    private Animator getFadeAnimator(View view) {
        if (view == mTvActionTipsGuide) {
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
            // This mirrors the show animation: the view sinks by its own height while it fades
            // out.
            ObjectAnimator slideOut = ObjectAnimator.ofFloat(view, "translationY", 0f, view.getHeight());
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(fadeOut, slideOut);
            return animatorSet;
        } else {
            return ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        }

    }

    /**
     * The view becomes GONE only when the fade ends, so during the 200 ms fade-out it still reads
     * as visible.
     */
    private void hideWithAnimator(final View view) {
        if (view == null || view.getVisibility() == View.GONE) {
            return;
        }
        view.clearAnimation();
        Animator animator = getFadeAnimator(view);
        animator.setDuration(200);
        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        });
    }

    public void showFaceDetect() {
        // Tips take priority, so the face prompt is not shown over them.
        if (isVisiable(mTvFaceDetectGuide) || isVisiable(mTvActionTipsGuide)) {
            return;
        }
        showWithAnimator(mTvFaceDetectGuide, false);
    }

    public void hideFaceDetect() {
        hideWithAnimator(mTvFaceDetectGuide);
    }

    public void showActionTips(String tips) {
        // While a tip is visible, a new tip's text is dropped rather than replacing the current
        // one.
        if (isVisiable(mTvActionTipsGuide)) {
            return;
        }
        hideFaceDetect();
        mTvActionTipsGuide.setText(tips);
        showWithAnimator(mTvActionTipsGuide, true);
    }

    // A view still animating counts as visible.
    private static boolean isVisiable(View v) {
        return v != null && (v.getVisibility() == View.VISIBLE || v.getAnimation() != null);
    }

}
