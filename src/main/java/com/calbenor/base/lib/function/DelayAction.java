/*
 * Callback that receives a single boolean flag named delayed and returns nothing.
 */
package com.calbenor.base.lib.function;

public interface DelayAction {
    void run(boolean delayed);
}
