/*
 * Shows a bubble-shaped guide tip with a text label that points at a target spot, fades in,
 * bounces toward the target and fades out. The bubble background and the TextView are separate
 * children kept in step: setText and setBackgroudGravity size both, and setArrowVer and the bounce
 * animation move both by the same translation. The calls need an order. setText sets the bubble
 * width, setBackgroudGravity stores the arrow side and alignment, setArrowVer reads both to place
 * the bubble, and show bounces from the y it stored. An optional setTarget ImageView is
 * cross-faded with a second drawable while the bubble bounces.
 */
package com.ali.android.record.ui.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.bean.bubble.BubbleAnimator;
import com.ali.android.record.bean.bubble.Easing;
import com.ali.android.record.listener.PopupAnimationListener;
import com.calbenor.base.util.ScreenUtils;

/**
 * 编辑新手引导 自定义view
 */
public class UgcGuide extends FrameLayout {
    /**
     * Bubble background; it holds the arrow side, alignment, shift and arrow size, and receives
     * click listeners set on this view.
     */
    GuideBackgroud mGuideBackgroud;
    private TextView mTipsView;
    private ImageView imageView;
    private int originRes;
    private Drawable tempDrawable;
    /**
     * Current bubble size in pixels. setText replaces the width, and setBackgroudGravity and
     * setArrowVer read both values to size the label and place the bubble.
     */
    private int mBackgroudWidth,mBackgroudHeight ;

    BubbleAnimator mAdvanceAnimator;
    ObjectAnimator mAnimator;
    /**
     * 4dp from init; each bounce moves the bubble up to this far toward the target.
     */
    private int animatorTranstion;//动画距离
    /**
     * 2dp from init; setArrowVer moves the bubble this far over the target point so the arrow tip
     * overlaps it slightly.
     */
    private int offset;//箭头偏移量
    /**
     * Resting y translation stored by setArrowVer; show captures it as the start of the bounce.
     */
    private int top;
    private boolean isShowing;

    /**
     * Set by either dismiss method when permanently is true. Nothing in this class clears it, so
     * afterwards show returns without doing anything.
     */
    private boolean hidePermanently = false;


    public UgcGuide(@NonNull Context context) {
        super(context);
        // Default bubble size is 120dp by 56dp; setText later replaces the width.
        init(ScreenUtils.dpToPx(120), ScreenUtils.dpToPx(56));
    }

    public UgcGuide(@NonNull Context context, int width , int height) {
        super(context);
        init(width, height);
    }

    @Override
    public void setAlpha(float alpha) {
        mGuideBackgroud.setAlpha(alpha);
        mTipsView.setAlpha(alpha);
    }

    private void init(int w , int h) {
        offset = ScreenUtils.dpToPx(2);
        animatorTranstion = ScreenUtils.dpToPx(4);
        mBackgroudWidth = w;
        mBackgroudHeight = h;

        mGuideBackgroud = new GuideBackgroud(getContext());
        // The background is added first so the label, added after it, draws on top.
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

    public void setText(int resourse) {
        mTipsView.setText(resourse);

        String s = getResources().getString(resourse);
        FrameLayout.LayoutParams mGuideBackgroudLP = (FrameLayout.LayoutParams) mGuideBackgroud.getLayoutParams();
        // The width grows by 6dp per character plus the arrow width, so a 10-character string
        // gives 60dp plus the arrow; the height stays at mBackgroudHeight.
        mGuideBackgroudLP.width = s.length() * ScreenUtils.dpToPx(6) + mGuideBackgroud.getArrowWidth();
        mGuideBackgroudLP.height = mBackgroudHeight;
        mGuideBackgroud.setLayoutParams(mGuideBackgroudLP);
        // Stored so later setBackgroudGravity and setArrowVer calls use the text-based width;
        // calling them before setText uses the constructor width.
        mBackgroudWidth = mGuideBackgroudLP.width;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Only the bubble background gets the listener; the frame itself never receives it.
        mGuideBackgroud.setOnClickListener(listener);
    }

    public void setBackgroudGravity(GuideBackgroud.POS gravity, GuideBackgroud.ALIGN align, int shift) {
        mGuideBackgroud.setArrowGravity(gravity, align, shift);

        // The label fills the bubble minus the arrow strip, with a margin on the arrow side. A
        // side arrow takes the arrow width off the label width, and a top or bottom arrow takes
        // the arrow height off its height. These use the arrow size as set at this moment, so
        // setArrowSize must come first for a new size to count.
        FrameLayout.LayoutParams mTipsViewLP = (FrameLayout.LayoutParams) mTipsView.getLayoutParams();
        if (gravity == GuideBackgroud.POS.LEFT) {
            mTipsViewLP.leftMargin = mGuideBackgroud.getArrowWidth();
            mTipsViewLP.width = mBackgroudWidth - mGuideBackgroud.getArrowWidth();
            mTipsViewLP.height = mBackgroudHeight;
        } else if (gravity == GuideBackgroud.POS.RIGHT) {
            mTipsViewLP.rightMargin = mGuideBackgroud.getArrowWidth();
            mTipsViewLP.width = mBackgroudWidth - mGuideBackgroud.getArrowWidth();
            mTipsViewLP.height = mBackgroudHeight;
        } else if (gravity == GuideBackgroud.POS.TOP) {
            mTipsViewLP.topMargin = mGuideBackgroud.getArrowHeight();
            mTipsViewLP.width = mBackgroudWidth;
            mTipsViewLP.height = mBackgroudHeight - mGuideBackgroud.getArrowHeight();
        } else if (gravity == GuideBackgroud.POS.BOTTOM) {
            mTipsViewLP.bottomMargin = mGuideBackgroud.getArrowHeight();
            mTipsViewLP.width = mBackgroudWidth;
            mTipsViewLP.height = mBackgroudHeight - mGuideBackgroud.getArrowHeight();
        }
        mTipsView.setLayoutParams(mTipsViewLP);
    }

    public void setArrowSize(int arrowWidth ,int arrowHeight){
        mGuideBackgroud.setArrowSize(arrowWidth ,arrowHeight);
    }


    //目标控件的坐标
    public void setArrowVer(int 目标控件$x, int 目标控件$y) {
        // Turns the target point, where the arrow tip should land, into the bubble's top-left
        // translation, using the arrow side, alignment and shift stored by setBackgroudGravity.
        GuideBackgroud.POS gravity = mGuideBackgroud.getArrowPos();
        GuideBackgroud.ALIGN align = mGuideBackgroud.getArrowAlign();
        int shift = mGuideBackgroud.getShift();
        int arrowWidth = mGuideBackgroud.getArrowWidth();

        // An arrow on the top edge puts the bubble below the target. With START the tip sits shift
        // plus half an arrow from the left edge, so target x 300, arrow width 20 and shift 10 give
        // x 280. END measures the same distance from the right edge, and CENTER subtracts half the
        // bubble width.
        if (gravity == GuideBackgroud.POS.TOP) {
            if (align == GuideBackgroud.ALIGN.START) {
                目标控件$x = 目标控件$x - arrowWidth / 2 - shift;
            } else if (align == GuideBackgroud.ALIGN.END) {
                目标控件$x = 目标控件$x + arrowWidth / 2 + shift - mBackgroudWidth;
            } else if (align == GuideBackgroud.ALIGN.CENTER) {
                目标控件$x = 目标控件$x - (mBackgroudWidth / 2);
            }
            // Moving up by offset makes the arrow tip overlap the target by 2dp.
            目标控件$y = 目标控件$y - offset;
        } else if (gravity == GuideBackgroud.POS.BOTTOM) {
            if (align == GuideBackgroud.ALIGN.START) {
                目标控件$x = 目标控件$x - arrowWidth / 2 - shift;
            } else if (align == GuideBackgroud.ALIGN.END) {
                目标控件$x = 目标控件$x + arrowWidth / 2 + shift - mBackgroudWidth;
            } else if (align == GuideBackgroud.ALIGN.CENTER) {
                目标控件$x = 目标控件$x - (mBackgroudWidth / 2);
            }
            // For a bottom arrow the whole bubble height is subtracted, so the bottom edge, less
            // the offset overlap, meets the target y.
            目标控件$y = 目标控件$y + offset - mBackgroudHeight;
        } else if (gravity == GuideBackgroud.POS.LEFT) {
            // Side arrows apply the same START, END and CENTER rules along y, still using the
            // arrow width as the tip size.
            if (align == GuideBackgroud.ALIGN.START) {
                目标控件$y = 目标控件$y - arrowWidth / 2 - shift;
            } else if (align == GuideBackgroud.ALIGN.END) {
                目标控件$y = 目标控件$y + arrowWidth / 2 + shift - mBackgroudHeight;
            } else if (align == GuideBackgroud.ALIGN.CENTER) {
                目标控件$y = 目标控件$y - (mBackgroudHeight / 2);
            }

            // A left arrow puts the bubble to the right of the target, pulled back by offset so
            // they overlap.
            目标控件$x = 目标控件$x - offset;
        } else if (gravity == GuideBackgroud.POS.RIGHT) {
            if (align == GuideBackgroud.ALIGN.START) {
                目标控件$y = 目标控件$y - arrowWidth / 2 - shift;
            } else if (align == GuideBackgroud.ALIGN.END) {
                目标控件$y = 目标控件$y + arrowWidth / 2 + shift - mBackgroudHeight;
            } else if (align == GuideBackgroud.ALIGN.CENTER) {
                目标控件$y = 目标控件$y - (mBackgroudHeight / 2);
            }

            // A right arrow puts the bubble to the left of the target, with its right edge offset
            // past the target.
            目标控件$x = 目标控件$x + offset - mBackgroudWidth;
        }
        // Both children get the same translation so the label stays inside the bubble.
        mGuideBackgroud.setTranslationX(目标控件$x);
        mGuideBackgroud.setTranslationY(目标控件$y);

        mTipsView.setTranslationX(目标控件$x);
        mTipsView.setTranslationY(目标控件$y);
        top = 目标控件$y;
    }

    public void show() {
        // Repeated calls while visible, or calls after a permanent dismiss, do nothing, so the
        // animations are never stacked.
        if (isShowing) {
            return;
        }
        if (hidePermanently) {
            return;
        }
        isShowing = true;

        final GuideBackgroud.POS gravity = mGuideBackgroud.getArrowPos();
        // startY is captured once per show, so a later setArrowVer does not shift a bounce already
        // running.
        final float startY = top;

        // A 300ms fade-in drives the overridden setAlpha. The view becomes visible when it starts,
        // which also undoes a GONE set by dismiss.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1f);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                setAlpha(value);
            }
        });

        valueAnimator.addListener(new PopupAnimationListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                setVisibility(View.VISIBLE);
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.start();

        //动画
        mAdvanceAnimator = new BubbleAnimator(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The phase from BubbleAnimator drives the bounce. A top arrow moves the bubble up
                // toward the target and a bottom arrow moves it down, each by up to
                // animatorTranstion; side arrows do not move. The same phase sets the overlay
                // drawable's alpha from 0 to 255.
                float phase = mAdvanceAnimator.getPhaseY();
                if (gravity == GuideBackgroud.POS.TOP) {
                    mGuideBackgroud.setTranslationY(startY - animatorTranstion * phase);
                    mTipsView.setTranslationY(startY - animatorTranstion * phase);
                } else if (gravity == GuideBackgroud.POS.BOTTOM) {
                    mGuideBackgroud.setTranslationY(startY + animatorTranstion * phase);
                    mTipsView.setTranslationY(startY + animatorTranstion * phase);
                }
                if (tempDrawable != null) {
                    tempDrawable.setAlpha((int) (phase * 255));
                }
            }
        }, new PopupAnimationListener() {

            @Override
            public void onAnimationStart(Animator animator) {
                if (imageView != null) {
                    // When the bounce starts, the target image becomes the original drawable with
                    // tempDrawable layered on top, so the alpha changes above cross-fade the two.
                    Drawable[] arrays = new Drawable[]{getResources().getDrawable(originRes), tempDrawable};
                    LayerDrawable layerDrawable = new LayerDrawable(arrays);
                    imageView.setImageDrawable(layerDrawable);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (imageView != null) {
                    // Ending or cancelling restores the plain original image, so dismiss, which
                    // cancels the bounce, also removes the overlay.
                    imageView.setImageResource(originRes);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (imageView != null) {
                    imageView.setImageResource(originRes);
                }
            }
        });

        // A bounce still running from an earlier show is cancelled first, which restores the
        // target image through its cancel listener.
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
        // One 1000ms eased pass toward the target, reversed and repeated forever, makes a steady
        // back-and-forth bounce until a dismiss cancels it.
        mAnimator = mAdvanceAnimator.getAnimateY(1000, Easing.EasingOption.EaseInOutQuad);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.start();
    }

    public void dismiss(boolean permanently) {
        // The permanent flag is recorded even when the guide is already hidden, so a later show is
        // blocked.
        if (permanently){
            hidePermanently = permanently;
        }
        if (!isShowing) {
            return;
        }
        isShowing = false;

        if (mAnimator != null) {
            mAnimator.cancel();
        }

        ValueAnimator va = ValueAnimator.ofFloat(1, 0);

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                setAlpha(value);
            }
        });

        va.addListener(new PopupAnimationListener() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // If show ran again during the 300ms fade-out, isShowing is true again and the
                // view stays visible.
                if (!isShowing) {
                    setVisibility(View.GONE);
                }
            }
        });
        va.setDuration(300);
        va.start();
    }

    public void setTarget(ImageView imageView, int resourse, int temp_resourse) {
        this.imageView = imageView;
        this.originRes = resourse;
        // The overlay drawable is loaded now; the original is loaded from originRes each time a
        // bounce starts.
        tempDrawable = getResources().getDrawable(temp_resourse);
    }

    public void dismissImmediate(boolean permanently) {
        if (permanently){
            hidePermanently = permanently;
        }
        if (!isShowing) {
            return;
        }
        isShowing = false;
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Hides at once without a fade; the children's alpha is left as it was.
        setVisibility(View.GONE);
    }
}
