/*
 * Album import limits, read from RecordConfig's values when the object is built and fixed after
 * that.
 */
package com.ali.android.record.bean;

import com.ali.android.record.config.RecordConfig;

/**
 * Limits of the album import, in milliseconds: shorter clips are refused and longer ones go to
 * the crop screen.
 */
public class FunctionConfig {

    /**
     * There is no setter, so a different limit means changing RecordConfig or this default.
     */
    private long selectVideoMinDuration = RecordConfig.minRecordDuration;
    private long cutVideoMaxDuration = RecordConfig.longClipMaxDuration;

    public long getSelectVideoMinDuration() {
        return selectVideoMinDuration;
    }

    public long getCutVideoMaxDuration() {
        return cutVideoMaxDuration;
    }
}
