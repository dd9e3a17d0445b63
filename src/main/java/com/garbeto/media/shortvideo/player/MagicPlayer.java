package com.garbeto.media.shortvideo.player;

import android.content.Context;
import android.view.Surface;

import com.garbeto.media.constant.FilterType;
import com.garbeto.media.facade.effect.IMovingSticker;
import com.garbeto.media.facade.effect.TimeRemapper;
import com.garbeto.media.facade.effect.TransitionConfig;
import com.garbeto.media.shortvideo.effect.FilterSegmentList;

/**
 * FilterType here comes from com.garbeto.media.constant, not the enum of the same name in the
 * effect package.
 */
public interface MagicPlayer {

    // 设置surface
    void setSurface(Surface surface);

    // 设置渲染的大小
    void setRenderSize(int width, int height);

    // 设置视频源
    void setDataSource(String path);

    // 准备播放
    void prepare();

    // 开始播放
    void start();

    // 停止播放
    void stop();

    // 释放播放资源
    void release();

    // 暂停播放视频
    void pause();

    // 恢复播放视频
    void resume();

    // 暂停时,跳转到指定时间
    void pauseSeek(long time);


    // 获取持续时间
    long getDuration();

    // 设置重复播放效果
    void setRepeatEffect(TransitionConfig repeatEffect);

    // 获取重复播放效果
    TransitionConfig getRepeatEffect();


    // 设置慢放效果
    void setSlowEffect(TimeRemapper timeRemapper);

    // 获取慢放效果
    TimeRemapper getSlowEffect();


    //设置滤镜效果
    void setFilterType(Context context, FilterType filterType);

    // 设置动态贴纸
    void setMovingSticker(IMovingSticker sticker);

    // 设置配乐
    void setBgMusic(String path, long startTime, long endTime);

    // 设置播放速度
    void setSpeed(float speed);


    // 设置视频分段特效
    void setFilterEffectList(FilterSegmentList filterEffectList);

    // 获取视频分段特效
    FilterSegmentList getFilterEffectList();

    // 设置音量
    void setVolume(float v);

    // 设置音乐音量
    void setMusicVolume(float v);

    // 清除特效
    void setNoneEffect();

    /**
     * Takes MagicReversePlayer's OnCompleteListener type, not one declared in this interface.
     */
    void setOnCompleteListener(MagicReversePlayer.OnCompleteListener listener);

    /**
     * The unqualified OnErrorListener resolves within this package, not to
     * LFMediaPlayer.OnErrorListener.
     */
    void setOnErrorListener(OnErrorListener listener);

    void setOnProgressListener(OnProgressListener listener);

    interface OnProgressListener {
        /**
         * The range of progress is not fixed by this interface.
         */
        void onProgress(double progress);
    }
}
