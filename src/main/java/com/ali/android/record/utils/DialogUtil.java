/*
 * Shows dialogs in full-screen immersive mode and widens them to the default screen width.
 * showDialog relies on setFullScreen running after show(), when the window's decor view is
 * attached, and wraps that whole sequence in the not-focusable flag.
 */
package com.ali.android.record.utils;

import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calbenor.base.util.ScreenUtils;

public class DialogUtil {

    /**
     * 立即显示Dialog，显示过程中不获取焦点
     *
     * @param dlg 需要显示的弹窗
     */
    public static void showDialog(Dialog dlg) {
        if (null == dlg) {
            return;
        }

        // The window is made not focusable before show() so it does not take focus while the
        // system UI flags are applied; the flag is cleared afterwards so the dialog can receive
        // input again.
        dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        dlg.show();

        setFullScreen(dlg);
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * 全屏显示dialog
     */
    public static void setFullScreen(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = dialog.getWindow().getDecorView();
        if (decorView == null) {
            return;
        }
        // Hide both the navigation bar and the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        // IMMERSIVE_STICKY exists from API 19; older versions fall back to LOW_PROFILE, which only
        // dims the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;

        }
        decorView.setSystemUiVisibility(uiOptions);

    }

    public static void setFullWidth(Dialog dialog) {
        // A null window makes getAttributes throw a NullPointerException, which is caught and
        // printed like any other failure, leaving the dialog unchanged.
        Window window = dialog.getWindow();
        try {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = ScreenUtils.getDefaultWidth();
            window.setAttributes(attributes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
