/*
 * Gives a view a rounded-rectangle outline of the given radius through a ViewOutlineProvider, and
 * does nothing below Lollipop, where view outlines don't exist.
 */
package com.calbenor.base.util;

import android.annotation.TargetApi;
import android.graphics.Outline;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

public class ViewOutlineUtils {
    public static void setRoundCorners(View view, final float radius){

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The provider reads the view's current width and height each time it is queried, so
            // the outline follows size changes.
            view.setOutlineProvider(new ViewOutlineProvider() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void getOutline(View view, Outline outline) {
                    // setRoundRect on the next line replaces this plain rectangle.
                    outline.setRect(0, 0, view.getWidth(), view.getHeight());

                    // 以给定半径的圆角矩形作为轮廓
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
        }
    }
}
