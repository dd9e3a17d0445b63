/*
 * Bitwise-ANDs the input with the first parameter, which stays 0 when no parameter is given.
 */
package com.uc.falcon.parser.effect.operator;

class AndOperator extends BaseOperator {
    AndOperator(String[] params) {
        super(params, 0);
    }

    @Override
    public int apply(int value) {
        return value & this.value;
    }
}
