/*
 * Makes the theme gradient through DrawableUtil, with the theme and purple colours read from
 * resources for the given context, and builds an enabled or disabled state list from two such
 * gradients.
 */
package com.calbenor.base.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;

import com.calbenor.base.R;
import com.calbenor.base.util.DrawableUtil;

/**
 * Backgrounds in the app's theme: a left-to-right gradient from the theme color to purple.
 */
public class ThemeDrawables {

    public static Drawable createGradientDrawable(Context context, float radius) {
        return DrawableUtil.createGradientDrawable(radius,
                ContextCompat.getColor(context, R.color.default_themeColor),
                ContextCompat.getColor(context, R.color.otherColor_purple));
    }

    /**
     * The theme gradient while enabled; disabled it is drawn with disabledAlpha (0-255).
     */
    public static Drawable createStateDrawable(Context context, float radius, int disabledAlpha) {
        // The disabled state gets its own gradient so the alpha set on it is not applied to the
        // enabled one, which comes from a separate call.
        Drawable disabled = createGradientDrawable(context, radius);
        disabled.setAlpha(disabledAlpha);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_enabled}, createGradientDrawable(context, radius));
        // The empty state set matches any state; StateListDrawable takes the first match, so it
        // must be added after the enabled entry or it would always win.
        drawable.addState(new int[]{}, disabled);
        return drawable;
    }
}
