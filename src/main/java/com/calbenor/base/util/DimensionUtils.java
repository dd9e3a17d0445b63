/*
 * Computes screen-based sizes: the shorter of the width and height that SystemUtil reports, and a
 * height that is 9/16 of that shorter side.
 */
package com.calbenor.base.util;

import android.content.Context;

import java.text.SimpleDateFormat;

public class DimensionUtils {
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    
    public static int getMinScreenSide(Context context) {
        int width = SystemUtil.getScreenWidth(context);
        int height = SystemUtil.getScreenHeight(context);
        return width < height ? width : height;
    }
    
    public static int getScaledHeight(Context context) {
        // Integer math truncates, so a short side of 1080 gives 9720 / 16 = 607, not 607.5.
        return getMinScreenSide(context) * 9 / 16;
    }
}
