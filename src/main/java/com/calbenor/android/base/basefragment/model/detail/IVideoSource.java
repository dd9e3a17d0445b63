/*
 * Contract a video model exposes: ids and URLs for playing and preloading, a preload strategy, and
 * three quality-tier sources, with one picked by network type.
 */
package com.calbenor.android.base.basefragment.model.detail;

public interface IVideoSource {

    /**
     * 返回视频播放的Url
     */
    String getPlayUrl();

    /**
     * 返回视频预加载的Url
     */
    String getPreLoadUrl();

    /**
     * 返回视频预加载策略
     */
    String getPreLoadStrategy();

    /**
     * 返回视频id
     */
    String getVideoId();

    /**
     * 获取高清视频源
     */
    VideoSourceInfo getHdVideoSource();

    /**
     * 获取标清视频源
     */
    VideoSourceInfo getSdVideoSource();

    /**
     * 获取低清视频源
     */
    VideoSourceInfo getLdVideoSource();

    /**
     * 根据网络状况获取视频源
     */
    VideoSourceInfo matchVideoSource(String netType);
}
