/*
 * Shows a tooltip made of a GuideBackgroud bubble with a bold, centered 12dp white label laid over
 * it, and fades it in and out. Callers set the size at construction, then set the arrow size, then
 * the arrow gravity (which also fits the label inside the bubble), then the point to aim at with
 * setArrowVer, which moves both children by translation. show fades both children in and starts
 * the ImageLottieView given to setTarget. dismiss fades them out, dismissImmediate hides them at
 * once, and either one can block all later shows through hidePermanently, which show checks
 * together with isShowing.
 */
package com.calbenor.android.manager.guide;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calbenor.android.ui.animation.AnimationPlaceholder;
import com.calbenor.android.ui.animation.AnimationStartListener;
import com.calbenor.android.ui.widgets.ImageLottieView;
import com.calbenor.base.util.ScreenUtils;
import com.vaka.message.R;

public class UgcGuide extends FrameLayout {
    ObjectAnimator mAnimator;
    GuideBackgroud mGuideBackgroud;
    AnimationPlaceholder mAdvanceAnimator;
    /**
     * Guards show and both dismiss methods, so repeated calls do nothing until the state flips.
     */
    private boolean isShowing;
    private TextView mTipsView;
    private int mBackgroudWidth;
    private int mBackgroudHeight;
    /**
     * Vertical translation last applied by setArrowVer.
     */
    private int top;
    private int offset;
    private int animatorTranstion;
    private int originRes;
    private ImageLottieView imageView;
    private Drawable tempDrawable;
    /**
     * Once set, show returns at once, and nothing in this class clears it.
     */
    private boolean hidePermanently = false;

    public UgcGuide(@NonNull Context context) {
        super(context);
        init(ScreenUtils.dpToPx(120), ScreenUtils.dpToPx(56));
    }

    public UgcGuide(@NonNull Context context, int width, int height) {
        super(context);
        init(width, height);
    }

    /**
     * Fades the two children instead of this container; both show and dismiss animate through this
     * method.
     */
    @Override
    public void setAlpha(float alpha) {
        mGuideBackgroud.setAlpha(alpha);
        mTipsView.setAlpha(alpha);
    }

    private void init(int width, int height) {
        // Fixed to left-to-right, so child placement does not mirror in right-to-left locales.
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        offset = ScreenUtils.dpToPx(2);
        animatorTranstion = ScreenUtils.dpToPx(4);
        mBackgroudWidth = width;
        mBackgroudHeight = height;
        mGuideBackgroud = new GuideBackgroud(getContext());

        // The bubble fills the full given size. The label is added after it, so it is drawn on
        // top.
        addView(mGuideBackgroud, new ViewGroup.LayoutParams(mBackgroudWidth, mBackgroudHeight));
        mTipsView = new TextView(getContext());
        mTipsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mTipsView.setTextColor(getResources().getColor(R.color.white));
        mTipsView.setGravity(Gravity.CENTER);
        mTipsView.getPaint().setFakeBoldText(true);
        addView(mTipsView);
    }

    public void setBackgroudColor(int color) {
        mGuideBackgroud.setSolidColor(color);
    }

    public void setText(@StringRes int resId) {
        mTipsView.setText(resId);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is attached to the bubble instead of to this container.
        mGuideBackgroud.setOnClickListener(l);
    }

    /**
     * Must be called before show, because show calls play on the given view.
     */
    public void setTarget(ImageLottieView imageView, int originRes, int tempRes) {
        this.imageView = imageView;
        this.originRes = originRes;
        tempDrawable = getResources().getDrawable(tempRes);
    }

    public void setBackgroudGravity(GuideBackgroud.POS arrowPos, GuideBackgroud.ALIGN arrowAlign, int shift) {
        mGuideBackgroud.setArrowGravity(arrowPos, arrowAlign, shift);
        // The cast holds because the label was added without params, so FrameLayout gave it its
        // own LayoutParams type.
        LayoutParams params = (LayoutParams) mTipsView.getLayoutParams();
        // The label is sized to the bubble's rectangle minus the arrow strip and moved off that
        // strip by a margin. Because the arrow size is read here, setArrowSize has to be called
        // first.
        if (arrowPos == GuideBackgroud.POS.LEFT) {
            params.leftMargin = mGuideBackgroud.getArrowWidth();
            params.width = mBackgroudWidth - mGuideBackgroud.getArrowWidth();
            params.height = mBackgroudHeight;
        } else if (arrowPos == GuideBackgroud.POS.RIGHT) {
            params.rightMargin = mGuideBackgroud.getArrowWidth();
            params.width = mBackgroudWidth - mGuideBackgroud.getArrowWidth();
            params.height = mBackgroudHeight;
        } else if (arrowPos == GuideBackgroud.POS.TOP) {
            params.topMargin = mGuideBackgroud.getArrowHeight();
            params.width = mBackgroudWidth;
            params.height = mBackgroudHeight - mGuideBackgroud.getArrowHeight();
        } else if (arrowPos == GuideBackgroud.POS.BOTTOM) {
            params.bottomMargin = mGuideBackgroud.getArrowHeight();
            params.width = mBackgroudWidth;
            params.height = mBackgroudHeight - mGuideBackgroud.getArrowHeight();
        }
        mTipsView.setLayoutParams(params);
    }

    public void setArrowSize(int arrowWidth, int arrowHeight) {
        mGuideBackgroud.setArrowSize(arrowWidth, arrowHeight);
    }

    /**
     * Reads the side, alignment and shift from the bubble, so setBackgroudGravity must run first.
     * The translations put the arrow tip at (showX, showY) and then push the bubble a further
     * offset (2dp) toward the arrow's side. For a TOP/CENTER bubble 360 wide with offset 6, aiming
     * at (500, 200) gives a translation of (320, 194).
     */
    public void setArrowVer(int showX, int showY) {
        GuideBackgroud.POS arrowPos = mGuideBackgroud.getArrowPos();
        GuideBackgroud.ALIGN arrowAlign = mGuideBackgroud.getArrowAlign();
        int shift = mGuideBackgroud.getShift();
        int width = mGuideBackgroud.getArrowWidth();
        if (arrowPos == GuideBackgroud.POS.TOP) {
            if (arrowAlign == GuideBackgroud.ALIGN.START) showX -= (width / 2 + shift);
            else if (arrowAlign == GuideBackgroud.ALIGN.END) showX += width / 2 + shift - mBackgroudWidth;
            else if (arrowAlign == GuideBackgroud.ALIGN.CENTER) showX -= mBackgroudWidth / 2;
            showY -= offset;
        } else if (arrowPos == GuideBackgroud.POS.BOTTOM) {
            if (arrowAlign == GuideBackgroud.ALIGN.START) showX -= (width / 2 + shift);
            else if (arrowAlign == GuideBackgroud.ALIGN.END) showX += width / 2 + shift - mBackgroudWidth;
            else if (arrowAlign == GuideBackgroud.ALIGN.CENTER) showX -= mBackgroudWidth / 2;
            showY += offset - mBackgroudHeight;
        } else if (arrowPos == GuideBackgroud.POS.LEFT) {
            if (arrowAlign == GuideBackgroud.ALIGN.START) showY -= (width / 2 + shift);
            else if (arrowAlign == GuideBackgroud.ALIGN.END) showY += (width / 2 + shift - mBackgroudHeight);
            else if (arrowAlign == GuideBackgroud.ALIGN.CENTER) showY -= mBackgroudHeight / 2;
            showX -= offset;
        } else if (arrowPos == GuideBackgroud.POS.RIGHT) {
            if (arrowAlign == GuideBackgroud.ALIGN.START) showY -= (width / 2 + shift);
            else if (arrowAlign == GuideBackgroud.ALIGN.END) showY += (width / 2 + shift - mBackgroudHeight);
            else if (arrowAlign == GuideBackgroud.ALIGN.CENTER) showY -= mBackgroudHeight / 2;
            showX += offset - mBackgroudWidth;
        }
        // Both children get the same translation, so the label stays on the bubble.
        mGuideBackgroud.setTranslationX(showX);
        mGuideBackgroud.setTranslationY(showY);
        mTipsView.setTranslationX(showX);
        mTipsView.setTranslationY(showY);
        top = showY;
    }

    public void show() {
        // Does nothing when the tooltip is already showing or after a permanent dismiss.
        if (isShowing) return;
        if (hidePermanently) return;

        isShowing = true;
        mGuideBackgroud.getArrowPos();
        // Alpha goes from 0 to 1 over 300 ms through the setAlpha override, and the view becomes
        // visible when the fade starts.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                setAlpha(value);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                setVisibility(View.VISIBLE);
            }
        });
        animator.setDuration(300);
        animator.start();

        int top = this.top;
        // Requires setTarget to have been called first.
        imageView.play();
    }

    public void dismiss(boolean permanently) {
        // The permanent flag is set before the showing check, so a permanent dismiss also blocks
        // later shows even when nothing is visible. Passing false leaves an earlier true in place.
        if (permanently) {
            hidePermanently = permanently;
        }

        if (!isShowing) return;
        isShowing = false;
        if (mAnimator != null) mAnimator.cancel();
        // Fades from 1 to 0 over 300 ms and sets GONE only after the fade ends, so the view keeps
        // its place in the layout until then.
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                setAlpha(value);
            }
        });
        animator.addListener(new AnimationStartListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(GONE);
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Follows the same flag rules as dismiss, but hides at once without a fade, leaving the
     * children's alpha as it was.
     */
    public void dismissImmediate(boolean permanently) {
        if (permanently) {
            hidePermanently = permanently;
        }
        if (!isShowing) return;
        isShowing = false;
        if (mAnimator != null) mAnimator.cancel();
        setVisibility(GONE);
    }


}
