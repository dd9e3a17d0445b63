/*
 * Keeps a per-key tally in a singleton and prints the running count of each event type/type pair
 * on every log, in debug builds only.
 */
package com.calbenor.base.analytics.monitor;

import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.log.DebugLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the logs that pass the filter, per event type, and reports each count to DebugLog in
 * debug builds, so a tester can see what the app sends.
 */
public class LogMonitor {
    private static final LogMonitor instance = new LogMonitor();

    private final Map<String, Integer> counts = new HashMap<>();

    private LogMonitor() {
    }

    public static LogMonitor getInstance() {
        return instance;
    }

    public synchronized void onLog(BaseLogInfo logInfo) {
        // Release builds return here, so outside debug the map stays empty.
        if (logInfo == null || !AppHolder.isDebug()) {
            return;
        }
        // E.g. eventType "stat" and type "event" count under "stat/event", and the third such log
        // prints "stat/event #3".
        String key = logInfo.getEventType() + "/" + logInfo.getType();
        Integer count = counts.get(key);
        count = count == null ? 1 : count + 1;
        counts.put(key, count);
        DebugLog.debug("LogMonitor", key + " #" + count);
    }
}
