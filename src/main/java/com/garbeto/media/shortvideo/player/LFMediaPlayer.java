package com.garbeto.media.shortvideo.player;

import com.garbeto.media.facade.effect.IMovingSticker;

/**
 * 音视频播放接口
 */
public interface LFMediaPlayer {
    /**
     * 播放器状态
     */
    enum STATE {
        // 初始状态
        INIT,
        // 准备状态
        PREPARE,
        // 播放状态
        PLAY,
        // 暂停状态
        PAUSE,
        // 播放完成
        FINISH
    }

    /**
     * 播放完成监听
     */
    interface OnCompleteListener {
        // 播放完成
        void onCompleted();
    }

    /**
     * 播放准备完成
     */
    interface OnPreparedListener {
        // 准备好了
        void onPrepare();
    }

    /**
     * 播放器错误
     */
    interface OnErrorListener {
        // 未出错
        int NO_ERROR = 0;
        // 未发现音频和视频
        int ERROR_NO_TRACK = 1;
        // 视频解码失败
        int ERROR_VIDEO_DECODE = 2;
        // 音频解码失败
        int ERROR_AUDIO_DECODE = 3;
        // 状态错误
        int ERROR_STATE = 4;

        // 播放出现错误,返回错误类型
        void onError(int error);
    }

    /**
     * Seek完成监听.
     */
    interface OnSeekFinishListener {
        // seek完成
        void onSeekFinish();
    }

    /**
     * 播放停止监听
     */
    interface OnStoppedListener {
        // 停止播放
        void onPlayerStopped();
    }

    /**
     * 播放准备完成监听
     */
    interface OnPlayerReadyListener {
        // 播放准备完成
        void onPlayerReady();
    }

    /**
     * 动画播放通知view
     */
    interface OnNotifyViewListener {
        // 播放完成
        void onFinished(LFMediaPlayer player);
    }

    // 设置数据源,音视频文件地址
    void setDataSource(String path);

    // 准备播放
    void prepare();

    // 开始播放
    void start();

    // 停止播放
    void stop();

    // 释放播放器
    void release();

    // 暂停播放
    void pause();

    // seek,跳转到指定播放进度
    void seekTo(long time);


    // 获取视频持续时间
    long getDuration();

    // 获取当前播放进度
    long getCurrentPosition();


    // 设置当前预览时间点
    void setPreviewPosition(long time);

    /**
     * 设置seek
     */
    void setSeeking(long time);

    /**
     * Counterpart of setSeeking, taking no time argument.
     */
    void clearSeeking();

    /**
     * 设置动态贴纸
     */
    void setMovingSticker(IMovingSticker sticker);


    /**
     * 设置倒放
     */
    void setReverse(boolean reverse);

    /**
     * 设置声音的大小
     */
    void setVolume(float v);

}
