/*
 * Applies the light status bar style to an activity when asked and when the platform supports it,
 * passing the work to StatusBarUtils.setLightStatusBar.
 */
package com.calbenor.base.ui.statusbar;

import android.app.Activity;
import android.os.Build;

import com.calbenor.base.util.StatusBarUtils;

public class StatusBarHelper {

    /**
     * With lightStatusBar, on API 23 and above, the status bar turns white with dark icons and the
     * layout extends under it; the activity then sets fitsSystemWindows on its content.
     */
    public static void apply(Activity activity, boolean lightStatusBar) {
        // A null activity, or a call for a non-light bar, does nothing. Light status bar icons are
        // not available below API 23 (M).
        if (activity == null || !lightStatusBar || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        StatusBarUtils.setLightStatusBar(activity);
    }
}
