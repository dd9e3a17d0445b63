/*
 * Like DelayAction, with three extra typed arguments after the delayed flag.
 */
package com.calbenor.base.lib.function;

public interface DelayAction3<Param1, Param2, Param3> {
    void run(boolean delayed, Param1 value1, Param2 value2, Param3 value3);
}
