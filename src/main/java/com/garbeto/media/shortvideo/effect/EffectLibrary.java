/*
 * A single shared instance holds one time value. Every setter stores it unchanged, and time()
 * returns it, so the value set last before a frame is the time the effects see.
 */
package com.garbeto.media.shortvideo.effect;

import com.uc.falcon.base.ITime;

/**
 * The clock of edit-time effects: players and transcoders set the time, in milliseconds since the
 * active effect segment began, before each frame is processed, so effect animations follow the
 * video instead of the wall clock. FalconEffectProcessor hands it to Falcon as its timer.
 */
public class EffectLibrary implements ITime {
    private static final EffectLibrary INSTANCE = new EffectLibrary();

    /**
     * volatile, so a time set on one thread is read on another without locking.
     */
    private volatile long timeMs;

    public static EffectLibrary getInstance() {
        return INSTANCE;
    }

    public void setEffectTime(long timeMs) {
        this.timeMs = timeMs;
    }

    /**
     * Same as setEffectTime; the four setters are interchangeable.
     */
    public void setTimeOffset(long timeMs) {
        setEffectTime(timeMs);
    }

    public void setRelativePts(long timeMs) {
        setEffectTime(timeMs);
    }

    public void load(long timeMs) {
        setEffectTime(timeMs);
    }

    @Override
    public long time() {
        return timeMs;
    }

    /**
     * The time only moves when it is set.
     */
    @Override
    public void update() {
    }
}
