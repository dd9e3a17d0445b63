/*
 * Builds a dialog with a title and two text buttons on a white panel whose four corner radii are
 * all 12dp. Callers set the title and attach their own click handlers to the OK and cancel labels.
 * The dialog's own code never dismisses on either button, so a caller's listener has to call
 * dismiss if it should close.
 */
package com.calbenor.android.manager.share.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.ali.android.record.utils.DialogUtil;
import com.calbenor.base.util.DrawableUtil;
import com.calbenor.base.util.ScreenUtils;

public class CommonDialog extends Dialog {

    private TextView tvTitle;
    private TextView tvCancel;
    private TextView tvOk;

    public CommonDialog(@NonNull Context context) {
        super(context, R.style.DialogTransparent);
        setContentView(R.layout.dialog_common);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        DialogUtil.setFullScreen(this);

        View viewLayout = findViewById(R.id.layout_container);
        int radius = ScreenUtils.dpToPx(12.0F);
        viewLayout.setBackground(DrawableUtil.createRoundRectDrawable(0xffffffff,
            new float[]{radius, radius, radius, radius}));

        // The title view is looked up through a different R class than the other two views, so its
        // id must exist in that resource set.
        tvTitle = findViewById(com.ali.android.R.id.tv_title);
        tvCancel = findViewById(R.id.tv_cancel);
        tvOk = findViewById(R.id.tv_ok);
    }

    /**
     * Overrides Dialog.setTitle(int) so the text goes into the layout's own title view rather than
     * the window title.
     */
    @Override
    public void setTitle(@StringRes int titleId) {
        tvTitle.setText(titleId);
    }

    public void setOkListener(View.OnClickListener listener) {
        tvOk.setOnClickListener(listener);
    }

    public void setCancelListener(View.OnClickListener listener) {
        tvCancel.setOnClickListener(listener);
    }

}
