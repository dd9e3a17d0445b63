/*
 * A process-wide synchronized map of device facts that are collected as the module runs. A missing
 * key reads as null.
 */
package com.garbeto.media.codec;

import java.util.HashMap;
import java.util.Map;

/**
 * Facts about the device's media stack collected while the module runs (for example the GL
 * renderer string, recorded the first time an EglCore is made current), read back by
 * MediaSdkInfo.
 */
public class MetaLogger {
    private static final MetaLogger INSTANCE = new MetaLogger();

    private final Map<String, String> values = new HashMap<>();

    public static MetaLogger getInstance() {
        return INSTANCE;
    }

    public synchronized String get(String key) {
        return values.get(key);
    }

    /**
     * Writing a key again replaces its value, so the last writer wins.
     */
    public synchronized void put(String key, String value) {
        values.put(key, value);
    }
}
