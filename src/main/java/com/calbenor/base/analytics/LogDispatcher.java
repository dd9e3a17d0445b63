/*
 * Static entry points that turn each kind of log info into a queued log line. Page start, page end
 * and launch use queue type 0; exposure, play and produce use 1; clicks and generic logs get
 * LogHelper.getLogType. Each one posts buildLog to the LogSend thread. buildLog drops filtered
 * logs, serializes the rest to JSON, hands non-empty JSON to AnalyticsManager and then reports the
 * log to LogMonitor.
 */
package com.calbenor.base.analytics;

import android.os.SystemClock;
import android.text.TextUtils;

import com.calbenor.base.analytics.monitor.LogMonitor;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.log.LogWriter;

public class LogDispatcher {
    public static final String TAG = "d";

    public static void logPageEnd(PvLogInfo logInfo) {
        // finish runs now on the caller's thread and changes the shared context at once. toJson
        // runs later on LogSend and sees the object as it is then.
        logAsync(0, logInfo.finish());
    }

    public static void logPageView(String pageName) {
        PvLogInfo logInfo = new PvLogInfo();
        logInfo.setPage(pageName);
        logPageStart(logInfo);
    }

    public static void logPageStart(PvLogInfo logInfo) {
        // start records the start time that finish later turns into a duration.
        logAsync(0, logInfo.start());
    }

    public static void logPageStart(String pageName) {
        logPageView(pageName);
    }

    public static void logPageView(PvLogInfo logInfo) {
        logPageStart(logInfo);
    }

    public static void logLaunch(LaunchLogInfo logInfo) {
        logAsync(0, logInfo);
    }

    public static void logClick(ClickLogInfo logInfo) {
        logAsync(LogHelper.getLogType(logInfo), logInfo);
    }

    public static void logExposure(ExposureLogInfo logInfo) {
        logAsync(1, logInfo);
    }

    public static void logPlayStart(PlayStartLogInfo logInfo) {
        logAsync(1, logInfo);
    }

    public static void logPlayEnd(PlayEndLogInfo logInfo)
    {
        logAsync(1, logInfo);
    }

    public static void logFirstFrame(PlayFirstFrameLogInfo logInfo)
    {
        logAsync(1, logInfo);
    }


    public static void logProduce(ProduceLogInfo logInfo)
    {
        logAsync(1, logInfo);
    }

    public static void logAsync(int logType, BaseLogInfo logInfo) {
        LogScheduler.getInstance().schedule(() -> {
            buildLog(logInfo, logType);
        });
    }

    private static void buildLog(BaseLogInfo logInfo, int logType) {
        if (AnalyticsManager.getInstance().filter(logInfo)) {
            return;
        }

        String logData = logInfo.toJson();
        DebugLog.info(TAG, "buildLog: " + logData);

        if (AppHolder.isDebug()) {
            LogWriter.write(3, TAG, "buildLog: " + logData);
        }

        if (!TextUtils.isEmpty(logData)) {
            AnalyticsManager.getInstance().log(logType, logData);
        }

        // Reached for unfiltered logs even when the JSON was empty.
        LogMonitor.getInstance().onLog(logInfo);
        // Holds the LogSend thread for at least 1 ms, delaying every task queued behind this one.
        SystemClock.sleep(1L);
    }

    /**
     * Sends a log as it is, in the queue LogHelper.getLogType picks for it.
     */
    public static void log(BaseLogInfo logInfo) {
        logAsync(LogHelper.getLogType(logInfo), logInfo);
    }

    public static void dispatch(ClickLogInfo logInfo) {
        logClick(logInfo);
    }
}
