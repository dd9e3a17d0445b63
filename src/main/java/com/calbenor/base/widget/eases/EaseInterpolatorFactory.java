/*
 * Maps an easing number to a curve that takes progress t from 0 to 1 and returns eased progress.
 * create wraps the curve in an Interpolator that keeps the number; ease holds the formulas, and an
 * unknown number falls back to linear.
 */
package com.calbenor.base.widget.eases;

import android.view.animation.Interpolator;

/**
 * Easing curves by the numbers the callers use: 0 linear, 1 quad out, 2 quad in, 3 quad in-out,
 * 4 sine in-out, 5 cubic in, 6 cubic out, 7 cubic in-out, 8 quint out, 9 back out (a small
 * overshoot). Other numbers give linear.
 */
public class EaseInterpolatorFactory {

    public static Interpolator create(final int type) {
        return new Interpolator() {
            @Override
            public float getInterpolation(float t) {
                return ease(type, t);
            }
        };
    }

    /**
     * Same result as create; both names are accepted.
     */
    public static Interpolator createInterpolator(int type) {
        return create(type);
    }

    static float ease(int type, float t) {
        switch (type) {
            case 1:
                // Example t = 0.5 gives 0.75.
                return t * (2 - t);
            case 2:
                return t * t;
            case 3:
                // Both halves give 0.5 at t = 0.5, so the curve has no jump; t = 0.25 gives 0.125.
                return t < 0.5f ? 2 * t * t : -1 + (4 - 2 * t) * t;
            case 4:
                // At t = 0.5 the cosine is 0, giving 0.5.
                return (float) (-(Math.cos(Math.PI * t) - 1) / 2);
            case 5:
                return t * t * t;
            case 6: {
                float u = t - 1;
                // With u = t - 1, t = 0.5 gives -0.125 + 1 = 0.875.
                return u * u * u + 1;
            }
            case 7:
                // t = 0.5 gives 4 * 0.125 = 0.5 from the first half and 1 - 1 / 2 = 0.5 from the
                // second, so the halves meet.
                return t < 0.5f ? 4 * t * t * t : (float) (1 - Math.pow(-2 * t + 2, 3) / 2);
            case 8:
                // t = 0.5 gives 1 - 1/32 = 0.96875.
                return (float) (1 - Math.pow(1 - t, 5));
            case 9: {
                float s = 1.70158f;
                float u = t - 1;
                // Starts at 0 and ends at 1 but rises above 1 near the end; t = 0.8 gives about
                // 1.046.
                return u * u * ((s + 1) * u + s) + 1;
            }
            default:
                return t;
        }
    }
}
