/*
 * Builds and shows the upgrade dialog and reports the buttons to an INoticeDialogCallBack. The
 * isForce flag shapes it: it blocks back and outside-tap dismissal, turns the left button into
 * exit, and keeps the dialog up after confirm. Any dismissal also reaches onDialogDismiss through
 * the dismiss listener.
 */
package com.calbenor.android.core.manager.checkin;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.DrawableUtil;
import com.calbenor.base.util.ScreenUtils;

/**
 * 升级弹框帮助类
 */
public class UpgradeDialogHelper {

    /**
     * 展示升级弹框
     */
    void show(Activity activity, final boolean isForce, String newVer,
                     String desc, INoticeDialogCallBack callBack) {
        // The answer may come back after the screen has closed.
        if (!ActivityUtils.isValidActivity(activity)) {
            return;
        }
        final Dialog dialog = new Dialog(activity, R.style.DialogTransparent);
        dialog.setContentView(R.layout.dialog_upgrade);
        // A forced upgrade is left only through its buttons, not by back or an outside tap.
        dialog.setCancelable(!isForce);
        dialog.setCanceledOnTouchOutside(!isForce);

        View viewLayout = dialog.findViewById(R.id.layout_container);
        // Rounded 12 dp corners, converted to pixels, on an opaque white background.
        int radius = ScreenUtils.dpToPx(12.0F);
        viewLayout.setBackground(DrawableUtil.createRoundRectDrawable(0xffffffff,
            new float[]{radius, radius, radius, radius}));

        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        // The title resource is a format string that takes the new version as its argument.
        tvTitle.setText(activity.getString(R.string.upgrade_new_version, newVer));
        TextView tvMsg = dialog.findViewById(R.id.tvMsg);
        tvMsg.setText(desc);

        // A forced upgrade offers exit instead of later.
        TextView tvLeft = dialog.findViewById(R.id.btnLeft);
        tvLeft.setText(isForce ? R.string.upgrade_exit : R.string.upgrade_later);
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left button closes the dialog in both modes before reporting cancel or
                // close.
                dialog.dismiss();
                if (isForce) {
                    callBack.onCancelButtonClick();
                } else {
                    callBack.onCloseButtonClick();
                }
            }
        });

        dialog.findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A forced prompt stays up, so coming back from the store still meets it.
                if (!isForce) {
                    dialog.dismiss();
                }
                // Confirm is reported on every tap, so a forced dialog can send the user to the
                // store again and again.
                callBack.onConfirmButtonClick();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                callBack.onDialogDismiss();
            }
        });
        dialog.show();
    }

    /**
     * Forced dialogs report the left button as cancel and optional ones as close; the right button
     * is always confirm.
     */
    interface INoticeDialogCallBack {
        void onConfirmButtonClick();

        void onCancelButtonClick();

        void onCloseButtonClick();

        void onDialogDismiss();

    }

    interface IDownloadDialogCallBack {
        void onNegativeButtonClick();
    }
}
