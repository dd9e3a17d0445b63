/*
 * Collects serialized log lines, keeps a shared key/value context that log builders read and
 * write, and holds a replaceable config map. The singleton's constructor posts two delayed tasks
 * to the LogSend thread: the filter is created after 500 ms and the sender after 5000 ms. Until
 * the sender exists, each non-empty line is buffered in pendingLogs. The first line logged after
 * the sender exists drains the whole buffer into it in arrival order. The context map and the
 * config map each have their own lock, and buffering uses the instance lock.
 */
package com.calbenor.base.analytics;

import android.text.TextUtils;

import com.calbenor.base.util.log.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsManager {
    private final String TAG = "Analytics";
    /**
     * Set by setConfig and reset by PvLogInfo.finish, so a config survives the next page end and
     * is cleared at the one after. For example: setConfig, then finish (kept, flag now false),
     * then finish (cleared).
     */
    public boolean configured = false;
    private LogBatchSender logSender;
    private ILogFilter logFilter;
    private final List<PendingLog> pendingLogs = new ArrayList<>();
    private final Map<String, String> contextValues = new HashMap<>();
    private final Map<String, String> configMap = new HashMap<>();

    private static AnalyticsManager instance;

    private AnalyticsManager() {
        LogScheduler.getInstance().scheduleDelayed(() -> {
            this.initSender();
        }, 5000L);
        LogScheduler.getInstance().scheduleDelayed(() -> {
            this.initFilter();
        }, 500L);
    }

    private void initSender() {
        logSender = new LogBatchSender();
    }

    private void initFilter() {
        logFilter = new ArgsLogFilter();
    }

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }

        return instance;
    }

    public String getValue(String key) {
        synchronized (contextValues) {
            // Yields null both for a missing key and for a key stored with a null value.
            return contextValues.containsKey(key) ? contextValues.get(key) : null;
        }
    }

    public void setConfig(Map<String, String> config) {
        synchronized (configMap) {
            configured = true;
            configMap.clear();
            // A null config would throw here after the old entries were already cleared.
            configMap.putAll(config);
        }
    }

    public void clearConfig() {
        synchronized (configMap) {
            configMap.clear();
        }
    }

    public int getConfigCount() {
        synchronized (configMap) {
            return configMap.size();
        }
    }

    public Map<String, String> getConfig() {
        synchronized (configMap) {
            return new HashMap<>(configMap);
        }
    }

    public void putValue(String key, String value) {
        synchronized (contextValues) {
            contextValues.put(key, value);
        }
    }

    public void removeValue(String key) {
        synchronized (contextValues) {
            contextValues.remove(key);
        }
    }

    public boolean filter(BaseLogInfo logInfo) {
        // Before the 500 ms filter task has run, logFilter is null and no log is skipped.
        if (logFilter != null) {
            return logFilter.filter(logInfo);
        }
        return false;
    }

    public void log(int logType, String logData) {
        writeLog(logType, logData);
    }

    private void writeLog(int logType, String logData) {
        DebugLog.debug(TAG, logData);
        enqueue(logType, logData);
    }

    // Logs are kept in memory until the sender has been created, then handed over.
    private synchronized void enqueue(int logType, String logData) {
        if (TextUtils.isEmpty(logData)) {
            return;
        }

        pendingLogs.add(new PendingLog(logType, logData));
        if (logSender != null) {
            for (PendingLog log : pendingLogs) {
                logSender.appendLog(log.type, log.content);
            }
            pendingLogs.clear();
        }
    }

    private static class PendingLog {
        public int type;
        public String content;

        public PendingLog(int _type, String _content) {
            type = _type;
            content = _content;
        }
    }
}
