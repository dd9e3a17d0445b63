/*
 * getEasingFunction returns a lambda for each option, and each lambda maps 0 to 0 and 1 to 1. The
 * in-out curves apply the ease-in to the doubled input and mirror it about 0.5. getInterpolator
 * and fromOption only delegate, and Linear or any unmatched option returns the input unchanged.
 */
package com.calbenor.android.ui.animation;

/**
 * Easing curves for animators, picked by name. Each curve maps the linear fraction 0..1 of an
 * animation to its eased progress.
 */
public class Easing {

    public enum EasingOption {
        Linear,
        EaseOutCubic,
        EaseInOutCubic,
        EaseInQuart,
        EaseOutQuart,
        EaseInOutQuart,
        EaseOutBack,
        EaseOutBounce
    }

    public static EasingFunction getEasingFunction(EasingOption option) {
        switch (option) {
            case EaseOutCubic:
                return input -> {
                    float t = input - 1f;
                    // For example, 0.5 gives t = -0.5 and -0.125 + 1 = 0.875.
                    return t * t * t + 1f;
                };
            case EaseInOutCubic:
                return input -> {
                    float t = input * 2f;
                    // First half: 0.25 gives t = 0.5 and 0.0625. Second half: 0.75 gives t = 1.5,
                    // then -0.5, and 0.5 × 1.875 = 0.9375.
                    if (t < 1f) {
                        return 0.5f * t * t * t;
                    }
                    t -= 2f;
                    return 0.5f * (t * t * t + 2f);
                };
            case EaseInQuart:
                return input -> input * input * input * input;
            case EaseOutQuart:
                return input -> {
                    float t = input - 1f;
                    return -(t * t * t * t - 1f);
                };
            case EaseInOutQuart:
                return input -> {
                    float t = input * 2f;
                    if (t < 1f) {
                        return 0.5f * t * t * t * t;
                    }
                    t -= 2f;
                    // For example, 0.75 gives t = -0.5 and -0.5 × (0.0625 - 2) = 0.96875.
                    return -0.5f * (t * t * t * t - 2f);
                };
            case EaseOutBack:
                return input -> {
                    // Overshoots by about 10% before settling at 1.
                    final float s = 1.70158f;
                    float t = input - 1f;
                    // Input 0 gives t = -1 and -1 + 1 = 0; input 1 gives t = 0 and 1.
                    return t * t * ((s + 1f) * t + s) + 1f;
                };
            case EaseOutBounce:
                return Easing::bounceOut;
            case Linear:
            default:
                return input -> input;
        }
    }

    /**
     * Same as getEasingFunction, under the name some callers use.
     */
    public static EasingFunction getInterpolator(EasingOption option) {
        return getEasingFunction(option);
    }

    /**
     * Same as getEasingFunction, under the name some callers use.
     */
    public static EasingFunction fromOption(EasingOption option) {
        return getEasingFunction(option);
    }

    private static float bounceOut(float input) {
        // Four parabolas: the first reaches 1 at 1/2.75 ≈ 0.364, and the next three dip to 0.75,
        // 0.9375 and 0.984375 at their centres and climb back to 1 at each break. Input 1 gives
        // 0.015625 + 0.984375 = 1.
        if (input < 1f / 2.75f) {
            return 7.5625f * input * input;
        } else if (input < 2f / 2.75f) {
            float t = input - 1.5f / 2.75f;
            return 7.5625f * t * t + 0.75f;
        } else if (input < 2.5f / 2.75f) {
            float t = input - 2.25f / 2.75f;
            return 7.5625f * t * t + 0.9375f;
        } else {
            float t = input - 2.625f / 2.75f;
            return 7.5625f * t * t + 0.984375f;
        }
    }
}
