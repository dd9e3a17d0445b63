/*
 * Sorts tasks into four lists by a numeric flag, wrapping each in a TaskTimer logger as it is
 * added, then drains them in a fixed order when run is called: flag 3 executes first on the
 * calling thread, flag 2 is submitted to the work thread pool, flag 0 runs next in insertion order
 * with an extra cost log in the main process, and flag 1 is registered last as one-shot idle
 * handlers on the calling thread's looper. The lists are never cleared, so a second run repeats
 * every task.
 */
package com.calbenor.android.base.task;

import android.os.Looper;
import android.os.MessageQueue;
import android.os.SystemClock;

import com.calbenor.android.base.task.launch.LaunchTasks;
import com.calbenor.android.base.task.launch.LaunchType;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.ProcessUtils;
import com.calbenor.base.util.thread.WorkThreadPool;

import java.util.ArrayList;
import java.util.List;

public class TaskScheduler {

    private List<Task> normalTasks = new ArrayList<>();
    private List<Task> backgroundTasks = new ArrayList<>();
    private List<Task> idleTasks = new ArrayList<>();
    private List<Task> threadPoolTasks = new ArrayList<>();

    public TaskScheduler add(LaunchType type, int flag) {
        add(LaunchTasks.create(type), flag);
        return this;
    }

    // flag: 0 = run in order on the calling thread, 1 = run when the looper is idle,
    // 2 = run on the work thread pool, 3 = run first on the calling thread
    public TaskScheduler add(Task task, int flag) {
        // Only flag 2 is labelled as off the UI thread in the timing log; flags 0, 1, 3 and any
        // unknown value are labelled UI-thread.
        boolean isUiThread = (flag != 2);
        task.setRunnable(TaskTimer.wrap(task.getName(), task.getRunnable(), isUiThread));
        // A flag outside 0 to 3 matches no case, so the wrapped task is stored in no list and
        // never runs.
        switch (flag) {
            case 0:
                normalTasks.add(task);
                break;
            case 1:
                idleTasks.add(task);
                break;
            case 2:
                threadPoolTasks.add(task);
                break;
            case 3:
                backgroundTasks.add(task);
                break;
        }
        return this;
    }

    public void run() {
        SystemClock.elapsedRealtime();
        for (Task task : backgroundTasks) {
            task.execute();
        }

        for (Task task : threadPoolTasks) {
            WorkThreadPool.executeWithPriority(task.getRunnable(), true);
        }

        for (Task task : normalTasks) {
            long beginTime = SystemClock.elapsedRealtime();
            task.execute();
            long costTime = SystemClock.elapsedRealtime() - beginTime;

            if (ProcessUtils.isMainProcess()) {
                DebugLog.info("Feed-perf", task.getName() + "耗时" + costTime + "ms");
            }
        }

        for (Task task : idleTasks) {
            // Looper.myQueue needs the calling thread to have a Looper; each task gets its own
            // handler, so idle tasks may run at separate idle moments.
            Looper.myQueue().addIdleHandler(new IdleTaskHandler(task));
        }
    }

    public class IdleTaskHandler implements MessageQueue.IdleHandler {
        Task task;

        public IdleTaskHandler(Task task) {
            this.task = task;
        }

        @Override
        public boolean queueIdle() {
            task.execute();
            // Returning false removes the handler after its single run.
            return false;
        }
    }
}
