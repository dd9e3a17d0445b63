/*
 * Declares an interpolator type that maps an animation's elapsed fraction to an eased progress
 * fraction.
 */
package com.calbenor.android.ui.animation;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public interface EasingFunction extends TimeInterpolator {
    @Override
    float getInterpolation(float value);
}
