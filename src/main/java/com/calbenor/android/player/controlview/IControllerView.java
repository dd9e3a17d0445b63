/*
 * Defines the contract for a player control view. It covers visibility and titles, setup, one
 * method per player state (prepare, play, pause, seek, complete, error, no network), buffering
 * progress, screen lock, back handling, orientation and teardown. The ControllerCallback given
 * through setMyCallback is the view's channel for querying and driving playback.
 */
package com.calbenor.android.player.controlview;

import android.content.res.Configuration;
import android.view.View;

/**
 * Control view that follows the player's state changes.
 */
public interface IControllerView
{
    /**
     * Declared to throw a checked Exception, so every caller must catch or declare it.
     */
    void setVisibility(int visibility) throws Exception;

    int getVisibility();

    void setMyCallback(ControllerCallback cb);

    void setTitle(String title);

    void setSubTitle(String title);

    void initView();

    void initState();

    View getView();

    /**
     * 初始状态
     */
    void reset();

    void preparedStatus();

    /**
     * 播放器prepare状态
     */
    void prepareState();

    /**
     * 播放器播放状态
     */
    void playingState();

    /**
     * 拖动暂停播放状态
     */
    void progressSeekPauseState();

    /**
     * 拖动播放视频
     */
    void progressSeekPlayState();

    /**
     * 播放器暂停状态
     */
    void pauseState();

    void completeState();

    /**
     * 无网络状态
     */
    void setNoNetworkErr();

    void onMediaInfoBufferingStart();

    void onMediaInfoBufferingEnd();

    void onBufferingUpdate(int percent);

    void switchingVideo(int seekto);

    void setEnabled(boolean enabled);

    boolean isScreenLock();

    boolean onBackPressed();

    void playErrorState();

    void onDestroy();

    void resetWhenCompletePlay();

    void onOrientationChanged(Configuration newConfig);

    void touch2seek();
}
