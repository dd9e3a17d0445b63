/*
 * Wraps a Runnable together with a delay value that this class only stores. run calls the wrapped
 * task and then clears the reference, so a repeat call does nothing unless runnable is set again.
 */
package com.calbenor.android.base.smartrefreshlayout.util;

public class DelayedRunnable implements Runnable {
    public long delay;
    public Runnable runnable = null;

    public DelayedRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    public DelayedRunnable(Runnable runnable, long delay) {
        this.runnable = runnable;
        this.delay = delay;
    }

    @Override
    public void run() {
        if (runnable != null) {
            runnable.run();
            runnable = null;
        }
    }
}
