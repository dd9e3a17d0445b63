/*
 * Maps one integer state value to the next.
 */
package com.uc.falcon.parser.effect.operator;

public interface Operator {
    int apply(int value);
}
