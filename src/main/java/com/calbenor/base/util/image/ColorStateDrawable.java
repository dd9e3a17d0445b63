/*
 * Wraps one drawable in a single-layer LayerDrawable and tints it by view state with SRC_ATOP
 * colour filters looked up by integer key. The constructor maps each key to a filter.
 * onStateChange scans the state set and picks the filter for pressed, checked or selected. Failing
 * that, an enabled view falls back to the filter set through setColorFilter, or else to key 1; a
 * view that is not enabled uses key 0. setColorFilter records the caller's filter as that default,
 * so later state changes do not discard it.
 */
package com.calbenor.base.util.image;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.SparseArray;

public class ColorStateDrawable extends LayerDrawable {

    /**
     * Keys without a colour return null from get, and passing null to setColorFilter leaves the
     * layer untinted in that state.
     */
    private SparseArray<ColorFilter> stateColorFilters;

    /**
     * Last filter given to setColorFilter; used when the view is enabled and no pressed, checked
     * or selected filter applies.
     */
    private ColorFilter defaultColorFilter;

    /**
     * @param layers
     * @param keys   state keys: 0 disabled, 1 enabled, 2 pressed, 3 checked, 4 selected
     * @param colors colors for the keys at the same positions
     */
    public ColorStateDrawable(Drawable layers, int[] keys, int[] colors) {
        super(new Drawable[]{layers});
        if (keys.length != colors.length) {
            throw new RuntimeException("keys size must equals colors size");
        }
        stateColorFilters = new SparseArray<ColorFilter>(keys.length);
        for (int i = 0; i < keys.length; ++i) {
            stateColorFilters.put(keys[i], new PorterDuffColorFilter(
                    colors[i],
                    PorterDuff.Mode.SRC_ATOP));
        }
    }

    @Override
    protected boolean onStateChange(int[] states) {
        if (states != null) {
            boolean isEnable = false;
            ColorFilter colorFilter = null;
            ColorFilter stateFilter = null;
            // The last recognised state with a configured filter wins, e.g. {pressed, checked}
            // with keys 2 and 3 set gives the checked filter; an unknown state clears stateFilter
            // but not colorFilter, so it does not undo an earlier match.
            for (int state : states) {
                if (state == android.R.attr.state_enabled) {
                    isEnable = true;
                } else if (state == android.R.attr.state_pressed) {
                    stateFilter = stateColorFilters.get(2);
                } else if (state == android.R.attr.state_checked) {
                    stateFilter = stateColorFilters.get(3);
                } else if (state == android.R.attr.state_selected) {
                    stateFilter = stateColorFilters.get(4);
                } else {
                    stateFilter = null;
                }
                if (stateFilter != null) {
                    colorFilter = stateFilter;
                }
            }
            // mutate so the changed filter does not leak into other drawables sharing the same
            // constant state.
            mutate();
            if (isEnable) {
                if (colorFilter != null) {
                    super.setColorFilter(colorFilter);
                } else if (defaultColorFilter == null)
                    super.setColorFilter(stateColorFilters.get(1));
                else {
                    super.setColorFilter(defaultColorFilter);
                }
            } else {
                // Without state_enabled the view counts as disabled, so key 0 applies even if it
                // is pressed or selected.
                super.setColorFilter(stateColorFilters.get(0));
            }
            invalidateSelf();
        }
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        // Always stateful, so the view passes its state changes to onStateChange.
        return true;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        defaultColorFilter = colorFilter;
        super.setColorFilter(colorFilter);
    }

}
