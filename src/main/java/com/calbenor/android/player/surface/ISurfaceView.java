/*
 * Abstracts the video render target so the player can drive either VideoSurfaceView or
 * VideoTextureView through one set of calls: set the callback, initialize, read the Surface with
 * its size and availability, resize or measure it, then release.
 */
package com.calbenor.android.player.surface;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * getSurfaceHolder only has a value for the SurfaceView-backed implementation; the TextureView one
 * returns null.
 */
public interface ISurfaceView {

    /**
     * 初始化surfaceholder
     */
    void initSurfaceView();

    /**
     * 释放资源
     */
    void release();

    /**
     * 设置回调
     */
    void setCallBack(SurfaceViewCallBack callBack);

    /**
     * 获取 SurfaceHolder
     */
    SurfaceHolder getSurfaceHolder();

    /**
     * 获取Surface
     */
    Surface getSurface();

    /**
     * 获取视频Width
     */
    int getSurfaceWidth();

    /**
     * 获取视频Height
     */
    int getSurfaceHeight();

    /**
     * 设置视频Width
     */
    void setSurfaceWidth(int width);

    /**
     * 设置视频Height
     */
    void setSurfaceHeight(int height);

    /**
     * 是否surface可用
     */
    boolean isSurfaceAvailable();

    /**
     * 重设 SurfaceHolder 尺寸
     */
    void resetHolderSize();

    /**
     * 获取ISurfaceView
     */
    View getSurfaceView();

    /**
     * 设置测量尺寸
     */
    void setMeasuredDimensionX(int width, int height);

    /**
     * 设置sufaceholder固定大小
     */
    void setFixedSize(int width, int height);

}
