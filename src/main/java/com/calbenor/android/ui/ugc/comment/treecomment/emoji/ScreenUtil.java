/*
 * Returns the physical display height, read through reflection on Display.getRealMetrics, minus
 * the status bar height from ActivityUtils. For example, 2340px less a 72px status bar gives 2268.
 * If the reflective call throws, its stack trace is printed, and a failed or zero reading returns
 * 0.
 */
package com.calbenor.android.ui.ugc.comment.treecomment.emoji;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

import com.calbenor.base.util.ActivityUtils;

import java.lang.reflect.Method;

public class ScreenUtil {
    public static int getUsableScreenHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        int realHeight = 0;

        try {
            Class<?> displayClass = Class.forName("android.view.Display");
            Method mGetRealMetrics = displayClass.getMethod("getRealMetrics", DisplayMetrics.class);
            mGetRealMetrics.invoke(display, metrics);
            realHeight = metrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (realHeight > 0) {
            return realHeight - ActivityUtils.getStatusBarHeight(activity);
        } else {
            return  0;
        }
    }
}
