/*
 * Declares what a control view can ask of and report to the player side: playback position,
 * duration, buffering and state, seeking, layout and video switching, and clicks, touch seeks and
 * exceptions.
 */
package com.calbenor.android.player.controlview;

import android.view.View;

import com.calbenor.android.entity.player.VideoInfo;

import java.util.ArrayList;

/**
 * 外部参与视频控制的回调
 */
public interface ControllerCallback {
    boolean showTitle();

    // 获取视频id
    int getVideoId();

    // 获取视频列表
    ArrayList<VideoInfo> getVideoList();

    /**
     * Overload that also carries a height proportion; the one below passes only the screen type.
     */
    void setVideoLayout(int videoScreenType, float heightProportion);

    void setVideoLayout(int videoScreenType);

    void onClickListener(View v);

    void onSeekTo(int msec);

    int getDuration();

    int getCurrentPosition();

    int getBufferPercentage();

    boolean isPlaying();

    int getCurrState();

    void switchVideo(int lastId, VideoInfo videoInfo);

    void onException(int what, int extra);

    int getCoreType();

    int getVideoType();

    boolean isInPlaybackState();

    String getFileTitle();

    void switchVideo(VideoInfo videoInfo);

    int getQuality();

    void onTouch2seek();

    void onTouch2seekEnd();
}
