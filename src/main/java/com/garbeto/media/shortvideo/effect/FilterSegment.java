package com.garbeto.media.shortvideo.effect;

/**
 * 单个滤镜
 */

public class FilterSegment {
    // 起始时间
    public long startPts;
    // 结束时间
    public long endPts;
    // 滤镜类型
    public FilterType type;
}
