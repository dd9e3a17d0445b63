/*
 * Cycles through a list of comments as a two-slot ticker. Two copies of the same tip layout are
 * stacked. On each turn, one copy is filled with the next comment's text and avatar and slides up
 * into place while fading in, and the other slides up out of view while fading out. When the
 * slide-in ends, a runnable is posted for 2000 ms later to start the next turn, so the loop
 * repeats on its own. mCurTipIndex serves as the list cursor (modulo the size), and its parity
 * picks which slot gets new content.
 */
package com.calbenor.android.ui.ugc.videodetail.comment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.ui.animation.Easing;
import com.calbenor.android.ui.ugc.comment.treecomment.model.CommentItem;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.image.ImageBinder;
import com.calbenor.base.util.image.ImageUrlUtils;
import com.calbenor.base.util.log.DebugLog;

import java.util.List;

public class CommentLoopView extends FrameLayout {

  /**
   * Length in ms of both the slide-in and the slide-out animator.
   */
  private static final int ANIM_DURATION = 800;
  /**
   * Pause in ms between the end of a slide-in and the start of the next turn.
   */
  private static final int ANIM_DELAYED_MILLIONS = 2000;
  /**
   * Added after mTvTipIn, so it is drawn on top at first and shows the first tip.
   */
  private View mTvTipOut;
  private View mTvTipIn;

  private ObjectAnimator mAnimOut, mAnimIn;

  private List<CommentItem> mTipList;
  private boolean mLoopAnimWhenOneTips = false;
  /**
   * Counts tips taken so far. getNextTip uses it modulo the list size, and its parity picks which
   * slot is refilled next.
   */
  private int mCurTipIndex = 0;


  public CommentLoopView(Context context) {
    this(context, null);
  }

  public CommentLoopView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CommentLoopView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initTipFrame();
    initAnimation();
  }

  private void initTipFrame() {
    mTvTipOut = newLoopView();
    mTvTipIn = newLoopView();

    addView(mTvTipIn);
    addView(mTvTipOut);
  }

  /**
   * Replaces the list and restarts from its first item. The pending turn is dropped and the first
   * tip goes into mTvTipOut. With two or more tips, or with one when mLoopAnimWhenOneTips is true,
   * a turn starts at once. The list's size is read here, so it must not be null; an empty list
   * leaves the views unchanged.
   */
  public void setmTipList(List<CommentItem> list) {
    removeCallbacks(mAnimRunnable);
    mTipList = list;
    mCurTipIndex = 0;
    TextView tipView = (TextView) (this.mTvTipOut.findViewById(R.id.tv_tip));
    ImageView commentLogo = (ImageView) (this.mTvTipOut.findViewById(R.id.iv_comment_logo));
    updateTip(tipView, commentLogo);
    if (list.size() > 1 || mLoopAnimWhenOneTips) {
      updateTipAndPlayAnimation();
    }
  }

  private void initAnimation() {
    // Incoming view: from 20dp below its rest position up to rest, alpha 0.2 to 1. Outgoing view:
    // from rest to 20dp above it, alpha 0.7 to 0.
    mAnimIn = newObjectAnimation(ActivityUtils.dpToPx(
        20.0F, getContext()), 0.0F, 0.2F, 1.0F);
    mAnimOut = newObjectAnimation(0.0F,  ActivityUtils.dpToPx(
        -20.0F, getContext()), 0.7F, 0.0F);
    // Only the incoming animator schedules the next turn, so each turn starts 2000 ms after the
    // previous slide-in ends.
    mAnimIn.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        DebugLog.debug("onAnimationEnd CommentLoopView");
        postDelayed(mAnimRunnable, ANIM_DELAYED_MILLIONS);
      }
    });
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    DebugLog.debug("onDetachedFromWindow CommentLoopView");
    // Drops the scheduled turn and cancels both animators.
    removeCallbacks(mAnimRunnable);

    if (mAnimIn != null) {
      mAnimIn.cancel();
    }
    if (mAnimOut != null) {
      mAnimOut.cancel();
    }
  }

  public static boolean isListEmpty(List list) {
    return list == null || list.isEmpty();
  }

  private void updateTipAndPlayAnimation() {
    // Trace with three tips. setmTipList fills mTvTipOut with tip 0, and the index becomes 1.
    // Index 1 is odd, so mTvTipIn gets tip 1 and slides in while mTvTipOut slides out. On the next
    // turn index 2 is even, so mTvTipOut gets tip 2 and the roles swap.
    if (mCurTipIndex % 2 == 0) {
      TextView tipView = (TextView) mTvTipOut.findViewById(R.id.tv_tip);
      ImageView commentLogo = (ImageView) (mTvTipOut.findViewById(R.id.iv_comment_logo));
      updateTip(tipView, commentLogo);

      mAnimOut.setTarget(mTvTipIn);
      mAnimOut.start();

      mAnimIn.setTarget(mTvTipOut);
      mAnimIn.start();
      // Puts the fading-out view above the incoming one in drawing order.
      bringChildToFront(mTvTipIn);
    } else {
      TextView tipView = (TextView) mTvTipIn.findViewById(R.id.tv_tip);
      ImageView commentLogo = (ImageView) (mTvTipIn.findViewById(R.id.iv_comment_logo));
      updateTip(tipView, commentLogo);

      mAnimOut.setTarget(mTvTipOut);
      mAnimOut.start();

      mAnimIn.setTarget(mTvTipIn);
      mAnimIn.start();

      bringChildToFront(mTvTipOut);
    }
  }

  private void updateTipAndPlayAnimationWithCheck() {
    updateTipAndPlayAnimation();
  }

  /**
   * Field initializers run before the constructor body, so this runnable exists before
   * initAnimation's listener can post it.
   */
  private Runnable mAnimRunnable = this::updateTipAndPlayAnimationWithCheck;

  private void updateTip(TextView txtView, ImageView commentLogo) {
    CommentItem tip = getNextTip();
    if (tip != null) {
      txtView.setText(tip.getContent());

      bindLogoView(commentLogo, tip.getAvatarUrl());
    }
  }

  private CommentItem getNextTip() {
    if (isListEmpty(mTipList)) {
      return null;
    }
    // Uses post-increment: with 3 tips and index 4, item 1 is returned and the index becomes 5.
    return mTipList.get((mCurTipIndex++) % mTipList.size());
  }

  private View newLoopView() {
    // Inflated without a parent, so the root's XML layout params are not applied and addView gives
    // it FrameLayout's default params.
    return LayoutInflater.from(getContext()).inflate(R.layout.ugc_comment_loop_tips, null);
  }

  private ObjectAnimator newObjectAnimation(float translationYStart, float translationEnd, float alphaStart, float alphaEnd) {
    PropertyValuesHolder translate = PropertyValuesHolder.ofFloat("translationY", translationYStart, translationEnd);
    PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", alphaStart, alphaEnd);
    // Created with no target; updateTipAndPlayAnimation sets one before each start.
    ObjectAnimator animator = new ObjectAnimator();
    animator.setValues(translate, alpha);
    animator.setDuration(ANIM_DURATION);
    animator.setInterpolator(Easing.getInterpolator(Easing.EasingOption.EaseInOutQuart));
    return animator;
  }

  private void bindLogoView(ImageView commentLogo, String imgUrl) {
    // The logo's current width and height are passed for resizing, so before the first layout both
    // are 0.
    ImageBinder.loadWithResPlaceholder(commentLogo, ImageUrlUtils.resizeUrl(imgUrl, commentLogo.getWidth(), commentLogo.getHeight()), R.drawable.ugc_user_default_avatar);
  }
}
