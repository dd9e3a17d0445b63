/*
 * A TimeInterpolator that maps animation progress from 0 to 1 onto an eased value.
 */
package com.ali.android.record.bean.bubble;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public interface EasingFunction extends TimeInterpolator {
    @Override
    float getInterpolation(float input);
}
