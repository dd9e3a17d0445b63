/*
 * Shows a non-cancelable progress dialog while share content is prepared: a poster image, a
 * progress bar with percent text, and a cancel control whose listener the caller supplies.
 * updateProgress converts a byte count into a percent and posts it to the main thread, where
 * applyProgress only ever moves forward. The constructor flag places the dialog at the top or
 * bottom, with the matching animation.
 */
package com.calbenor.android.manager.share.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.image.ImageBinder;

public class SharePreparingDialog extends Dialog {

    private ImageView ivPoster;
    private ProgressBar progressBar;
    private TextView tvProgressText;
    private View tvShareCancel;

    /**
     * Bound to the main looper so progress reported from a background thread updates the views on
     * the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public SharePreparingDialog(@NonNull Context context, boolean alignTop) {
        super(context, R.style.DialogTransparent);
        setContentView(R.layout.ugc_share_preparing);
        // Back and outside taps do not close it; only the caller's cancel listener or an explicit
        // dismiss does.
        setCancelable(false);

        ivPoster = findViewById(R.id.ivPoster);
        progressBar = findViewById(R.id.progressBar1);
        tvProgressText = findViewById(R.id.tvProgressText);
        tvProgressText.setText("0%");
        tvShareCancel = findViewById(R.id.shareCancle);
        Window window = getWindow();
        String screenW = RunTime.getValue("screen_width");

        // Same width override as the share sheet: a null or empty value is skipped, and a
        // non-numeric value is caught and printed.
        if (screenW != null && !screenW.equals("")) {
            try {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = Integer.valueOf(screenW);
                window.setAttributes(layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (alignTop) {
            window.setGravity(Gravity.TOP);
            window.setWindowAnimations(R.style.DialogTopAnim);
        } else {
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.DialogBottomAnim);
        }
    }

    public void showPoster(String url) {
        ImageBinder.loadWithResPlaceholder(ivPoster, url, R.drawable.image_default_video);
    }

    public void setCancelListener(View.OnClickListener listener) {
        tvShareCancel.setOnClickListener(listener);
    }

    public void updateProgress(long currentProgress, long total) {
        // Calls with a total of 0 are ignored, so no percent is computed from a zero divisor.
        if (tvProgressText != null && progressBar != null && total != 0) {
            // For example, 3,500 of 10,000 gives 35.
            int pro = (int) (currentProgress * 100.0F / total);
            handler.post(() -> applyProgress(pro));
        }
    }

    private void applyProgress(int newPro) {
        // Updates only when the percent rises and stays at or below 100; if the bar is at 35, a
        // late-arriving 30 is ignored.
        if (progressBar.getProgress() < newPro && newPro <= 100) {
            progressBar.setProgress(newPro);
            tvProgressText.setText(String.valueOf(newPro + "%"));
        }
    }

}
