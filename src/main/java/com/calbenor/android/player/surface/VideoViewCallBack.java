/*
 * Receives a video view's playback events from its IMediaPlayer: completion, a key-value map of
 * end-of-play figures, errors, preparation, seeks, buffering start and end, rendering start,
 * onMediaInfoT3, buffering progress and surface changes. It also answers the current-state query
 * and typed value lookups keyed by a target and a name.
 */
package com.calbenor.android.player.surface;

import com.calbenor.android.player.adapter.IMediaPlayer;

import java.util.Map;

public interface VideoViewCallBack {

    /**
     * 播放完成
     */
    void onCompletion(IMediaPlayer mp);

    /**
     * 播放结束，携带结束统计数据
     */
    void onPlayEnd(Map<String, String> mapEvent);

    /**
     * 播放发生错误
     *
     * @param what  错误码
     * @param extra 对应错误码的Info信息
     */
    boolean onError(IMediaPlayer mp, int what, int extra);

    /**
     * 准备播放
     */
    void onPrepared(IMediaPlayer mp);

    /**
     * 获取当前状态
     */
    int getCurrState();

    /**
     * 完成Seek操作
     */
    void onSeekComplete(IMediaPlayer mp);

    void onMediaInfoBufferingStart();

    void onMediaInfoBufferingEnd();

    void onMediaInfoRenderingStart();

    void onMediaInfoT3();

    void onSeekTo(final int position, final boolean isPlaying, final boolean isSeekCall);

    /**
     * The target and name pair selects which value is returned; the float, int and string getters
     * share this lookup shape.
     */
    float getFloatValue(int target,String floatName);

    int getIntValue(int target,String intName);

    String getStringValue(int target,String stringName);

    void onBufferingUpdate(int percent);

    void surfaceChanged();
}
