package com.garbeto.media.shortvideo.effect;

/**
 * 滤镜类型
 */
public enum FilterType {
    // 魂魄
    soul,
    // 凶铃
    ghost,
    // 抖动
    shake,
    // 波动
    wave
}
