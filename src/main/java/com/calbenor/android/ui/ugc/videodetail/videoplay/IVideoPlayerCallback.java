/*
 * Receives events from a video player: source choice, a double tap on the container, loading
 * start, progress and finish, rendering start, playback progress, end, seek completion and errors.
 * Each event except the double tap and seek completion carries the video it concerns.
 */
package com.calbenor.android.ui.ugc.videodetail.videoplay;

import com.calbenor.android.base.play.MGVideoInfo;

import java.util.Map;

public interface IVideoPlayerCallback {
    /**
     * 视频播放地址选择回调
     */
    void onVideoSourceSelected(MGVideoInfo videoInfo, boolean isLocal);

    /**
     * 视频容器双击回调
     */
    void onVideoContainerDoubleTap(float eventX, float eventY);

    /**
     * 视频加载开始回调
     */
    void onVideoLoadingStart(MGVideoInfo videoInfo);

    /**
     * 视频加载进度更新回调
     */
    void onVideoLoadingProgressUpdate(MGVideoInfo videoInfo, int progress);

    /**
     * 视频加载结束回调
     */
    void onVideoLoadingFinish(MGVideoInfo videoInfo);

    /**
     * 视频渲染开始
     */
    void onVideoRenderingStart(MGVideoInfo videoInfo);

    /**
     * 视频播放进度更新
     */
    void onVideoPlayProgressUpdate(MGVideoInfo videoInfo, long playTime);

    /**
     * Reports playback end with a map of play statistics; VideoPlayerPresenter skips speed
     * sampling when it is null and reads its a_ave_net entry as a speed.
     */
    void onVideoPlayEnd(MGVideoInfo videoInfo, Map<String, String> obj);

    /**
     * 视频拖动结束
     */
    void onVideoSeekComplete();

    /**
     * 视频播放出错
     */
    void onVideoError(MGVideoInfo videoInfo, int what, int extra);
}
