/*
 * A synchronized string map held by one process-wide instance, used to pass session flags between
 * components. A key that is missing reads as null, and reset clears every key.
 */
package com.garbeto.media.codec;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide string settings shared between the recorder and the players of one session, such
 * as "audio-mixed" once the recorder has muxed a separate audio track.
 */
public class ConfigCenter {
    private static final ConfigCenter INSTANCE = new ConfigCenter();

    private final Map<String, String> values = new HashMap<>();

    public static ConfigCenter getInstance() {
        return INSTANCE;
    }

    public synchronized String getValue(String key) {
        return values.get(key);
    }

    /**
     * Same as getValue; the lock is taken there.
     */
    public String getConfig(String key) {
        return getValue(key);
    }

    public synchronized void setValue(String key, String value) {
        values.put(key, value);
    }

    /**
     * Removes all keys; later reads of any key return null.
     */
    public synchronized void reset() {
        values.clear();
    }
}
