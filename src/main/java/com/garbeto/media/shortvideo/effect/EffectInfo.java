package com.garbeto.media.shortvideo.effect;

/**
 * 特效信息
 * 包括：
 * 1、speed 播放速度
 * 2、startPts 起始时间
 * 3、endPts 结束时间
 * 4、label 特效编号
 */

public class EffectInfo {
    /**
     * Playback speed factor; no range is enforced here.
     */
    public float speed;
    public long startPts;
    public long endPts;
    public String label;
}
