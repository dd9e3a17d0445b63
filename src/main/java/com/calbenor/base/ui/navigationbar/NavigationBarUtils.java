/*
 * Screen checks for the system navigation bar: whether one takes display space, and the height the
 * system defines for it.
 */
package com.calbenor.base.ui.navigationbar;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

public class NavigationBarUtils {

    /**
     * A navigation bar shows as the part of the real display the window cannot use.
     */
    public static boolean hasNavigationBar(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        display.getRealMetrics(real);
        DisplayMetrics usable = new DisplayMetrics();
        display.getMetrics(usable);
        // Real metrics include the system decorations and plain metrics leave them out. The width
        // check catches a bar on the side in landscape.
        return real.heightPixels > usable.heightPixels || real.widthPixels > usable.widthPixels;
    }

    public static int getNavigationBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // This is the system's dimension whether or not a bar is shown. It is 0 when the resource
        // is missing.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
