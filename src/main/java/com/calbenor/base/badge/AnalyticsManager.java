/*
 * Collects stat logs in a list under this object's lock and sends them in one go. report and
 * reportEvent wrap their params as a BaseLogInfo with event type "stat" and type "entrance" or
 * "event". flush empties the list and passes each log to LogDispatcher. Session params skip the
 * list and go straight to LogParamsProvider.
 */
package com.calbenor.base.badge;

import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.analytics.LogDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Session stats: how the app was entered and the events reported while it is in front. They are
 * held in memory and handed to LogDispatcher by flush, when the app leaves the foreground. The
 * extra params of the session (e.g. "entrance") go to LogParamsProvider, so every log carries
 * them.
 */
public class AnalyticsManager {
    private static final AnalyticsManager instance = new AnalyticsManager();

    /**
     * Guarded by this object's lock; filled by add and emptied by flush.
     */
    private final List<BaseLogInfo> pending = new ArrayList<>();

    private AnalyticsManager() {
    }

    public static AnalyticsManager getInstance() {
        return instance;
    }

    /**
     * Adds to the session's extra params; a key given again takes the new value.
     */
    public void setExtParams(Map<String, String> params) {
        if (params != null) {
            LogParamsProvider.getInstance().putLogParams(params);
        }
    }

    /**
     * Records how the app was entered, e.g. {entrance=android.intent.action.VIEW}.
     */
    public void report(Map<String, String> params) {
        add("entrance", params);
    }

    /**
     * Records an event with its params, e.g. a push message opened.
     */
    public void reportEvent(Map<String, String> params) {
        add("event", params);
    }

    private synchronized void add(String type, Map<String, String> params) {
        BaseLogInfo logInfo = new BaseLogInfo();
        logInfo.setEventType("stat");
        logInfo.setType(type);
        logInfo.putArgs(params);
        pending.add(logInfo);
    }

    /**
     * Sends the stats held so far as batch logs.
     */
    public void flush() {
        List<BaseLogInfo> logs;
        synchronized (this) {
            // The list is copied and cleared under the lock and sent outside it, so logs added
            // while sending wait for the next flush and none is sent twice.
            logs = new ArrayList<>(pending);
            pending.clear();
        }
        for (BaseLogInfo logInfo : logs) {
            // Logs go out in the order they were added.
            LogDispatcher.logAsync(0, logInfo);
        }
    }
}
