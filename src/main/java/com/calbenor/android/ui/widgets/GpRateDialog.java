/*
 * Builds a rating prompt dialog whose rounded backgrounds are made in code, with four controls.
 * The OK button logs a click event, opens the app store page for the app's own package, records
 * the shown status through GpRateManager and closes the dialog. The bad button opens the feedback
 * web page instead, and the close icon and cancel button only close it. Back and taps outside also
 * cancel it.
 */
package com.calbenor.android.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.util.FeedbackUrls;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.helper.operate.GpRateManager;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.util.DrawableUtil;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.StoreUtils;

/**
 * 类GpRateDialog的实现描述：GP 评分
 */
public class GpRateDialog extends Dialog implements View.OnClickListener {
    private View layoutContainer;
    private Button okButton;
    private ImageView closeButton;
    private Button badButton;
    private Button cancelButton;

    public GpRateDialog(@NonNull Context context) {
        super(context, R.style.DialogTransparent);
        setContentView(R.layout.dialog_gp_rate);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        layoutContainer = findViewById(R.id.layout_container);
        okButton = findViewById(com.ali.android.R.id.btn_ok);
        closeButton = findViewById(R.id.iv_close);
        badButton = findViewById(R.id.btn_bad);
        cancelButton = findViewById(R.id.btn_cancel);

        // The 28 dp radius is converted to pixels; only the last two of the four values in the
        // array are non-zero, so only some corners are rounded.
        int radius = ScreenUtils.dpToPx(28.0F);
        layoutContainer.setBackground(DrawableUtil.createRoundedDrawable(Color.WHITE, new float[]{0, 0, radius, radius}));

        Resources resources = context.getResources();
        okButton.setBackground(DrawableUtil.createGradientDrawable(ScreenUtils.dpToPx(25.0F), resources.getColor(com.calbenor.base.R.color.default_themeColor), resources.getColor(com.calbenor.base.R.color.otherColor_purple)));

        // One drawable instance becomes the background of both buttons, so the two share its
        // state.
        Drawable grayDrawable = DrawableUtil.createRoundedDrawable(resources.getColor(com.calbenor.base.R.color.black_05_p), ScreenUtils.dpToPx(25.0F));
        badButton.setBackground(grayDrawable);
        cancelButton.setBackground(grayDrawable);

        okButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        badButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.ali.android.R.id.btn_ok:
                ClickLogInfo clickLogInfo = new ClickLogInfo();
                clickLogInfo.setPage("home");
                clickLogInfo.setModule("dialog");
                clickLogInfo.setAction("gp_score");
                LogDispatcher.logClick(clickLogInfo);
                StoreUtils.openAppStore(getContext(), getContext().getPackageName());
                // Only the OK path records the shown status; close, cancel and bad leave it
                // unrecorded.
                GpRateManager.saveShownStatus();
                // Each branch dismisses only while the dialog is still showing, so a late tap
                // after it has closed does nothing more.
                if (isShowing()) {
                    dismiss();
                }
                break;
            case R.id.iv_close:
            case R.id.btn_cancel:
                if (isShowing()) {
                    dismiss();
                }
                break;
            case R.id.btn_bad:
                // Opens the feedback URL in the in-app web view, titled with the feedback page
                // string from the base resources.
                Navigation.openWebView(v.getContext(), FeedbackUrls.getFeedbackUrl(), v.getContext().getString(com.calbenor.base.R.string.me_page_feedback));
                if (isShowing()) {
                    dismiss();
                }
                break;
        }
    }
}
