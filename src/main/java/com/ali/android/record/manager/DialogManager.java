/*
 * Builds and shows dialogs in two styles that share the builder, dialog and clickListener fields.
 * The fluent style needs createBuilder() before any setX call and ends in create(), which shows
 * the AlertDialog and routes button and dismiss events to clickListener. The one-shot methods
 * showProgress and showCustomDialog replace the current dialog with a new AlertDialog, themed with
 * DialogFullscreen on Honeycomb and later, show it, then swap in a custom layout. showQuitConfirm
 * and showConfirmDialog pass preset texts and colour to showCustomDialog. Only the latest dialog
 * is tracked, so dismiss() acts on it alone.
 */
package com.ali.android.record.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ali.android.R;
import com.ali.android.record.ui.widget.ChangeMusicDialog;
import com.ali.android.record.utils.DialogUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class DialogManager {
    private AlertDialog.Builder builder;
    private Dialog dialog;
    private Context context;
    private OnDialogClickListener clickListener;

    public DialogManager(Context context) {
        this.context = context;
    }

    public void showProgress(String tip, boolean fullScreen) {
        // A visible previous dialog is hidden, not dismissed, and then its reference is dropped.
        if (dialog != null && dialog.isShowing()) {
            dialog.hide();
        }
        dialog = null;
        // The themed Builder constructor exists only from API 11, so older devices get the default
        // theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(context, R.style.DialogFullscreen);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        dialog = builder.create();
        dialog.setCancelable(true);
        // Back cancels the progress dialog, but touches outside it do not.
        dialog.setCanceledOnTouchOutside(false);
        if (context != null) {
            if (fullScreen)
                DialogUtil.showDialog(dialog);
            else
                dialog.show();
        }
        // The layout is set after show() because AlertDialog installs its own content when first
        // shown, which would replace an earlier setContentView.
        dialog.setContentView(R.layout.layout_progress_dialog);
        TextView progressTip = (TextView) dialog.findViewById(R.id.tv_tip);
        progressTip.setText(tip);
    }

    /**
     * Static and independent of instance state; touches outside cancel this dialog.
     */
    public static void showChangeMusicDialog(Context mContext, ChangeMusicDialog.OnChangeMusicListener listener) {
        ChangeMusicDialog musicDialog = new ChangeMusicDialog(mContext, R.layout.layout_change_music_dialog, listener);
        musicDialog.setCanceledOnTouchOutside(true);
        musicDialog.show();
    }

    /**
     * Starts the fluent chain; the setters and create() all use builder, so this must come first
     * or an older builder is reused.
     */
    public DialogManager createBuilder() {
        builder = new AlertDialog.Builder(context);
        return this;
    }

    public DialogManager setTitle(@StringRes int resId) {
        builder.setTitle(resId);
        return this;
    }

    public DialogManager setMessage(@StringRes int resId) {
        builder.setMessage(resId);
        return this;
    }

    public DialogManager setPositiveButton(@StringRes int resId) {
        // The handler reads clickListener at click time, so setClickListener may come anywhere in
        // the chain before the click.
        builder.setPositiveButton(resId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (clickListener != null)
                    clickListener.onConfirm();

            }
        });
        return this;
    }

    public DialogManager setNegativeButton(@StringRes int resId) {
        builder.setNegativeButton(resId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (clickListener != null)
                    clickListener.onCancel();
            }
        });
        return this;
    }

    public DialogManager setNeutralButton(@StringRes int resId) {
        builder.setNeutralButton(resId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (clickListener != null)
                    clickListener.onNeutral();
            }
        });
        return this;
    }

    public DialogManager setClickListener(OnDialogClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    /**
     * Shows the dialog before touching its buttons because AlertDialog creates them only when
     * shown; all three then have caps disabled. Any dismissal, including one after a button click,
     * calls clickListener.onDismiss.
     */
    public Dialog create(boolean fullScreen) {
        dialog = builder.create();
        if (fullScreen)
            DialogUtil.showDialog(dialog);
        else
            dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (clickListener != null)
                    clickListener.onDismiss();
            }
        });

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).setAllCaps(false);
        return dialog;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Fills in the quit and cancel labels from resources and hands off to showConfirmDialog.
     */
    public void showQuitConfirm(String message, boolean fullScreen, OnDialogClickListener listener) {
        showConfirmDialog(message
                , context.getString(R.string.record_quit_confirm)
                , context.getString(R.string.record_quit_cancel)
                , fullScreen, listener);
    }

    public void showConfirmDialog(String msg, String confirmText, String cancelText, boolean fullScreen, OnDialogClickListener listener) {
        // Confirm dialogs always use the ugc_dialog_confirm_textcolor colour on the confirm
        // button.
        showCustomDialog(msg, confirmText, cancelText, context.getResources().getColor(R.color.ugc_dialog_confirm_textcolor), fullScreen, listener);
    }

    public interface OnConfirmQuitRecordListener {
        void onConfirm();
    }

    public interface OnDeleteUGCVideo {
        void onDelete();

        void onCancel();
    }

    /**
     * Dismisses any showing dialog, then builds one that back and touches outside can cancel, with
     * the message and two buttons set in a custom layout.
     */
    public void showCustomDialog(String msg, String confirmText, String cancelText, int confirmColor, boolean fullScreen, final OnDialogClickListener listener) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(context, R.style.DialogFullscreen);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        dialog = builder.create();
        // Set by the first key event that reaches onKey and never reset for this dialog.
        final AtomicBoolean isKeyDone = new AtomicBoolean(false);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // The extra show, key and cancel hooks are attached only for an OnDialogClickExtListener;
        // a plain listener gets just confirm, cancel and dismiss.
        if (listener != null && listener instanceof OnDialogClickExtListener) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    ((OnDialogClickExtListener) listener).onShow(dialogInterface);
                }
            });
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    isKeyDone.set(true);
                    return ((OnDialogClickExtListener) listener).onKey(dialog, keyCode, event);
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // After any key event has passed through onKey, a cancel no longer calls
                    // onCancel(DialogInterface). For example, a back press is reported only
                    // through onKey, while a tap outside with no earlier key event reaches
                    // onCancel.
                    if (!isKeyDone.get()) {
                        ((OnDialogClickExtListener) listener).onCancel(dialog);
                    }
                }
            });
        }
        if (context != null) {
            if (fullScreen)
                DialogUtil.showDialog(dialog);
            else
                dialog.show();
        }
        // Set after show() for the same reason as in showProgress; the view lookups below depend
        // on it.
        dialog.setContentView(R.layout.ugc_record_dialog_layout);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.tvMsg);
        Button btnLeft = (Button) dialog.findViewById(R.id.btnLeft);
        Button btnRight = (Button) dialog.findViewById(R.id.btnRight);
        tvMsg.setText(msg);
        btnRight.setText(confirmText);
        btnRight.setTextColor(confirmColor);
        btnLeft.setText(cancelText);
        // Each button dismisses first, so a tap fires its onCancel or onConfirm and also onDismiss
        // from the listener set below.
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null)
                    listener.onCancel();
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null)
                    listener.onConfirm();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null)
                    listener.onDismiss();
            }
        });
        // Wraps the window height to the content, centres it and applies dialog_anim transitions.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(layoutParams);
        window.setWindowAnimations(R.style.dialog_anim);
    }

    public interface OnDialogListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * onNeutral is fired only by the fluent style's neutral button; showCustomDialog never calls
     * it.
     */
    public interface OnDialogClickListener {
        void onConfirm();

        void onCancel();

        void onDismiss();

        void onNeutral();
    }

    /**
     * Adds hooks that only showCustomDialog wires up; onCancel(DialogInterface) is the
     * dialog-cancel event, separate from the left button's onCancel().
     */
    public interface OnDialogClickExtListener extends OnDialogClickListener {

        boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event);

        void onCancel(DialogInterface dialogInterface);

        void onShow(DialogInterface dialogInterface);

    }

}
