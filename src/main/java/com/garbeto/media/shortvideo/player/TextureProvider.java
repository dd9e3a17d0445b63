/*
 * Describes a source of video or image frames as textures for a renderer to draw. Implementations
 * go through prepare, start, pause, resume, stop and release, offer several ways to seek, and
 * report frame size, draw matrix and texture type. They take an EglCore context and notify
 * listeners when frames arrive, playback ends, seeks finish or errors occur.
 */
package com.garbeto.media.shortvideo.player;

import android.opengl.EGLSurface;

import com.garbeto.media.opengl.EglCore;

/**
 * Texture（视频、图片）帧提供接口，APP需要提供实现
 *
 */
public interface TextureProvider {
    /**
     * 准备阶段，初始化纹理（视频和图片）
     * @return 返回表明真的ok
     */
    boolean prepare();

    /**
     * 开始提供帧
     */
    void start();

    /**
     * 暂停动作，暂停媒体的播放
     */
    void pause();

    /**
     * 媒体开始播放
     */
    void resume();

    /**
     * 等待seek完成
     * @param timestampUs
     */
    void waitSeekTo(long timestampUs);

    /**
     * 等待线程启动
     */
    void waitThreadStart();

    /**
     * 停止媒体控制，释放监听和线程
     */
    void stop();

    /**
     * 释放资源比如底层数据类
     */
    void release();


    /**
     * 暂停状态下的seek
     * @param timestampUs
     */
    void handlePauseSeek(long timestampUs);

    /**
     * 立刻Seek，一般在资源已经准备好的情况下调用
     */
    void directSeekTo(long timestampUs);

    void pauseSeekTo(long timestampUs);



    /**
     * 获取帧的宽
     */
    int getFrameWidth();

    /**
     * Pairs with getFrameWidth for the frame's pixel size.
     */
    int getFrameHeight();


    /**
     * 获取图像处理的Matrix
     */
    float[] getDrawMatrix();


    /**
     * 是否是外部纹理
     */
    boolean isOes();

    /**
     * 供纹理使用的 EglContext对象
     */
    void glInit(EglCore eglCore, EGLSurface surface);

    void setDataSource(String path);



    /********调用监听***************/

    /**
     * 释放Frame
     */
    void releaseTextureFrame(TextureFrame frame);

    /**
     * 设置资源提供器监听
     */
    void setListener(TextureProviderListener listener);

    /**
     * 设置seek完成监听
     */
    void setSeekListener(OnSeekFinishListener listener);


    void setOnErrorListener(LFMediaPlayer.OnErrorListener listener);

    void setRenderSize(int width, int height);


    /**
     * Carries one provided frame: its texture name and timestamp in microseconds.
     */
    public static class TextureFrame {
        public TextureFrame(int textureId, long timestampUs) {
            this.textureId = textureId;
            this.timestampUs = timestampUs;
            this.matrix = matrix;
        }

        /**
         * Package-private, so only classes in this package read these fields directly.
         */
        int textureId;
        float[] matrix;
        long timestampUs;
    }

    /**
     * TextureProvider监听，包括通知Frame到达，通知播放结束
     */
    public interface TextureProviderListener {
        /**
         * 通知加载Frame到达
         */
        void onFrameProvide(TextureFrame textureFrame);

        /**
         * 播放结束
         */
        void onFrameProviderFinished(boolean repeat);
    }

    /**
     * Registered through setSeekListener; onComplete takes no arguments.
     */
    public interface OnSeekFinishListener {
        void onComplete();
    }

}
