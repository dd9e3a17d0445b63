/*
 * A header row that shows one video upload: a cover image with a wave fill that rises with upload
 * progress, a check icon that animates in on success, and retry/close controls with a red border
 * on failure. The owner calls the long renderView each time an UploadBean changes. The status
 * field routes each call to the uploading, success or failed display. The wave view's ID is set to
 * the upload ID so that old animations can tell they are stale. Retrying or resuming a failed
 * upload deletes its draft and restarts the upload on WorkThreadPool.
 */
package com.calbenor.android.ui.widgets.item;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.bean.UgcVideoInfo;
import com.ali.android.record.bridge.upload.bean.UploadBean;
import com.ali.android.record.bridge.upload.manager.UploadManager;
import com.alibaba.vaka.video.R;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.record.impl.RecordDraftImpl;
import com.calbenor.android.record.impl.RecordUploadImpl;
import com.calbenor.android.ui.animation.AnimationStartListener;
import com.calbenor.android.ui.animation.Easing;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.widgets.ProgressWaveView;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.image.ImageBinder;
import com.calbenor.base.util.thread.WorkThreadPool;
import com.calbenor.base.widget.roundedimageview.RoundedCornerImageView;

import java.io.File;

public class UGCVideoUploadItem extends RelativeLayout {

  private int mPosition;
  /**
   * The status from the last render, -1 before the first one. renderView compares it with the new
   * status to detect a failed (3) upload that is running again (1).
   */
  private int mUploadStatus = -1;

  private RoundedCornerImageView mVideoImg;

  private View mFailLayer;
  private ImageView mRetry;
  private ImageView mClose;
  private ImageView mDelete;
  private ImageView mSuccess;
  private TextView mTitle;
  private TextView mProgress;
  private ValueAnimator mWaterLevelAnimator;
  private UploadBean mUploadBean;
  private OnUploadFinishDeleteListener mOnUploadFinishDeleteListener;
  private ProgressWaveView progressView1;
  private ValueAnimator mShowSuccessAnimator;
  /**
   * How long the final fill to 100% takes. The success display is posted with this delay so it
   * appears after the wave fills.
   */
  private long lastDuration;
  private DraftVideoInfo mDraftVideoInfo;
  private Context mContext;

  public UGCVideoUploadItem(Context context) {
    this(context, null);
  }

  public UGCVideoUploadItem(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public UGCVideoUploadItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mContext = context;
    inflate(context, R.layout.ugc_video_uploading_header_item, this);
    mVideoImg = findViewById(R.id.ugc_header_icon);
    mFailLayer = findViewById(R.id.ugc_header_icon_layer);
    mRetry = findViewById(R.id.ugc_header_retry);
    mClose = findViewById(R.id.ugc_header_close);
    mDelete = findViewById(R.id.ugc_header_delete);
    mSuccess = findViewById(R.id.ugc_header_success);
    mTitle = findViewById(R.id.ugc_header_title);
    mProgress = findViewById(R.id.ugc_header_progress);
    progressView1 = findViewById(R.id.progressView1);

    // Delete and close both look up the recorded video by its file path and remove the upload by
    // its ID.
    mDelete.setOnClickListener(view -> {
      if (mUploadBean != null) {
        UgcVideoInfo ugcVideoInfo =
                RecordUploadImpl.getInstance().findVideoByPath(mUploadBean.uploadVideoPath);
        UploadManager.getInstance().deleteUpload(mUploadBean.uploadId, ugcVideoInfo);
      }
    });
    // Does nothing when logged out. Otherwise it tells the listener first, then on a worker thread
    // deletes any draft, posts a new status for this upload and starts the upload again with the
    // video info found by path.
    mRetry.setOnClickListener(view -> {
      if (UserManager.isLoggedOut()) {
        return;
      }
      if (mUploadBean != null) {
        if (mOnUploadFinishDeleteListener != null) {
          mOnUploadFinishDeleteListener.continueUpload(mUploadBean);
        }

        WorkThreadPool.execute(() -> {
                  if (mDraftVideoInfo != null) {
                    RecordDraftImpl.getInstance().deleteDraftVideo(mDraftVideoInfo);
                  }
                  UploadManager.getInstance().postStatus(mUploadBean, 0, 22, null, 0);

                  UgcVideoInfo ugcVideoInfo =
                          RecordUploadImpl.getInstance().findVideoByPath(mUploadBean.uploadVideoPath);
                  RecordUploadImpl.getInstance().uploadVideo(mUploadBean, ugcVideoInfo, mDraftVideoInfo);
                }
        );
      }
    });
    mClose.setOnClickListener(view -> {
      if (mUploadBean != null) {
        UgcVideoInfo ugcVideoInfo =
                RecordUploadImpl.getInstance().findVideoByPath(mUploadBean.uploadVideoPath);
        UploadManager.getInstance().deleteUpload(mUploadBean.uploadId, ugcVideoInfo);
      }
    });

    // Runs once: the listener removes itself, then sizes the wave view to the measured size of the
    // whole row, so the fill covers the full item.
    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override public void onGlobalLayout() {
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
        RelativeLayout.LayoutParams layoutParams =
            (RelativeLayout.LayoutParams) progressView1.getLayoutParams();
        layoutParams.height = getHeight();
        layoutParams.width = getWidth();
        progressView1.setLayoutParams(layoutParams);

      }
    });
    startProgressWave();
  }

  /**
   * Starts the wave view at level 0 with the wave hidden, so it shows nothing until progress is
   * rendered.
   */
  private void startProgressWave() {

    if (progressView1 != null) {
      progressView1.setWaveColor(Color.parseColor("#80E17CFF"), Color.parseColor("#FFFF6060"));
      progressView1.setShowWave(false);
      progressView1.setWaterLevelRatio(0);
      progressView1.start();
    }
  }

  /**
   * A light refresh used when only the bean changed. It acts only if the upload ID matches the
   * bound one, reuses the stored position and listener, never reloads the cover, and returns
   * whether it rendered.
   */
  public boolean renderView(UploadBean uploadBean, DraftVideoInfo info) {

    if (uploadBean != null && mUploadBean != null && uploadBean.uploadId == mUploadBean.uploadId) {
      renderView(uploadBean, mPosition, mOnUploadFinishDeleteListener, false, info);
      return true;
    }
    return false;
  }

  public void renderView(final UploadBean uploadBean, int position,
      OnUploadFinishDeleteListener onUploadFinishDeleteListener, boolean updateCover,
      DraftVideoInfo draftVideoInfo) {
    // a failed upload that is running again no longer needs its draft
    if (mUploadBean != null
        && uploadBean != null
        && mUploadBean.uploadId == uploadBean.uploadId
        && mUploadStatus == 3
        && (uploadBean.uploadStatus == 1) && mDraftVideoInfo != null) {
      // The draft is copied because mDraftVideoInfo is replaced a few lines below, while the
      // background task that deletes the draft runs later.
      DraftVideoInfo temp = new DraftVideoInfo();
      temp.copyFrom(mDraftVideoInfo);
      if (mOnUploadFinishDeleteListener != null) {
        mOnUploadFinishDeleteListener.continueUpload(mUploadBean);
      }
      WorkThreadPool.execute(() -> {
        RecordDraftImpl.getInstance().deleteDraftVideo(temp);
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(new Intent("action_delete_draft_video"));
      });
    }

    mUploadBean = uploadBean;
    mDraftVideoInfo = draftVideoInfo;
    mPosition = position;
    mOnUploadFinishDeleteListener = onUploadFinishDeleteListener;
    // Tags the wave view with this upload's ID. Animator callbacks from a previously bound upload
    // compare against it and stop updating.
    progressView1.setId(uploadBean.uploadId);
    if (mUploadBean != null) {
      mUploadStatus = mUploadBean.uploadStatus;
      // Status 0 and status 1 both show the uploading state, status 2 shows success, and status 3
      // shows failure. Any other value leaves the display as it was, apart from the cover.
      if (uploadBean.uploadStatus == 1) {
        updateUploading(uploadBean, updateCover);
      } else if (uploadBean.uploadStatus == 2) {
        // The success display waits for lastDuration. For example, a jump from 45% to 100% sets it
        // to 1100 ms. It is reset to 0 afterwards, so a later success render shows at once.
        mProgress.postDelayed(new Runnable() {
          @Override public void run() {
            updateSuccess(uploadBean);
            lastDuration = 0;
          }
        }, lastDuration);
      } else if (uploadBean.uploadStatus == 3) {
        updateFailed(uploadBean);
      } else if (uploadBean.uploadStatus == 0) {
        updateUploading(uploadBean, updateCover);
      }

      if (updateCover) {
        try {
          File videoCover = new File(uploadBean.uploadImage);
          String coverPath = null;
          // The cover is used only if the file exists and is not empty. Then it is bound as a file
          // URI with a rounded 3dp placeholder in the position's color. Otherwise only that color
          // is set as the background.
          if (videoCover.exists() && videoCover.length() > 0) {
            Uri resultUri = Uri.fromFile(new File(uploadBean.uploadImage));
            coverPath = resultUri.toString();
          }
          if (!TextUtils.isEmpty(coverPath)) {
            int defaultBgRes = UgcUtils.getCoverColor(position);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(ScreenUtils.dpToPx(3));
            drawable.setColor(getResources().getColor(defaultBgRes));
            ImageBinder.bind(mVideoImg, coverPath,
                drawable);
          } else {
            int defaultBgRes = UgcUtils.getCoverColor(position);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(ScreenUtils.dpToPx(3));
            drawable.setColor(getResources().getColor(defaultBgRes));
            mVideoImg.setBackgroundResource(defaultBgRes);
            if (!TextUtils.isEmpty(coverPath)) {
              ImageBinder.bind(mVideoImg, coverPath,
                  drawable);
            }
          }
        } catch (Exception e) {
          // Cover failures, such as a null image path, are logged and leave the rest of the row
          // rendered.
          Log.e("UploadItemCover", e.toString());
        }
      }
    }
  }

  private void updateUploading(UploadBean uploadBean, boolean updateCover) {
    if (uploadBean == null) {
      return;
    }
    mTitle.setText(getContext().getResources()
        .getString(com.calbenor.base.R.string.ugc_feed_header_title));
    int progress = uploadBean.uploadProgress;
    mProgress.setVisibility(VISIBLE);
    progressView1.setVisibility(VISIBLE);
    // On a full render the level jumps straight to the current percentage, for example 45 gives
    // 0.45. The animation then starts from there instead of climbing from 0.
    if (updateCover) {
      float t = uploadBean.uploadProgress;
      progressView1.setWaterLevelRatio(t / 100);
    }
    mProgress.setText(progress + "%");
    // At 0% the wave stays hidden, so an upload that has just started shows a flat, empty fill.
    if (progress > 0) {
      progressView1.setShowWave(true);
    } else {
      progressView1.setShowWave(false);
    }
    animateProgress(uploadBean.uploadProgress / 100f, uploadBean);
    mSuccess.setVisibility(View.GONE);
    mDelete.setVisibility(View.GONE);
    mRetry.setVisibility(View.GONE);
    mClose.setVisibility(View.GONE);
    mFailLayer.setVisibility(View.GONE);
    mVideoImg.setBorderWidth(0);
  }

  private void updateSuccess(UploadBean uploadBean) {
    if (uploadBean == null) {
      return;
    }
    mTitle.setText(getContext().getResources()
        .getString(com.calbenor.base.R.string.ugc_feed_header_success));
    mProgress.setVisibility(View.GONE);
    // Resets the level so that a later upload bound to this row starts its fill from empty.
    progressView1.setWaterLevelRatio(0);
    progressView1.setVisibility(GONE);
    showSuccessIcon(uploadBean);
    mDelete.setVisibility(View.GONE);
    mVideoImg.setBorderWidth(0);
    mRetry.setVisibility(View.GONE);
    mClose.setVisibility(View.GONE);
    mFailLayer.setVisibility(View.GONE);
  }

  private void updateFailed(UploadBean uploadBean) {
    if (uploadBean == null) {
      return;
    }
    mTitle.setText(getContext().getResources()
        .getString(com.calbenor.base.R.string.ugc_feed_header_fail));
    mProgress.setVisibility(View.GONE);
    mSuccess.setVisibility(View.GONE);
    mDelete.setVisibility(View.GONE);
    mRetry.setVisibility(View.VISIBLE);
    mClose.setVisibility(View.VISIBLE);
    mFailLayer.setVisibility(View.VISIBLE);
    mVideoImg.setBorderWidth(ScreenUtils.dpToPx(1));
    mVideoImg.setBorderColor(Color.parseColor("#FFFF6060"));
  }

  /**
   * Moves the fill from its current level to the target over 2000 ms times the rise. A drop is
   * applied at once without animation. Only a rise to exactly 1 records lastDuration, which the
   * success display waits on.
   */
  private void animateProgress(final float target, final UploadBean uploadBean) {
    if (null != mWaterLevelAnimator) {
      // Cancelling the previous animator stops two animations from writing the level at once when
      // progress updates arrive quickly.
      mWaterLevelAnimator.cancel();
    }
    final float current;
    final float delta;
    current = progressView1.getWaterLevelRatio();
    delta = target - current;
    if (delta < 0) {
      progressView1.setWaterLevelRatio(target);
      return;
    }
    if (target == 1) {
      lastDuration = (long) (delta * 40 * 50);
    }
    mWaterLevelAnimator = ObjectAnimator.ofFloat(0f, 1f);
    mWaterLevelAnimator.setDuration((long) (40 * delta * 50));
    mWaterLevelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        // Skips frames once the row has been rebound to another upload. The stale animation then
        // cannot move the new upload's fill.
        if (progressView1.getId() != uploadBean.uploadId) {
          return;
        }
        float level = current + delta * animation.getAnimatedFraction();
        progressView1.setWaterLevelRatio(level);
        // The wave flattens once full, and it keeps a small amplitude while still filling.
        if (level >= 1f) {
          progressView1.setAmplitudeRatio(0f);
        } else {
          progressView1.setAmplitudeRatio(0.01f);
        }
      }
    });
    mWaterLevelAnimator.start();
  }

  /**
   * 显示成功
   */
  private void showSuccessIcon(UploadBean uploadBean) {
    mShowSuccessAnimator = ValueAnimator.ofFloat(0, 1);
    mShowSuccessAnimator.setDuration(300);
    mShowSuccessAnimator.setInterpolator(Easing.getEasingFunction(Easing.EasingOption.EaseOutBack));
    mShowSuccessAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        mSuccess.setRotation((1f - animation.getAnimatedFraction()) * 180);
        mSuccess.setScaleX(animation.getAnimatedFraction());
        mSuccess.setScaleY(animation.getAnimatedFraction());
      }
    });
    mShowSuccessAnimator.addListener(new AnimationStartListener() {
      @Override public void onAnimationStart(Animator animation) {
        mSuccess.setVisibility(View.VISIBLE);
      }
    });
    mShowSuccessAnimator.start();
  }

  /**
   * continueUpload is called both when retry is tapped and when a render shows a failed upload
   * running again.
   */
  public interface OnUploadFinishDeleteListener {
    void onUpLoadErrorDelete(UploadBean uploadBean);

    void continueUpload(UploadBean uploadBean);
  }
}
