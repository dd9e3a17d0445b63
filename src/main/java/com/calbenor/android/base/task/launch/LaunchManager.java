/*
 * Drives app startup and lifecycle work through throwaway TaskScheduler instances built from
 * LaunchType entries. initUi runs the startup set, adding extra tasks only in the main process,
 * while scheduleForeground, onBackground and onActivityStackClear push small sets of thread-pool
 * tasks. The first foreground run also queues once-only setup tasks guarded by an atomic flag. The
 * singleton registers itself with RecordBridge on creation, so recordInit can be reached through
 * that bridge to run RECORDBRIDGE_INIT synchronously on the calling thread.
 */
package com.calbenor.android.base.task.launch;

import android.os.Looper;
import android.os.SystemClock;

import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.bridge.inter.IRecordInit;
import com.calbenor.android.base.task.Task;
import com.calbenor.android.base.task.TaskScheduler;
import com.calbenor.android.base.task.TaskTimer;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.ProcessUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class LaunchManager implements IRecordInit {

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile LaunchManager instance;
    private AtomicBoolean initialized = new AtomicBoolean(false);

    private LaunchManager() {
        // Creating the singleton is what registers it as the RecordBridge init callback, so
        // registration happens on the first getInstance call.
        RecordBridge.getInstance().setInit(this);
    }

    public static LaunchManager getInstance() {
        if (instance == null) {
            synchronized (LaunchManager.class) {
                if (instance == null) {
                    instance = new LaunchManager();
                }
            }
        }
        return instance;
    }

    public void initUi() {
        TaskScheduler taskScheduler = new TaskScheduler();
        // List order matters only for flag 0, which runs in the order written; FILE_MANAGER_INIT
        // (flag 3) runs before all of them, and flag 1 tasks run only once the looper goes idle.
        taskScheduler
            .add(LaunchType.FILE_MANAGER_INIT, 3)
            .add(LaunchType.ACTIVITY_LIFECYCLE, 0)
            .add(LaunchType.RUNTIME_INIT, 0)
            .add(LaunchType.CONFIGMANAGER_INIT, 0)
            .add(LaunchType.UTDID_INIT, 2)
            .add(LaunchType.HTTPCONST_INIT, 0)
            .add(LaunchType.USERMANAGER_INIT, 0)
            .add(LaunchType.LOCALE_INIT, 0)
            .add(LaunchType.AGOO_INIT, 2)
            .add(LaunchType.DOWNLOAD_MANAGER_INIT, 0)
            ;

        if (ProcessUtils.isMainProcess()) {
            taskScheduler
                .add(LaunchType.MAIN_PROC_BG_TASK, 2)
                .add(LaunchType.NETSTATE_RECEIVER, 1)
                .add(LaunchType.APOLLO_INIT, 1)
                .add(LaunchType.CRASHSDK_INIT, 2)
                .add(LaunchType.BANNER_POS_DATA_INIT, 2)
                .add(LaunchType.LOCATION_UPDATE, 1)
                .add(LaunchType.FEEDDATA_PREPARE, 0)
                .add(LaunchType.FEEDAPI_INIT, 0)
                .add(LaunchType.TWITTER_INIT, 2)
                .add(LaunchType.SERVICE_INIT, 0)
                .add(LaunchType.STETHO_INSTALL, 2)
                .add(LaunchType.MAIN_FOLLOW_RED_POINT, 0)
                .add(LaunchType.FALCON_INIT, 0);
        }
        // The measured time covers the synchronous flag-3 and flag-0 work but only the submission
        // of pool and idle tasks, not their execution.
        long startTime = SystemClock.elapsedRealtime();
        taskScheduler.run();

        if (ProcessUtils.isMainProcess()) {
            long costTime = SystemClock.elapsedRealtime() - startTime;
            DebugLog.info("Feed-perf", "UI初始化耗时" + costTime + "ms");
        }
    }

    public void scheduleForeground(boolean isForeground) {
        if (isForeground) {
            AppHolder.postDelayed(this::runForegroundTasks, 300L);
        }
    }

    private void runForegroundTasks() {
        TaskScheduler taskScheduler = new TaskScheduler();
        taskScheduler.add(LaunchType.TO_FOREGROUND, 2);

        // getAndSet returns false only on the first call, so the once-only tasks are queued the
        // first time the app comes to the foreground and skipped afterwards.
        if (!initialized.getAndSet(true)) {
            taskScheduler
                .add(LaunchType.CONFIG_UPDATE, 2)
                .add(LaunchType.LAUNCH_INIT, 2)
                .add(LaunchType.SHORTCUT_INSTALL, 2)
                .add(LaunchType.RECORDBRIDGE_INIT, 2)
                .add(LaunchType.UPLOAD_SHARE_INIT, 2);
        }

        taskScheduler.run();
    }

    public void onBackground() {
        TaskScheduler taskScheduler = new TaskScheduler();
        taskScheduler.add(LaunchType.TO_BACKGROUND, 2);
        taskScheduler.run();
    }

    public void onActivityStackClear() {
        TaskScheduler taskScheduler = new TaskScheduler();
        taskScheduler.add(LaunchType.ACTIVITY_STACK_CLEAR, 2);
        taskScheduler.run();
    }

    @Override
    public void recordInit() {
        Task recordBridgeInit = LaunchTasks.create(LaunchType.RECORDBRIDGE_INIT);
        if (recordBridgeInit != null) {
            recordBridgeInit.setRunnable(TaskTimer.wrap(recordBridgeInit.getName(),
                    recordBridgeInit.getRunnable(), Looper.myLooper() == Looper.getMainLooper()));
            recordBridgeInit.execute();
        }
    }
}
