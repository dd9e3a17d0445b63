/*
 * Holds the single integer parameter shared by most operators, and as an operator returns its
 * input unchanged.
 */
package com.uc.falcon.parser.effect.operator;

import com.uc.falcon.util.StringUtils;

class BaseOperator implements Operator{
    int value;

    BaseOperator() {
    }

    /**
     * A null or empty params array leaves value at 0 even when defaultValue is different;
     * subclasses that need a floor apply it afterwards.
     */
    BaseOperator(String[] params, int defaultValue) {
        if (null != params && params.length > 0) {
            value = StringUtils.parseIntOrDefault(params[0], defaultValue);
        }
    }

    @Override
    public int apply(int value) {
        return value;
    }
}
