/*
 * Callback that takes no arguments and returns nothing, invoked through run.
 */
package com.calbenor.base.lib.function;

public interface Action {
    void run();
}
