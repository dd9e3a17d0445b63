/*
 * Lets VideoSurfaceView and VideoTextureView pass surface created, changed and destroyed events to
 * the player. Through it they also ask the player for the core type and video size, and give it
 * first say over each measure pass.
 */
package com.calbenor.android.player.surface;

public interface SurfaceViewCallBack {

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

    /**
     * 测量事件，返回true表示已处理，不再执行默认测量
     */
    boolean onMeasure(int widthMeasureSpec, int heightMeasureSpec);
}
