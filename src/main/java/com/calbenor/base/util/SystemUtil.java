/*
 * Device and input helpers: a shared click-debounce timer, screen size from display metrics, and
 * ROM checks through Build.DISPLAY or a system property read by reflection.
 */
package com.calbenor.base.util;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class SystemUtil {
    private static final long FAST_CLICK_INTERVAL = 500L;
    /**
     * Shared by every caller, so one accepted click debounces clicks anywhere in the app; 0 means
     * no click has been accepted yet.
     */
    private static long lastClickTime;

    /**
     * True when a click comes less than 500 ms after the last accepted one; such a click is
     * ignored by the callers and does not restart the interval.
     */
    public static synchronized boolean isFastClick() {
        // elapsedRealtime does not move with wall-clock changes. E.g. after a click accepted at
        // 1000 ms, a click at 1400 gives true, and a click at 1600 gives false and becomes the new
        // mark.
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < FAST_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isFlymeDevice() {
        String display = Build.DISPLAY;
        return display != null && display.toLowerCase().contains("flyme");
    }

    /**
     * MIUI names its UI version "V5", "V6", ... in ro.miui.ui.version.name.
     */
    public static boolean isMiuiV5OrAbove() {
        String name = getSystemProperty("ro.miui.ui.version.name");
        if (TextUtils.isEmpty(name) || !name.startsWith("V")) {
            return false;
        }
        try {
            // "V12" gives 12 and so true, while "V4" gives false. Anything after V that is not a
            // plain integer also gives false.
            return Integer.parseInt(name.substring(1)) >= 5;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String getSystemProperty(String key) {
        try {
            // SystemProperties is not public API, so it is reached by reflection, and any failure
            // reads as null.
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
