/*
 * Pairs a filter type with how far playback is into its active segment.
 */
package com.garbeto.media.shortvideo.effect;

/**
 * 一段时间捆绑一个特效
 */

public class ActiveFilter {
    public FilterType type;
    public long timeOffset;

    public ActiveFilter(FilterType type, long timeOffset) {
        this.type = type;
        this.timeOffset = timeOffset;
    }
}
