/*
 * Steps a counter by a fixed amount and wraps it inside the half-open range [min, max).
 */
package com.uc.falcon.parser.effect.operator;

import com.uc.falcon.util.StringUtils;

class LoopOperator extends BaseOperator {
    private int min = 0;
    private int max = 2;
    private int step = 1;

    LoopOperator(String[] params) {
        if (null != params && params.length > 0) {
            int v1 = StringUtils.parseIntOrDefault(params[0], 1);
            if (params.length > 1) {
                min = StringUtils.parseIntOrDefault(params[1], 0);
            }
            if (params.length > 2) {
                step = StringUtils.parseIntOrDefault(params[2], 1);
            }
            // The first parameter and min are sorted into the two bounds. With params "5","1","2"
            // the bounds are min 1 and max 5, so apply(3) gives 5, which reaches max and wraps to
            // 1. With no params the value alternates 0, 1, 0.
            max = Math.max(v1, min);
            min = Math.min(v1, min);
        }
    }

    @Override
    public int apply(int value) {
        int v = value + step;
        // A negative step that drops below min jumps to max, not max - 1.
        if (v < min) {
            v = max;
        } else if (v >= max) {
            v = min;
        }
        return v;
    }
}
