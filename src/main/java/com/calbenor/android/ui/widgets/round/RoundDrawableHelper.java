/*
 * Builds a rounded, two-color gradient background that changes with the view's enabled, selected,
 * pressed and focused states. init must run first: it prepares the state sets and reads colors,
 * stroke widths, the corner radius and the round flag from the RoundTextView styleable. setUp
 * turns those values into five GradientDrawables, places them in a StateListDrawable and sets that
 * as the view's background. The corner and color setters then change those same drawables in
 * place, so the background updates without another setUp.
 */
package com.calbenor.android.ui.widgets.round;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.FloatRange;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import video.alibaba.mage.show.tube.R;

public class RoundDrawableHelper implements IRoundView {
    /**
     * Start and end colors of a left-to-right gradient for each state. The "extra" pair is used
     * when a view is enabled, selected and pressed at once.
     */
    private int normalStartColor;
    private int normalEndColor;
    private int pressedStartColor;
    private int pressedEndColor;
    private int selectedStartColor;
    private int selectedEndColor;
    private int extraStartColor;
    private int extraEndColor;
    private int disabledStartColor;
    private int disabledEndColor;

    /**
     * Stroke widths are in pixels and default to 0.
     */
    private int normalStrokeColor;
    private int normalStrokeWidth;
    private int pressedStrokeColor;
    private int pressedStrokeWidth;
    private int selectedStrokeColor;
    private int selectedStrokeWidth;
    private int extraStrokeColor;
    private int extraStrokeWidth;
    private int disabledStrokeColor;
    private int disabledStrokeWidth;

    private GradientDrawable normalDrawable;
    private GradientDrawable pressedDrawable;
    private GradientDrawable selectedDrawable;
    private GradientDrawable extraDrawable;
    private GradientDrawable disabledDrawable;

    private StateListDrawable stateDrawable;

    private float cornerRadius = 0;

    /**
     * Built by init and indexed 0 to 5 by setUp, so setUp needs init to have run.
     */
    private int[][] stateSets;
    /**
     * Read from attributes. RoundLinearLayout passes it back through setRound on every measure.
     */
    private boolean round;

    public RoundDrawableHelper() {

    }

    @Override
    public void init(Context context, @Nullable AttributeSet attrs, int defStyle) {
        // Order matters because StateListDrawable shows the first set that matches, so the more
        // specific sets come first and the plain enabled and not-enabled sets come last. A negated
        // attribute means that state must be absent.
        stateSets = new int[6][];
        stateSets[0] = new int[]{
                android.R.attr.state_enabled,
                android.R.attr.state_selected, android.R.attr.state_pressed};
        stateSets[1] = new int[]{
                android.R.attr.state_enabled,
                android.R.attr.state_focused};
        stateSets[2] = new int[]{
                android.R.attr.state_enabled,
                android.R.attr.state_selected};
        stateSets[3] = new int[]{
                android.R.attr.state_enabled,
                -android.R.attr.state_selected, android.R.attr.state_pressed};
        stateSets[4] = new int[]{
                android.R.attr.state_enabled
        };
        stateSets[5] = new int[]{
                -android.R.attr.state_enabled
        };
        Resources r = context.getResources();
        // If reading attributes throws, the exception is swallowed and fields not yet assigned
        // stay 0.
        try {
            // The numeric arguments are indexes into the RoundTextView styleable array. Each
            // getColor falls back to a resource color when its attribute is missing.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundTextView, defStyle, 0);

            normalStartColor = a.getColor(5, r.getColor(com.ali.android.R.color.colorPrimary));
            normalEndColor = a.getColor(4, r.getColor(com.vaka.message.R.color.colorPrimaryDark));

            pressedStartColor = a.getColor(9, r.getColor(com.ali.android.R.color.colorPrimary));
            pressedEndColor = a.getColor(8, r.getColor(com.vaka.message.R.color.colorPrimaryDark));

            selectedStartColor = a.getColor(19, r.getColor(com.ali.android.R.color.app_black_30_p));
            selectedEndColor = a.getColor(14, r.getColor(com.ali.android.R.color.app_black_30_p));

            extraStartColor = a.getColor(16, r.getColor(com.alibaba.vaka.video.R.color.app_black_20_p));
            extraEndColor = a.getColor(15, r.getColor(com.alibaba.vaka.video.R.color.app_black_20_p));

            disabledStartColor = a.getColor(1, r.getColor(com.ali.android.R.color.app_grey));
            disabledEndColor = a.getColor(0, r.getColor(com.ali.android.R.color.app_grey));

            normalStrokeColor = a.getColor(6, r.getColor(com.calbenor.base.R.color.transparent));
            normalStrokeWidth = a.getDimensionPixelOffset(7, 0);

            pressedStrokeColor = a.getColor(10, r.getColor(com.calbenor.base.R.color.transparent));
            pressedStrokeWidth = a.getDimensionPixelOffset(11, 0);

            selectedStrokeColor = a.getColor(20, r.getColor(com.calbenor.base.R.color.transparent));
            selectedStrokeWidth = a.getDimensionPixelOffset(21, 0);

            extraStrokeColor = a.getColor(17, r.getColor(com.calbenor.base.R.color.transparent));
            extraStrokeWidth = a.getDimensionPixelOffset(18, 0);

            disabledStrokeColor = a.getColor(2, r.getColor(com.calbenor.base.R.color.transparent));
            disabledStrokeWidth = a.getDimensionPixelOffset(3, 0);

            cornerRadius = a.getDimensionPixelSize(12, 0);
            round = a.getBoolean(13, false);
            a.recycle();
        } catch (Exception e) {
        }
    }

    @Override
    public void setUp(View targetView) {
        // Reuse an existing state list background, otherwise start a new one.
        Drawable drawable = targetView.getBackground();
        // When the background is already a StateListDrawable, the new states are appended after
        // its existing ones, and those existing ones still win wherever they match first.
        if (drawable != null && drawable instanceof StateListDrawable) {
            stateDrawable = (StateListDrawable) drawable;
        } else {
            stateDrawable = new StateListDrawable();
        }

        /*
         * Create the gradient drawables for each state.
         */
        // normal state.
        normalDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                normalStartColor,
                normalEndColor});
        // pressed state.
        pressedDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                pressedStartColor,
                pressedEndColor});
        // selected state.
        selectedDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                selectedStartColor,
                selectedEndColor});
        // extra state.
        extraDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                extraStartColor,
                extraEndColor});
        // disabled state.
        disabledDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                disabledStartColor,
                disabledEndColor});
        // Set corners radius.
        normalDrawable.setCornerRadius(cornerRadius);
        pressedDrawable.setCornerRadius(cornerRadius);
        selectedDrawable.setCornerRadius(cornerRadius);
        extraDrawable.setCornerRadius(cornerRadius);
        disabledDrawable.setCornerRadius(cornerRadius);

        applyStrokes();

        // Build a state list drawable.
        stateDrawable.addState(stateSets[0], extraDrawable);
        // For example, a view that is enabled, selected and pressed matches set 0 and shows
        // extraDrawable. An enabled, focused view shows pressedDrawable. One that is enabled and
        // selected but not pressed shows selectedDrawable, and one enabled and pressed but not
        // selected shows pressedDrawable. Any other enabled view shows normalDrawable, and a
        // disabled view matches only set 5.
        stateDrawable.addState(stateSets[1], pressedDrawable);
        stateDrawable.addState(stateSets[2], selectedDrawable);
        stateDrawable.addState(stateSets[3], pressedDrawable);
        stateDrawable.addState(stateSets[4], normalDrawable);
        stateDrawable.addState(stateSets[5], disabledDrawable);
        // setBackgroundDrawable is the older, deprecated name for setBackground.
        targetView.setBackgroundDrawable(stateDrawable);
    }

    private void applyStrokes() {
        applyStroke(normalDrawable, normalStrokeColor, normalStrokeWidth);
        applyStroke(pressedDrawable, pressedStrokeColor, pressedStrokeWidth);
        applyStroke(selectedDrawable, selectedStrokeColor, selectedStrokeWidth);
        applyStroke(extraDrawable, extraStrokeColor, extraStrokeWidth);
        applyStroke(disabledDrawable, disabledStrokeColor, disabledStrokeWidth);
    }

    private void applyStroke(GradientDrawable drawable, int strokeColor, int strokeWidth) {
        // A dash width and gap of 0 draw a solid line.
        drawable.setStroke(strokeWidth, strokeColor, 0, 0);
    }

    /**
     * Dereferences the drawables, so it must follow setUp. The same radius goes on all four
     * corners of every state.
     */
    public void setCornerRadius(@FloatRange(from = 0.0f) float cornerRadius) {
        this.cornerRadius = cornerRadius;
        normalDrawable.setCornerRadius(this.cornerRadius);
        pressedDrawable.setCornerRadius(this.cornerRadius);
        selectedDrawable.setCornerRadius(this.cornerRadius);
        extraDrawable.setCornerRadius(this.cornerRadius);
        disabledDrawable.setCornerRadius(this.cornerRadius);
    }

    @Override
    public void setRound(boolean round, int roundHeight) {
        this.round = round;
        if (this.round) {
            // Half the height gives fully rounded ends, so a 40px tall view gets a 20px radius.
            // When round is false, the radius already set stays.
            setCornerRadius(roundHeight / 2.0f);
        }
    }

    @Override
    public void setRadius(float[] radii) {
        // GradientDrawable takes eight values, an x and y radius for each corner in the order
        // top-left, top-right, bottom-right, bottom-left. This method also needs setUp to have
        // run.
        normalDrawable.setCornerRadii(radii);
        pressedDrawable.setCornerRadii(radii);
        selectedDrawable.setCornerRadii(radii);
        extraDrawable.setCornerRadii(radii);
        disabledDrawable.setCornerRadii(radii);
    }

    @Override
    public void setNormalStateColor(int normalStartColor, int normalEndColor) {
        // The colors are stored so that a later setUp uses them, and the live drawable is
        // recolored only if setUp has already run. The other color setters work the same way.
        this.normalStartColor = normalStartColor;
        this.normalEndColor = normalEndColor;
        if (normalDrawable != null) normalDrawable.setColors(new int[]{normalStartColor, normalEndColor});
    }

    @Override
    public void setPressedStateColor(int pressedStartColor, int pressedEndColor) {
        this.pressedStartColor = pressedStartColor;
        this.pressedEndColor = pressedEndColor;
        if (pressedDrawable != null) pressedDrawable.setColors(new int[]{pressedStartColor, pressedEndColor});
    }

    @Override
    public void setSelectedStateColor(int selectedStartColor, int selectedEndColor) {
        this.selectedStartColor = selectedStartColor;
        this.selectedEndColor = selectedEndColor;
        if (selectedDrawable != null) selectedDrawable.setColors(new int[]{selectedStartColor, selectedEndColor});
    }

    @Override
    public void setDisableStateColor(int disabledStartColor, int disabledEndColor) {
        this.disabledStartColor = disabledStartColor;
        this.disabledEndColor = disabledEndColor;
        if (disabledDrawable != null) disabledDrawable.setColors(new int[]{disabledStartColor, disabledEndColor});
    }

    @Override
    public boolean getRound() {
        return round;
    }

}
