/*
 * Runs tasks on a shared thread pool whose waiting tasks are ordered by priority. Each submission
 * is wrapped in a PriorityTask, and the pool's PriorityBlockingQueue uses its compareTo to hand
 * out NORMAL tasks before LOW ones.
 */
package com.calbenor.base.util.thread;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 工作线程池
 */
public class WorkThreadPool {
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static ExecutorService executor;

    /**
     * Declaration order sets the ordering: a lower ordinal runs first.
     */
    private enum Priority {
        NORMAL,
        LOW
    }

    static {
        ThreadFactory workThreadFactory = new ThreadFactory() {

            private final AtomicInteger threadCounter = new AtomicInteger(1);

            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                return new Thread(runnable, "WorkThreadPool #" + threadCounter.getAndIncrement());
            }
        };

        // Sizes come from the processor count; for example, 4 processors give 8 core and 16
        // maximum threads, and idle extra threads end after 30 seconds. Priority only orders tasks
        // waiting in the queue, not ones handed straight to a new thread.
        executor = new ThreadPoolExecutor(cpuCount * 2, cpuCount * 4, 30, TimeUnit.SECONDS,
                new PriorityBlockingQueue<>(), workThreadFactory);
    }

    /**
     * 在工作线程池里执行
     *
     * @param command 任务
     */
    public static void execute(Runnable command) {
        executeWithPriority(command, true);
    }

    /**
     * 在工作线程池里执行，normalPriority 为 false 时以低优先级执行
     *
     * @param command 任务
     */
    public static void executeWithPriority(Runnable command, boolean normalPriority) {
        Priority priority = normalPriority ? Priority.NORMAL : Priority.LOW;
        executor.execute(new PriorityTask(priority, command));
    }


    private static class PriorityTask implements Comparable, Runnable {
        private final Priority priority;
        private final Runnable task;

        PriorityTask(Priority priority, Runnable task) {
            this.priority = priority;
            this.task = task;
        }

        @Override
        public void run() {
            if (task != null) {
                task.run();
            }
        }

        @Override
        public int compareTo(@NonNull Object o) {
            return comparePriority((PriorityTask) o);
        }

        public int comparePriority(@NonNull PriorityTask object) {
            // NORMAL against LOW gives 0 - 1 = -1, so NORMAL sorts first; equal priorities give 0
            // and keep no submission order.
            return this.priority.ordinal() - object.priority.ordinal();
        }
    }

}
