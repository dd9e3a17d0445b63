/*
 * Reads the status bar height from the platform's "status_bar_height" dimension resource.
 */
package com.calbenor.base.ui.statusbar;

import android.content.Context;

public class StatusBarUtils {

    /**
     * The system's status bar height in px; 0 when the system names none.
     */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
