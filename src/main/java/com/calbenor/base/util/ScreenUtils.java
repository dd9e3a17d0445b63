/*
 * Converts dp and sp to pixels and reports screen sizes, caching the sizes in public static
 * fields. Zero in a field means not yet loaded: the getters call loadDefaultDisplay or
 * loadRealDisplay on first use, and a load that leaves zero is retried on the next call. Default
 * sizes come from Display.getWidth and getHeight, and real sizes come from getRealMetrics.
 */
package com.calbenor.base.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.calbenor.base.app.AppHolder;

public class ScreenUtils {

    public static int defaultWidth;
    public static int defaultHeight;
    public static int realWidth;
    public static int realHeight;

    public static int dpToPx(float dpValue) {
        final float scale = AppHolder.getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5, which becomes 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * convert sp to its equivalent px
     *
     * 将sp转换为px
     */
    public static float spToPx(Context context, float spValue) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // scaledDensity includes the user's font scale, and the result is left unrounded.
        return spValue * displayMetrics.scaledDensity;
    }

    public static int getDefaultWidth() {
        // Once non-zero, the cached value is returned on every later call without re-reading the
        // display.
        if (defaultWidth != 0) {
            return defaultWidth;
        }
        loadDefaultDisplay();
        return defaultWidth;
    }

    public static int getScreenWidth() {
        return getDefaultWidth();
    }

    public static int getDefaultHeight() {
        if (defaultHeight != 0) {
            return defaultHeight;
        }
        loadDefaultDisplay();
        return defaultHeight;
    }

    private static void loadDefaultDisplay() {
        WindowManager wm =(WindowManager) AppHolder.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            defaultWidth = wm.getDefaultDisplay().getWidth();
            defaultHeight = wm.getDefaultDisplay().getHeight();
        }
    }

    /**
     * {@link Display#getRealMetrics(DisplayMetrics)}
     */
    public static int getRealWidth() {
        if (realWidth != 0) {
            return realWidth;
        }
        loadRealDisplay();
        return realWidth;
    }


    /**
     * {@link Display#getRealMetrics(DisplayMetrics)}
     */
    public static int getRealHeight() {
        if (realHeight != 0) {
            return realHeight;
        }
        loadRealDisplay();
        return realHeight;
    }

    /**
     * {@link Display#getRealMetrics(DisplayMetrics)}
     */
    private static void loadRealDisplay() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) AppHolder.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getRealMetrics(metrics);
        realWidth = metrics.widthPixels;
        realHeight = metrics.heightPixels;
    }

    public static String getResolution() {
        // Formats the real size, for example "1080x2340".
        return String.format("%sx%s", getRealWidth(), getRealHeight());
    }

    public static boolean isNarrowAspectRatio(int w, int h) {
        float widthToHeightRatio = 0.0f;
        if(h > 0 && w> 0) {
            widthToHeightRatio = w * 1.0f / h;
            // The width-to-height ratio must lie strictly between 0.45 and 0.57: 1080x2340 gives
            // 0.46 (true), 1080x1920 gives 0.5625 (true) and 1080x1800 gives 0.6 (false);
            // non-positive sizes give false.
            return widthToHeightRatio < 0.57f && widthToHeightRatio > 0.45;
        }
        return false;
    }
}
