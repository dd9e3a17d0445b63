/*
 * Maps each EasingOption to a curve that the bubble animators install as the interpolator of their
 * ObjectAnimator.
 */
package com.ali.android.record.bean.bubble;

/**
 * Easing curves for the bubble and record animations. Each takes the animation progress (0 to 1)
 * to eased progress.
 */
public class Easing {

    public enum EasingOption {
        EaseInOutQuad,
        EaseInCubic,
        EaseOutCubic,
        EaseInOutCubic,
        EaseOutQuart,
        EaseInOutExpo,
        EaseOutBack
    }

    public static EasingFunction getInterpolator(EasingOption option) {
        // The switch is on an enum, so a null option throws NullPointerException.
        switch (option) {
            case EaseInOutQuad:
                // For example, input 0.25 gives 2 * 0.0625 = 0.125, and input 0.75 gives 0.875.
                return input -> input < 0.5f ? 2 * input * input : 1 - 2 * (1 - input) * (1 - input);
            case EaseInCubic:
                return input -> input * input * input;
            case EaseOutCubic:
                return input -> 1 - cube(1 - input);
            case EaseInOutCubic:
                return input -> input < 0.5f ? 4 * cube(input) : 1 - 4 * cube(1 - input);
            case EaseOutQuart:
                // Equals 1 - (1 - input) to the fourth power; at 0.5 this is 1 - 0.0625 = 0.9375.
                return input -> 1 - cube(1 - input) * (1 - input);
            case EaseInOutExpo:
                return input -> {
                    // The formula alone gives about 0.0005 at 0 and not exactly 1 at 1, so the
                    // ends are returned as given.
                    if (input == 0f || input == 1f) {
                        return input;
                    }
                    return input < 0.5f
                            ? (float) Math.pow(2, 20 * input - 10) / 2
                            : (2 - (float) Math.pow(2, -20 * input + 10)) / 2;
                };
            case EaseOutBack:
            default:
                // Overshoots the end by about 10% before settling.
                return input -> {
                    float s = 1.70158f;
                    float t = input - 1;
                    // For example, input 0.8 gives t = -0.2 and a result of about 1.046, past the
                    // end.
                    return t * t * ((s + 1) * t + s) + 1;
                };
        }
    }

    private static float cube(float value) {
        return value * value * value;
    }
}
