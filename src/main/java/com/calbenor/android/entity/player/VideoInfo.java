/*
 * Mutable holder of one video's playback and display values in public fields with no logic;
 * callers fill and read them directly, and any field left unset stays null or 0.
 */
package com.calbenor.android.entity.player;

/**
 * filename: VideoInfo
 */
public class VideoInfo {

    public String url;
    public String cpName;
    public String title;
    public String thumbnail;
    public String cpId;
    public long duration;
    public long overtime;
    public int quality;//视频的画质
    public String qualityStr;//视频的画质对应的字符串值
    public String aid;
    public int videoUpCount;
    public int videoWatchCount;
    public String headUrl;
    public String scene;
    public String source;
    public String playId;
    public String playType;

    public String tabName;
    public long tabId;

}
