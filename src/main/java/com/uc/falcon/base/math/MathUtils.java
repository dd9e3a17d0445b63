/*
 * Small integer math helper.
 */
package com.uc.falcon.base.math;

public class MathUtils {

    /**
     * Greatest common divisor by Euclid's algorithm, e.g. 48000 and 44100 give 300.
     */
    public static int getMaxCommonDivisor(int a, int b) {
        // Signs are dropped so negative inputs work; b of 0 returns |a|, and both 0 return 0.
        a = Math.abs(a);
        b = Math.abs(b);
        while (b != 0) {
            int rest = a % b;
            a = b;
            b = rest;
        }
        return a;
    }
}
