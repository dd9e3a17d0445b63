/*
 * Animates a switch between two labels and a switch between two image views. showTexts slides and
 * fades a pair of TextViews with two 500 ms eased ValueAnimators, and one animator starts the
 * other partway through; the direction flag decides which text leads and where each one moves.
 * switchImages keeps a Boolean view tag on each ImageView to remember which is showing. It shrinks
 * and slides that view out, then slides and grows the other one in, and the tags swap as each set
 * ends.
 */
package com.ali.android.record.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.bean.bubble.Easing;
import com.ali.android.record.listener.PopupAnimationListener;
import com.calbenor.base.util.ScreenUtils;

/**
 * 实现两个TextView的切换动画
 */
public class DualTextAnimator {

  private Context context;
  /**
   * View tag key for a Boolean on each image view: true marks the one currently showing.
   */
  private static final int filterTagId = R.id.current_filter;
  private TextView firstText;
  private TextView secondText;

  public DualTextAnimator(Context context, TextView showText, TextView hideText) {
    this.context = context;
    this.firstText = showText;
    this.secondText = hideText;
  }

  /**
   * Clears earlier state and hides both texts, then runs one of two sequences. Each view's text is
   * set when its own animator starts, and every end listener sets its view back to GONE, so both
   * texts are hidden once a sequence finishes.
   */
  public void showTexts(String firstT, String secondT, boolean isForwardDirection) {
    //reset pre animation state
    firstText.clearAnimation();
    secondText.clearAnimation();
    firstText.setVisibility(View.GONE);
    secondText.setVisibility(View.GONE);
    if (isForwardDirection) {
      // X position that centres firstText, using its last laid-out width; a 1080 px screen and a
      // 200 px label give 540 - 100 = 440.
      final float endX = ScreenUtils.getDefaultWidth() / 2 - firstText.getWidth() / 2;
      final ValueAnimator animatorSecond = ValueAnimator.ofFloat(0f, 1f);
      ValueAnimator animatorFirst = ValueAnimator.ofFloat(0f, 1f);

      animatorFirst.setDuration(500);
      animatorFirst.setInterpolator(Easing.getInterpolator(Easing.EasingOption.EaseOutBack));
      animatorFirst.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          float cr = animation.getAnimatedFraction() * endX;
          firstText.setX(cr);
          firstText.setAlpha(animation.getAnimatedFraction());
          // Because animatorFirst runs in reverse, its fraction falls from 1 toward 0, so the
          // second text starts once the fraction reaches 0.7; the isStarted check stops it from
          // being started again on later frames.
          if (animation.getAnimatedFraction() <= 0.7 && !animatorSecond.isStarted()) {
            animatorSecond.start();
          }
        }
      });
      animatorFirst.addListener(new PopupAnimationListener() {
        @Override
        public void onAnimationEnd(Animator animation) {
          firstText.setX(endX);
          firstText.setAlpha(1f);
          firstText.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationStart(Animator animation) {
          firstText.setVisibility(View.VISIBLE);
          firstText.setText(firstT);
        }
      });
      // Right-aligned X for secondText; a 1080 px screen and a 200 px label give 880.
      final float startX2 = ScreenUtils.getDefaultWidth() - secondText.getWidth();
      animatorSecond.setDuration(500);
      animatorSecond.setInterpolator(Easing.getInterpolator(Easing.EasingOption.EaseOutBack));
      animatorSecond.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          // Moves from endX at fraction 0 to startX2 at fraction 1; with endX 440 and startX2 880,
          // fraction 0.5 gives 880 - 0.5 * 440 = 660.
          float cr = startX2 - (1f - animation.getAnimatedFraction()) * (startX2 - endX);
          secondText.setX(cr);
          secondText.setAlpha(animation.getAnimatedFraction());
        }
      });
      animatorSecond.addListener(new PopupAnimationListener() {
        @Override
        public void onAnimationEnd(Animator animation) {
          secondText.setX(startX2);
          secondText.setAlpha(1f);
          secondText.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationStart(Animator animation) {
          secondText.setX(startX2);
          secondText.setText(secondT);
          secondText.setVisibility(View.VISIBLE);
        }
      });

      // reverse() plays from the end, so firstText moves from the centre toward x 0 while its
      // alpha falls from 1 to 0.
      animatorFirst.reverse();

    } else {
      final float firstEndX = ScreenUtils.getDefaultWidth() / 2 - firstText.getWidth() / 2;
      ValueAnimator firstAnimator = ValueAnimator.ofFloat(0f, 1f);
      firstAnimator.setDuration(500);

      firstAnimator.setInterpolator(Easing.getInterpolator(Easing.EasingOption.EaseOutBack));
      firstAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          float y = animation.getAnimatedFraction() * firstEndX;
          firstText.setX(y);
          firstText.setAlpha(animation.getAnimatedFraction());
        }
      });
      firstAnimator.addListener(new PopupAnimationListener() {
        @Override
        public void onAnimationEnd(Animator animation) {
          firstText.setX(firstEndX);
          firstText.setAlpha(1f);
          firstText.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationStart(Animator animation) {
          firstText.setVisibility(View.VISIBLE);
          firstText.setText(firstT);
          firstText.setX(0f);
        }
      });

      // Centred X for secondText; a 1080 px screen and a 200 px label give 440.
      final float secondEndX = (ScreenUtils.getDefaultWidth() - secondText.getWidth()) / 2;
      final ValueAnimator secondAnimator = ValueAnimator.ofFloat(0f, 1f);
      secondAnimator.setDuration(500);
      secondAnimator.setInterpolator(Easing.getInterpolator(Easing.EasingOption.EaseOutBack));
      secondAnimator.addUpdateListener(
        animation -> updateSecondText(secondEndX, firstAnimator, animation));
      secondAnimator.addListener(new PopupAnimationListener() {
        @Override
        public void onAnimationEnd(Animator animation) {
          secondText.setX(secondEndX);
          secondText.setVisibility(View.GONE);
          secondText.setAlpha(1f);
        }

        @Override
        public void onAnimationStart(Animator animation) {
          secondText.setX(secondEndX);
          secondText.setText(secondT);
          secondText.setVisibility(View.VISIBLE);
        }
      });
      // Only secondAnimator is started here; firstAnimator is started from secondAnimator's update
      // callback.
      secondAnimator.start();
    }
  }

  /**
   * 调整次view动画显示.
   */
  private void updateSecondText(float endX, ValueAnimator animatorFirst,
    ValueAnimator animatorSecond) {
    // Slides from endX to twice endX as the fraction goes from 0 to 1; with endX 440, fraction 0.5
    // gives 440 + 220 = 660 and alpha 0.5.
    float y = endX + endX * animatorSecond.getAnimatedFraction();
    secondText.setX(y);
    secondText.setAlpha(1f - animatorSecond.getAnimatedFraction());
    // Starts the incoming first text once this animation is 30 percent along, so the two overlap;
    // the isStarted check stops repeated starts.
    if (animatorSecond.getAnimatedFraction() >= 0.3 && !animatorFirst.isStarted()) {
      animatorFirst.start();
    }
  }

  public void switchImages(final ImageView firstSelectImageView,
    ImageView secondSelectImageView, int resId, int imgId, boolean isForwardDirection) {
    // If either tag is missing, both are reset: the first view counts as showing and the second as
    // hidden.
    Object firstTag = firstSelectImageView.getTag(filterTagId);
    Object secondTag = secondSelectImageView.getTag(filterTagId);
    //默认初始状态
    if (firstTag == null || secondTag == null) {
      firstSelectImageView.setTag(filterTagId, true);
      secondSelectImageView.setTag(filterTagId, false);
    }
    //值新的image从那一方出来
    if ((boolean) firstSelectImageView.getTag(filterTagId)) {
      // The hidden view takes the new image and is placed 26 dp to the right, ready to slide in.
      secondSelectImageView.setImageResource(imgId);
      secondSelectImageView.setTranslationX(ScreenUtils.dpToPx(26f));
    } else {
      firstSelectImageView.setImageResource(imgId);
      firstSelectImageView.setTranslationX(ScreenUtils.dpToPx(26f));
    }

    AnimatorSet animatorSet = new AnimatorSet();
    // The view tagged true is animated out and the other is animated in.
    Animator outAnimator = createOutAnimator(
      (boolean) firstSelectImageView.getTag(filterTagId) ? firstSelectImageView
        : secondSelectImageView, isForwardDirection);
    Animator inAnimator = createInAnimator(
      (boolean) firstSelectImageView.getTag(filterTagId) ? secondSelectImageView
        : firstSelectImageView, isForwardDirection);
    // The outgoing set is a 250 ms scale followed by a 250 ms slide, so a 500 ms delay starts the
    // incoming view only after the outgoing one finishes. Tags flip only when the sets end, so a
    // call made before then picks the same views again.
    inAnimator.setStartDelay(500);
    animatorSet.playTogether(outAnimator, inAnimator);
    animatorSet.start();
  }

  /**
   * Shrinks the view from 1 to 0.83, then slides it 26 dp left when forward or right otherwise,
   * and tags it false when the set ends.
   */
  private Animator createOutAnimator(final View downView, boolean isForwardDirection) {
    // 组合动画
    ValueAnimator scale1ToSmall = createScaleAnimator(downView, 1f,
      0.83f);
    final ValueAnimator translationAnimator = createTranslateAnimator(downView, 0f,
      (isForwardDirection ? -1f : 1f) * ScreenUtils.dpToPx(26f));
    AnimatorSet animatorSet = new AnimatorSet();

    animatorSet.playSequentially(scale1ToSmall, translationAnimator);
    animatorSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        downView.setTag(filterTagId, false);
      }
    });
    return animatorSet;
  }

  /**
   * Sets the view to 0.83 scale at once, so it is already small during the start delay. It then
   * slides from 26 dp right when forward, or left otherwise, to 0, grows back to 1 and is tagged
   * true when the set ends.
   */
  private Animator createInAnimator(final View upView, boolean isForwardDirection) {
    // 组合动画
    upView.setScaleX(0.83f);
    upView.setScaleY(0.83f);
    ValueAnimator scale1ToSmall = createScaleAnimator(upView, 0.83f, 1f);
    final ValueAnimator translationAnimator = createTranslateAnimator(upView,
      (isForwardDirection ? 1f : -1f) * ScreenUtils.dpToPx(26f), 0f);

    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playSequentially(translationAnimator, scale1ToSmall);
    animatorSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        upView.setTag(filterTagId, true);
      }
    });
    return animatorSet;
  }

  /**
   * The varargs become the keyframes of a 250 ms EaseOutCubic animator that writes both scale axes
   * on each frame.
   */
  private ValueAnimator createScaleAnimator(final View view, float... vars) {
    ValueAnimator scale1ToSmall = ValueAnimator.ofFloat(vars);
    scale1ToSmall.setDuration(250);
    scale1ToSmall.addUpdateListener(animation -> applyScale(view, animation));
    scale1ToSmall.setInterpolator(Easing.getInterpolator(Easing.EasingOption.EaseOutCubic));
    return scale1ToSmall;
  }

  private static void applyScale(View downView, ValueAnimator animation) {
    float currentValue = (Float) animation.getAnimatedValue();
    downView.setScaleX(currentValue);
    downView.setScaleY(currentValue);
  }

  /**
   * Same as the scale animator, but it drives translationX with an EaseInCubic curve.
   */
  private ValueAnimator createTranslateAnimator(final View view, float... vars) {
    ValueAnimator animator = ValueAnimator.ofFloat(vars);
    animator.setDuration(250);
    animator.addUpdateListener(animation -> applyTranslation(view, animation));
    animator.setInterpolator(Easing.getInterpolator(Easing.EasingOption.EaseInCubic));
    return animator;
  }

  private static void applyTranslation(View downView, ValueAnimator animation) {
    downView.setTranslationX((Float) animation.getAnimatedValue());
  }
}
