/*
 * Holds a named unit of work whose runnable can be replaced after construction, which lets
 * TaskScheduler swap in a timing wrapper before execute runs it.
 */
package com.calbenor.android.base.task;

public class Task {
    private final String name;
    private Runnable runnable;

    public Task(String name, Runnable runnable) {
        this.name = name;
        this.runnable = runnable;
    }

    public void execute() {
        runnable.run();
    }

    public Runnable getRunnable() {
        return runnable;
    }

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    public String getName() {
        return name;
    }
}
