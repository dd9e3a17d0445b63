/*
 * Callback that takes two typed arguments and returns nothing.
 */
package com.calbenor.base.lib.function;

public interface Action2<Param1, Param2> {
    void run(Param1 value1, Param2 value2);
}
