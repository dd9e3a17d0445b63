/*
 * Shows and hides the soft keyboard through the system InputMethodManager, and guesses whether it
 * is open from the window's visible frame. Both show methods end in showSoftInputWithFlags, which
 * focuses the field first. The hide methods need a window token, taken from the given field or
 * from the activity's focused view. Errors from the input method service are swallowed, so callers
 * get no sign of failure.
 */
package com.calbenor.base.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {
    /**
     * Show soft input
     *
     * @param editText
     */
    public static void showSoftInputWithFlags(EditText editText, Context context, int flags) {
        // Focus is requested even when context is null, so the field still gains focus without the
        // keyboard; showSoftInput works on the focused view.
        editText.requestFocus();
        if(context != null) {
            try {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, flags);
            } catch(Throwable e) {
                // Failures of the input method service are ignored
            }
        }
    }

    public static void showSoftInput2(final EditText editText, final Context context) {
        // Flags 0 passes neither SHOW_IMPLICIT nor SHOW_FORCED.
        showSoftInputWithFlags(editText, context, 0);
    }

    public static void showSoftInput(EditText editText, Context context) {
        showSoftInput2(editText, context);
    }

    /**
     * Hide soft input
     *
     * @param etSearch
     */
    public static void hideSoftInput(EditText etSearch, Context context) {
        if(etSearch != null && context != null) {
            try {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Flags 0 hides the keyboard however it was shown.
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            } catch(Throwable e) {
                // Failures of the input method service are ignored
            }
        }
    }

    public static void hideSoftInputForActivity(Activity activity) {
        // Without a focused view there is no window token to hide against, so nothing happens.
        if(activity != null && activity.getCurrentFocus() != null) {
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED open.
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch(Exception e) {
            }
        }
    }

    public static boolean isKeyboardVisible(Activity activity) {
        if(activity == null) {
            return false;
        }

        Rect r = new Rect();

        Window window = activity.getWindow();
        // A missing window or decor view gives false instead of a crash.
        if(window == null || window.getDecorView() == null) {
            return false;
        }

        // On a 2000px screen the bounds are 400 and 1600, so a 1200px frame with the keyboard
        // taking 800px counts as visible, while a full 2000px frame does not.
        window.getDecorView().getWindowVisibleDisplayFrame(r);
        // Visible when the visible frame is between 20% and 80% of the screen height
        return r.height() < 0.8 * ActivityUtils.getScreenHeight(activity) && r.height() > 0.2 * ActivityUtils.getScreenHeight(activity);
    }
}
