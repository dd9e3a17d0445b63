/*
 * Animated single-title alert with the same show, hide and deferred-close flow as the publish
 * progress dialog, but with a fixed theme and its own hide animation. The title can be set before
 * or after the dialog is created: updateTitle stores it, and onCreate applies it again once the
 * title view exists.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.ali.android.R;

public class TitleTextDialog extends NotFocusableDialog {

  private String title;
  public Context context;
  private TextView titleView;
  private View contentView;
  private AnimationSet showAnimation;
  private AnimationSet hideAnimation;
  private boolean cancelRequested;

  public TitleTextDialog(Context context) {
    super(context, R.style.alert_dialog);
    this.context = context;
    setCancelable(true);
    setCanceledOnTouchOutside(false);
    showAnimation =
      (AnimationSet) AnimationUtils.loadAnimation(getContext(), R.anim.lf_ugc_publish_modal_in);
    hideAnimation = (AnimationSet) AnimationUtils.loadAnimation(getContext(), R.anim.lf_ugc_publish_modal_out);
    hideAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
      }

      @Override public void onAnimationEnd(Animation animation) {
        contentView.setVisibility(View.INVISIBLE);
        // The content is hidden first, then cancel or dismiss is posted to run after this callback
        // returns; cancelRequested picks which one.
        contentView.post(new Runnable() {
          @Override public void run() {
            if (cancelRequested) TitleTextDialog.super.cancel();
            else TitleTextDialog.super.dismiss();
          }
        });
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }
    });
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.lf_ugc_publish_alert_dialog);
    contentView = getWindow().getDecorView().findViewById(android.R.id.content);
    titleView = findViewById(R.id.title_text);
    // Applies a title that was given before the view existed; a null title leaves the layout's own
    // text.
    updateTitle(title);

  }

  /**
   * Returns this so calls can be chained; before onCreate the value is only stored.
   */
  public TitleTextDialog updateTitle(String title) {
    this.title = title;
    if (titleView != null && this.title != null) {
      titleView.setText(this.title);
    }
    return this;
  }

  @Override protected void onStart() {
    // The hide animation leaves the content invisible, so a dialog shown again brings it back.
    contentView.setVisibility(View.VISIBLE);
    // 启动动画
    contentView.startAnimation(showAnimation);
  }

  /**
   * Sends Back presses and direct cancels through the hide animation before Dialog's own cancel
   * runs.
   */
  @Override public void cancel() {
    dismissWithAnimation(true);
  }

  private void dismissWithAnimation(boolean cancel) {
    cancelRequested = cancel;
    contentView.startAnimation(hideAnimation);
  }
}
