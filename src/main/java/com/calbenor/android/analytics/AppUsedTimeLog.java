/*
 * Sends one "app_used_time" log per call, with the duration as a decimal string, through
 * LogDispatcher's asynchronous path.
 */
package com.calbenor.android.analytics;

import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PerfLogInfo;

/**
 * How long the app stayed in the foreground, in milliseconds.
 */
public class AppUsedTimeLog extends PerfLogInfo {

    public AppUsedTimeLog() {
        setAction("app_used_time");
    }

    public static void reportAppUsedTime(long duration) {
        AppUsedTimeLog log = new AppUsedTimeLog();
        log.putArg("duration", String.valueOf(duration));
        LogDispatcher.logAsync(1, log);
    }
}
