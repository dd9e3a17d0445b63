package com.calbenor.base.widget;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.view.Gravity;

/**
 * Gives a TabLayout a rounded indicator in the theme gradient under the selected tab's content.
 */
public class TabIndicatorInstaller {

    public void installIndicator(TabLayout tabLayout) {
        install(tabLayout, 0);
    }

    /**
     * A positive width (px) fixes the indicator's width, centred under the tab (API 23 and
     * above); 0 spans the tab's content.
     */
    public void install(TabLayout tabLayout, int width) {
        if (tabLayout == null) {
            return;
        }
        // GradientDrawable draws a radius above half the shorter side as that half, so with no
        // width the largest radius gives round ends at whatever height the indicator has.
        Drawable indicator = ThemeDrawables.createGradientDrawable(tabLayout.getContext(),
                width > 0 ? width / 2f : Float.MAX_VALUE);
        if (width > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LayerDrawable layer = new LayerDrawable(new Drawable[]{indicator});
            layer.setLayerWidth(0, width);
            layer.setLayerGravity(0, Gravity.CENTER);
            indicator = layer;
        }
        tabLayout.setTabIndicatorFullWidth(false);
        tabLayout.setSelectedTabIndicator(indicator);
    }
}
