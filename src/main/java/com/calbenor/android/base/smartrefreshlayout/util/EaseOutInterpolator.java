/*
 * Maps animation progress t from 0 to 1 through a curve that stretches its input eightfold, using
 * one formula below x=1 and another above it. scale makes t=1 map to 1, and offset absorbs the
 * rounding left over from that.
 */
package com.calbenor.android.base.smartrefreshlayout.util;

import android.view.animation.Interpolator;

public class EaseOutInterpolator implements Interpolator {
    private static final float scale = 1.0f/easeOut(1f);
    private static final float offset = 1 - scale*easeOut(1f);

    private static float easeOut(float x) {
        x *= 8;
        return x < 1 ? x- (1- (float) Math.exp(-x)) : 0.36787945f + (1 - (float) Math.exp(1-x))*0.63212055f;
    }

    @Override
    public float getInterpolation(float t) {
        t = scale*easeOut(t);
        // The offset is added only for positive values, so t=0, which easeOut maps to exactly 0,
        // stays 0.
        if (t > 0) {
            return t+offset;
        } else {
            return t;
        }
    }
}
