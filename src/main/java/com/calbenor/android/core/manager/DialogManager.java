/*
 * Builds dialogs from AlertDialog, using the full-screen theme on API 11 and above, and fills each
 * with a custom layout after show(). The static methods create a new loading or confirm dialog on
 * each call and return it already showing. The instance methods reuse the single dialog made in
 * the constructor, replacing its content with a delete or logout prompt. Every variant sizes the
 * window to wrap its content and centers it. Button clicks dismiss the dialog first and then call
 * the OnDialogListener if one was given.
 */
package com.calbenor.android.core.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.base.widget.loading.LVCircularRing;

public class DialogManager {

    public interface OnDialogListener {
        void onCancel();

        void onConfirm();
    }

    /**
     * Shared by showDeleteDialog and showLogoutDialog, so calling either one replaces whatever the
     * other showed.
     */
    private Dialog dialog;

    private AlertDialog.Builder builder;

    private Context context;

    public DialogManager(Context context) {
        this.context = context;

        // The themed Builder constructor exists only from HONEYCOMB.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(context, R.style.DialogFullscreen);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        dialog = builder.create();
    }

    public static Dialog createLoadingDialog(Context context, DialogInterface.OnDismissListener listener) {


        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(context, R.style.DialogFullscreen);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        final Dialog dialog = builder.create();
        if (dialog.isShowing()) {
            dialog.hide();
        }

        // Neither the back key nor an outside touch closes it, so the caller has to dismiss it,
        // which runs the dismiss listener set below.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // AlertDialog installs its own layout when first shown, so setContentView comes after show
        // to keep the custom layout in place.
        dialog.show();

        dialog.setContentView(com.ali.android.R.layout.ugc_common_loading_dialog);
        final LVCircularRing loadingView = dialog.findViewById(R.id.loading_view);
        // The animation starts when the dialog is created and is stopped by the dismiss listener
        // below.
        loadingView.startAnim();

        // The empty listener makes the layout clickable, so taps on it are consumed there.
        dialog.findViewById(com.ali.android.R.id.ll_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Wraps the caller's listener so the animation stops before the caller is told about the
        // dismiss.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // stop animation
                if (loadingView != null) {
                    loadingView.stopAnim();
                }

                // call onDismiss callback
                if (listener != null) {
                    listener.onDismiss(dialogInterface);
                }
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams param = window.getAttributes();
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(param);
        // Only the loading dialog gets a window animation style.
        window.setWindowAnimations(R.style.dialog_anim);
        return dialog;
    }

    public static Dialog createConfirmDialog(Context context, String msg, final OnDialogListener listener) {

        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(context, R.style.DialogFullscreen);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        final Dialog dialog = builder.create();

        if (dialog.isShowing()) {
            dialog.hide();
        }

        // Closing with back or an outside touch calls neither listener method. onCancel comes only
        // from the left button.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        dialog.setContentView(com.ali.android.R.layout.ugc_common_confirm_dialog);

        TextView tvMsg = dialog.findViewById(R.id.tvMsg);
        tvMsg.setText(msg);

        View cancel = dialog.findViewById(R.id.btnLeft);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before the callback, so the dialog closes even if the callback throws
                // or opens another dialog.
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        View ok = dialog.findViewById(R.id.btnRight);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        // A tap on the shadow view dismisses the dialog without calling onCancel or onConfirm.
        dialog.findViewById(com.ali.android.R.id.shadow_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Makes the content layout clickable, so taps on it are consumed there.
        dialog.findViewById(com.ali.android.R.id.ll_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams param = window.getAttributes();
        // Only the height is changed. The width keeps whatever the theme sets.
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(param);

        return dialog;
    }

    public void showDeleteDialog(boolean privateVideo, boolean isAgencyShop, final OnDialogListener listener) {

        if (dialog.isShowing()) {
            dialog.hide();
        }

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        if (context != null) {
            // The dialog is shown only when a context was given.
            dialog.show();
        }

        dialog.setContentView(R.layout.ugc_record_confirm_quit_record);

        TextView tvMsg = dialog.findViewById(R.id.tvMsg);
        Button cancel = dialog.findViewById(R.id.btnLeft);
        Button ok = dialog.findViewById(R.id.btnRight);

        // The two flags pick one of four message and label sets. Example: a private video in a
        // non-agency shop gets the ordinary private message, the ok button reads delete video, and
        // the cancel button reads the quit-cancel label.
        if (privateVideo && isAgencyShop) { // private video + agency shop
            tvMsg.setText(com.calbenor.base.R.string.title_agency_delete_private_video);
            ok.setText(com.calbenor.base.R.string.g_ok);
            cancel.setText(com.calbenor.base.R.string.ugc_record_quit_cancel);
        } else if (privateVideo && !isAgencyShop) { // private video + not agency shop
            tvMsg.setText(com.calbenor.base.R.string.title_ordinary_delete_private_video);
            ok.setText(com.calbenor.base.R.string.dialog_menu_delete_video);
            cancel.setText(com.calbenor.base.R.string.ugc_record_quit_cancel);
        } else if (!privateVideo && isAgencyShop) { // not delete private video + agency shop
            tvMsg.setText(com.calbenor.base.R.string.title_agency_delete_video);
            ok.setText(com.calbenor.base.R.string.dialog_menu_privatize_video);
            cancel.setText(com.calbenor.base.R.string.ugc_record_quit_cancel);
        } else { // not delete private video + not agency shop
            tvMsg.setText(com.calbenor.base.R.string.title_ordinary_delete_video);
            ok.setText(com.calbenor.base.R.string.dialog_menu_privatize_video);
            // In this case the left button is labelled delete, so onCancel here means the user
            // chose delete, not a plain cancel.
            cancel.setText(com.calbenor.base.R.string.dialog_menu_delete_video);
        }

        // Listeners are replaced on each call, so only the latest listener hears the clicks.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams param = window.getAttributes();
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(param);
    }

    public void showLogoutDialog(final OnDialogListener listener) {

        if (dialog.isShowing()) {
            dialog.hide();
        }

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        if (context != null) {
            dialog.show();
        }

        // Reuses the quit-record layout and sets only the message. The buttons keep their labels
        // from the layout or from an earlier showDeleteDialog call.
        dialog.setContentView(R.layout.ugc_record_confirm_quit_record);

        TextView tvMsg = dialog.findViewById(R.id.tvMsg);
        Button cancel = dialog.findViewById(R.id.btnLeft);
        Button ok = dialog.findViewById(R.id.btnRight);
        // The prompt text is loaded through the context, so a null context fails here.
        tvMsg.setText(context.getString(com.calbenor.base.R.string.logout_prompt));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams param = window.getAttributes();
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(param);
    }
}
