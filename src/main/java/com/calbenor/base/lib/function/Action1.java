/*
 * Callback that takes one typed argument and returns nothing.
 */
package com.calbenor.base.lib.function;

public interface Action1<Param1> {
    void run(Param1 value1);
}
