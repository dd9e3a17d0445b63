/*
 * Upload progress dialog with a title and a progress bar, shown full screen and animated in when
 * it starts. It is not cancelable, so Back does not close it. A direct cancel() still plays the
 * hide animation and then calls Dialog's cancel from the posted end handler. The title and
 * progress setters reach the views only after onCreate has found them; earlier calls are dropped
 * rather than stored.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StyleRes;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ali.android.R;

public class UploadProgressDialog extends NotFocusableDialog {

  public Context context;
  private View contentView;
  private AnimationSet showAnimation;
  private AnimationSet hideAnimation;
  private boolean cancelRequested;
  private TextView titleView;
  private ProgressBar progressBar;

  public UploadProgressDialog(Context context, @StyleRes int themeResId) {
    super(context, themeResId);
    this.context = context;
    // Back presses and outside touches leave it open, so callers must close it through dismiss()
    // or cancel().
    setCancelable(false);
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
        // The close is posted after the content is hidden, so it runs once this animation callback
        // has returned.
        contentView.post(new Runnable() {
          @Override public void run() {
            if (cancelRequested) UploadProgressDialog.super.cancel();
            else UploadProgressDialog.super.dismiss();
          }
        });
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }
    });
  }

  /**
   * Uses the alert_dialog style, the same one TitleTextDialog uses.
   */
  public UploadProgressDialog(Context context) {
    this(context, R.style.alert_dialog);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The full-screen flag is set on the window before the content view is installed.
    setFullScreenFlag();
    setContentView(R.layout.lf_ugc_publish_upload_video_dialog);
    contentView = getWindow().getDecorView().findViewById(android.R.id.content);
    titleView = findViewById(R.id.id_tv_title);
    progressBar = findViewById(R.id.id_pro);
    WindowManager.LayoutParams params = getWindow().getAttributes();
    int orientation = context.getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      // Portrait only: both window dimensions are read from the theme's android:layout_width,
      // defaulting to MATCH_PARENT if it is unset; in landscape the window keeps its current size.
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

  public UploadProgressDialog updateTitle(String title) {
    if (titleView != null) {
      titleView.setText(title);
    }
    return this;
  }

  /**
   * ProgressBar clamps the value to its 0..max range, and max comes from the layout; calls made
   * before onCreate are ignored.
   */
  public UploadProgressDialog updateProgress(int percent) {
    if (progressBar != null) {
      progressBar.setProgress(percent);
    }
    return this;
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

  /**
   * dialog 全屏显示 <br/>
   */
  private void setFullScreenFlag() {
    // Below API 19 the window keeps its default flags and is not made full screen.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      return;
    }
    //noinspection ResourceType
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }
}
