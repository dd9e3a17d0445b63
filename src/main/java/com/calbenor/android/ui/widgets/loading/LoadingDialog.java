/*
 * Shows a full-width, centred dialog with a spinning ring, a percentage label and an optional
 * title. onCreate sets up the window, inflates the layout and looks up the views, and only then
 * can setProgress update the label. The ring animation runs only while the dialog is attached to a
 * window. show does nothing unless ActivityUtils accepts the dialog's context.
 */
package com.calbenor.android.ui.widgets.loading;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.widget.loading.LVCircularRing;

public class LoadingDialog extends Dialog {

    private TextView progressText;
    private TextView titleText;
    private LVCircularRing loadingView;

    private int titleResId = -1;
    private String title;

    public LoadingDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.common_loading_with_progress_layout);
        initViews();
    }

    private void setupWindow() {
        Window window = getWindow();
        window.setLayout(MATCH_PARENT, WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_anim);
    }

    private void initViews() {
        loadingView = (LVCircularRing) findViewById(R.id.loading_view);
        progressText = (TextView) findViewById(R.id.tv_progress);
        titleText = (TextView) findViewById(com.ali.android.R.id.tv_title);
        // A title resource id of -1 means none is set, so a set resource id wins over the string;
        // an empty string leaves the layout's own text in place.
        if (titleResId != -1) {
            titleText.setText(titleResId);
        } else if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
    }

    public void setProgress(int progress) {
        // The label only exists after onCreate, so any progress set before the dialog is first
        // shown is dropped.
        if (progressText != null) {
            // A progress of 42 is shown as "42%".
            progressText.setText(String.valueOf(progress + "%"));
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The ring is started only once the views have been looked up.
        if (loadingView != null) {
            loadingView.startAnim();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // The animation is stopped before the superclass handles detaching, so it does not keep
        // running once the dialog leaves the window.
        if (loadingView != null) {
            loadingView.stopAnim();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void show() {
        // When the context check fails, the dialog is not shown and no error is raised.
        if (ActivityUtils.isContextValid(getContext())) {
            super.show();
        }
    }
}
