/*
 * Picks a random integer from 0 up to, but not including, the bound, always different from the
 * input.
 */
package com.uc.falcon.parser.effect.operator;

class RandomOperator extends BaseOperator {
    RandomOperator(String[] params) {
        super(params, 3);
        // Setting the bound to at least 3 leaves at least two choices other than the current
        // value.
        value = Math.max(3, value);
    }

    @Override
    public int apply(int value) {
        int v = 0;
        // With bound 3 and input 1, draws are repeated until they give 0 or 2.
        do {
            v = (int) ((Math.random() * this.value));
        } while (v == value);
        return super.apply(v);
    }
}
