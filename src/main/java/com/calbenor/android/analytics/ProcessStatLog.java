/*
 * Sends one "process_stat" log per call with the process name, crash type and crash count, the
 * numbers as decimal strings, through LogDispatcher.
 */
package com.calbenor.android.analytics;

import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PerfLogInfo;

/**
 * Crash counts per process and crash type, as the crash SDK counts them.
 */
public class ProcessStatLog extends PerfLogInfo {

    public ProcessStatLog() {
        setAction("process_stat");
    }

    public static void reportProcessStat(String processName, int crashType, int crashNums) {
        ProcessStatLog log = new ProcessStatLog();
        log.putArg("process_name", processName);
        log.putArg("crash_type", String.valueOf(crashType));
        log.putArg("crash_nums", String.valueOf(crashNums));
        LogDispatcher.logAsync(1, log);
    }
}
