/*
 * Like DelayAction, with one extra typed argument after the delayed flag.
 */
package com.calbenor.base.lib.function;

public interface DelayAction1<Param1> {
    void run(boolean delayed, Param1 value1);
}
