/*
 * Full-size publishing progress dialog that animates its content in when started and out before it
 * closes. cancel() plays the hide animation, and Dialog also calls it on Back because this dialog
 * is cancelable; the animation's end listener then performs the real cancel or dismiss. dismiss()
 * is not overridden, so it closes the dialog without the hide animation.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.StyleRes;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

import com.ali.android.R;

public class PublishProcessDialog extends NotFocusableDialog {

  public Context context;
  private View contentView;
  private AnimationSet showAnimation;
  private AnimationSet hideAnimation;
  /**
   * Tells the hide animation's end handler whether to call Dialog's cancel or its dismiss.
   */
  private boolean cancelRequested;

  public PublishProcessDialog(Context context, @StyleRes int themeResId) {
    super(context, themeResId);
    this.context = context;
    setCancelable(true);
    setCanceledOnTouchOutside(false);
    showAnimation =
      (AnimationSet) AnimationUtils.loadAnimation(getContext(), R.anim.lf_ugc_publish_modal_in);
    hideAnimation =
      (AnimationSet) AnimationUtils.loadAnimation(getContext(), R.anim.lf_ugc_publish_ok_modal_out);
    hideAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
      }

      @Override public void onAnimationEnd(Animation animation) {
        contentView.setVisibility(View.INVISIBLE);
        // The content is hidden first, then the close is posted so it runs after this animation
        // callback has returned.
        contentView.post(new Runnable() {
          @Override public void run() {
            if (cancelRequested) PublishProcessDialog.super.cancel();
            else PublishProcessDialog.super.dismiss();
          }
        });
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }
    });
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.lf_ugc_publish_process_video_dialog);
    // The framework content container; the show and hide animations run on it rather than on the
    // window.
    contentView = getWindow().getDecorView().findViewById(android.R.id.content);
    WindowManager.LayoutParams params = getWindow().getAttributes();
    int orientation = context.getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      // Portrait only: width and height both come from the theme's android:layout_width, falling
      // back to MATCH_PARENT when the theme leaves it unset; in landscape the window keeps its
      // current size.
      TypedArray value = getContext().obtainStyledAttributes(new int[] { android.R.attr.layout_width });
      try {
        params.width = value.getLayoutDimension(0, ViewGroup.LayoutParams.MATCH_PARENT);
        params.height = value.getLayoutDimension(0, ViewGroup.LayoutParams.MATCH_PARENT);
      } finally {
        value.recycle();
      }
    }
    getWindow().setAttributes(params);
  }

  @Override protected void onStart() {
    // The hide animation leaves the content invisible, so a dialog shown again brings it back.
    contentView.setVisibility(View.VISIBLE);
    // 启动动画
    contentView.startAnimation(showAnimation);
  }

  @Override public void cancel() {
    dismissWithAnimation(true);
  }

  private void dismissWithAnimation(boolean cancel) {
    cancelRequested = cancel;
    contentView.startAnimation(hideAnimation);
  }
}
