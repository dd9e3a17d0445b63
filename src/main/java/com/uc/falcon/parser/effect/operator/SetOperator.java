/*
 * Ignores its input and always returns the first parameter, or 0 when none is given.
 */
package com.uc.falcon.parser.effect.operator;

class SetOperator extends BaseOperator {
    SetOperator(String[] params) {
        super(params, 0);
    }

    @Override
    public int apply(int value) {
        return this.value;
    }
}
