/*
 * A singleton map of session params, merged in by putLogParams and read out as copies by
 * getLogParams, both under the same lock.
 */
package com.calbenor.base.badge;

import java.util.HashMap;
import java.util.Map;

/**
 * The extra params of this session (e.g. how the app was entered), which every log carries in its
 * args.
 */
public class LogParamsProvider {
    private static final LogParamsProvider instance = new LogParamsProvider();

    private final Map<String, String> params = new HashMap<>();

    private LogParamsProvider() {
    }

    public static LogParamsProvider getInstance() {
        return instance;
    }

    /**
     * A key given again takes the new value.
     */
    synchronized void putLogParams(Map<String, String> logParams) {
        // Writes come only from this package, since the method is package-private, e.g. through
        // AnalyticsManager.setExtParams.
        params.putAll(logParams);
    }

    /**
     * A copy, so later changes do not reach logs already built.
     */
    public synchronized Map<String, String> getLogParams() {
        return new HashMap<>(params);
    }
}
