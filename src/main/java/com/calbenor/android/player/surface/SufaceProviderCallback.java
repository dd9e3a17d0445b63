/*
 * Declares the same core-type, video-size and surface lifecycle methods as SurfaceViewCallBack,
 * without its onMeasure hook.
 */
package com.calbenor.android.player.surface;

public interface SufaceProviderCallback {

    /**
     * 获取内核类型
     */
    int getCoreType();

    /**
     * 获取VideoWidth
     */
    int getVideoWidth();

    /**
     * 获取VideoHeight
     */
    int getVideoHeight();

    /**
     * SurfaceChange事件
     */
    void onSurfaceChanged();

    /**
     * SurfaceCreate事件
     */
    void onSurfaceCreated();

    /**
     * SurfaceDestroy事件
     */
    void onSurfaceDestroyed();

}
