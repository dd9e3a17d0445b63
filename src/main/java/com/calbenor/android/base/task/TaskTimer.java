/*
 * Wraps a runnable so that each run measures its wall-clock duration and logs it with the task
 * name after the runnable returns.
 */
package com.calbenor.android.base.task;

import com.calbenor.base.util.log.DebugLog;

public class TaskTimer {

    public static Runnable wrap(String name, Runnable runnable, boolean isUiThread) {
        return new TimedRunnable(name, runnable, isUiThread);
    }

    private static class TimedRunnable implements Runnable {
        private final String name;
        private final Runnable runnable;
        private final boolean uiThread;

        public TimedRunnable(String name, Runnable runnable, boolean isUiThread) {
            this.name = name;
            this.runnable = runnable;
            this.uiThread = isUiThread;
        }

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            runnable.run();
            long costTime = System.currentTimeMillis() - startTime;
            // The flag only picks the message wording and the actual thread is not checked; if the
            // wrapped runnable throws, the exception propagates and no log line is written.
            if (uiThread) {
                DebugLog.info(String.format("Finish executing Task(%s) at UI-Thread, and cost time %d ms", name, costTime));
            } else {
                DebugLog.info(String.format("Finish executing Task(%s), and cost time %d ms", name, costTime));
            }
        }
    }
}
