/*
 * Builds GradientDrawables for solid rounded rectangles and two-color gradients, tints drawables
 * by state, and turns any drawable into a Bitmap. All the createRound names lead to the same two
 * builders. One takes a single radius for all corners. The other takes a radius per corner, which
 * toPathRadii widens to the eight values GradientDrawable needs.
 */
package com.calbenor.base.util;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * Solid and gradient shapes made in code. Corner arrays give the radii of the top-left, top-right,
 * bottom-right and bottom-left corners.
 */
public class DrawableUtil {

    public static GradientDrawable createRoundedDrawable(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    public static GradientDrawable createRoundedDrawable(int color, float[] cornerRadii) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        // For example, {8, 8, 0, 0} rounds only the top corners.
        drawable.setCornerRadii(toPathRadii(cornerRadii));
        return drawable;
    }

    public static GradientDrawable createRoundRectDrawable(int color, float radius) {
        // Alias of createRoundedDrawable, as are the three methods below it.
        return createRoundedDrawable(color, radius);
    }

    public static GradientDrawable createRoundRectDrawable(int color, float[] cornerRadii) {
        return createRoundedDrawable(color, cornerRadii);
    }

    public static GradientDrawable createRoundRect(int color, float radius) {
        return createRoundedDrawable(color, radius);
    }

    public static GradientDrawable createRoundDrawable(int color, float radius) {
        return createRoundedDrawable(color, radius);
    }

    /**
     * A left-to-right gradient from startColor to endColor with rounded corners.
     */
    public static GradientDrawable createGradientDrawable(float radius, int startColor, int endColor) {
        // There is no setColor call here, because the color array given to the constructor fills
        // the shape.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{startColor, endColor});
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Tints the drawable with colors[i] in state states[i] (a state id such as
     * android.R.attr.state_checked). With no colors the drawable is returned untinted.
     */
    public static Drawable tintDrawable(Drawable drawable, int[] states, int[] colors) {
        if (drawable == null || colors == null || colors.length == 0) {
            return drawable;
        }
        // One state set per color. When states is shorter than colors, the extra colors get an
        // empty set, which matches every state.
        int[][] stateSets = new int[colors.length][];
        for (int i = 0; i < colors.length; i++) {
            stateSets[i] = states != null && i < states.length ? new int[]{states[i]} : new int[0];
        }
        // mutate comes first so the tint does not spread to other drawables that share the same
        // constant state. wrap lets the tint work on older API levels.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        // ColorStateList uses the first set that matches. An empty set therefore acts as the
        // default, and any color placed after it is never used.
        DrawableCompat.setTintList(wrapped, new ColorStateList(stateSets, colors));
        return wrapped;
    }

    /**
     * The drawable's own bitmap when it has one, else the drawable drawn at its intrinsic size;
     * null when it has no size.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // The drawable's own bitmap is returned as is, not copied, so drawing on it changes
            // the drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size, such as a ColorDrawable, report -1 and get null.
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable paints into an empty area.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    private static float[] toPathRadii(float[] cornerRadii) {
        float[] radii = new float[8];
        // Each corner radius is used for both x and y. For example, {4, 8} becomes
        // {4,4,8,8,0,0,0,0}. Missing entries stay 0, more than four are ignored, and a null array
        // gives all zeros.
        for (int i = 0; i < 4 && cornerRadii != null && i < cornerRadii.length; i++) {
            radii[i * 2] = cornerRadii[i];
            radii[i * 2 + 1] = cornerRadii[i];
        }
        return radii;
    }
}
