/*
 * Like DelayAction, with two extra typed arguments after the delayed flag.
 */
package com.calbenor.base.lib.function;

public interface DelayAction2<Param1, Param2> {
    void run(boolean delayed, Param1 value1, Param2 value2);
}
