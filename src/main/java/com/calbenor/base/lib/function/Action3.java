/*
 * Callback that takes three typed arguments in order and returns nothing.
 */
package com.calbenor.base.lib.function;

public interface Action3<Param1, Param2, Param3> {
    void run(Param1 value1, Param2 value2, Param3 value3);
}
