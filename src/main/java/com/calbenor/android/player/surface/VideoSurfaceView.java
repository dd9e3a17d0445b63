/*
 * Renders video through a SurfaceView and reports the surface's lifecycle to a
 * SurfaceViewCallBack. After setCallBack, initSurfaceView registers mSHCallback on the holder and
 * picks the surface type from the callback's core type. The holder callbacks store the holder and
 * its size and forward each event, and each measure pass is offered to the callback first. Once
 * release drops the callback, all three holder events are ignored.
 */
package com.calbenor.android.player.surface;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.calbenor.base.util.log.DebugLog;

public class VideoSurfaceView extends SurfaceView implements ISurfaceView {

    private String                  TAG            = "VMatePlayer_" + VideoSurfaceView.class.getSimpleName();
    /**
     * Null until setCallBack and again after release; every entry point here checks it first.
     */
    private SurfaceViewCallBack                 mCallBack;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; isSurfaceAvailable and getSurface are
     * derived from it.
     */
    private SurfaceHolder           mSurfaceHolder = null;

    private int mSurfaceWidth;
    private int mSurfaceHeight;

    public VideoSurfaceView(Context context) {
        super(context);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setCallBack(SurfaceViewCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void initSurfaceView() {
        // Without a callback nothing is registered, so calling this before setCallBack leaves the
        // view with no holder events.
        if (mCallBack == null) {
            return;
        }

        DebugLog.info(TAG, "initSurfaceView");
        getHolder().addCallback(mSHCallback);
        // core type 2 renders into a normal RGBA surface
        if (mCallBack.getCoreType() == 2) {
            getHolder().setFormat(PixelFormat.RGBA_8888);
            getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        } else {
            getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

    }

    @Override
    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceHolder;
    }

    @Override
    public Surface getSurface() {
        return (mSurfaceHolder == null) ? null : mSurfaceHolder.getSurface();
    }

    @Override
    public int getSurfaceWidth() {
        return mSurfaceWidth;
    }

    @Override
    public int getSurfaceHeight() {
        return mSurfaceHeight;
    }

    @Override
    public void setSurfaceWidth(int width) {
        mSurfaceWidth = width;
    }

    @Override
    public void setSurfaceHeight(int height) {
        mSurfaceHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(null != mCallBack){
            // True means the callback has already set the size, for instance through
            // setMeasuredDimensionX. Android requires onMeasure to set a measured dimension, so
            // the callback must not return true without doing so.
            if( mCallBack.onMeasure(widthMeasureSpec, heightMeasureSpec)){
                return;
            }
        }
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }

    @Override
    public void setMeasuredDimensionX(int width, int height) {
        // Public route to the protected setMeasuredDimension, for callbacks that take over
        // measuring.
        setMeasuredDimension(width,height);
    }

    @Override
    public void resetHolderSize() {
        // Fixes the buffer one pixel below the last reported size, so 1080 by 1920 becomes 1079 by
        // 1919; a size of 0 or less becomes 0.
        getHolder().setFixedSize((mSurfaceWidth > 0? mSurfaceWidth -1:0),
                (mSurfaceHeight > 0? mSurfaceHeight -1:0));
    }

    @Override
    public void setFixedSize(int width, int height) {
        getHolder().setFixedSize(width,height);
    }

    @Override
    public void release() {
        // Only the callback is dropped. mSHCallback stays registered but returns early from then
        // on, so mSurfaceHolder keeps its last value.
        mCallBack = null;
    }

    /*
    * callback of Surface
    */
    private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mCallBack == null) {
                return;
            }
            DebugLog.info(TAG, "surfaceChanged w = " + width + " h = " + height);
            holder.setKeepScreenOn(true);
            // Holder events overwrite any size set earlier through setSurfaceWidth or
            // setSurfaceHeight.
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            mCallBack.onSurfaceChanged();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (mCallBack == null) {
                return;
            }
            DebugLog.info(TAG, "surfaceCreated");
            mSurfaceHolder = holder;
            holder.addCallback(mSHCallback);
            mCallBack.onSurfaceCreated();

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mCallBack == null) {
                return;
            }
            DebugLog.info(TAG, "surfaceDestroyed");
            // Cleared before notifying, so the callback already sees isSurfaceAvailable as false.
            mSurfaceHolder = null;
            mCallBack.onSurfaceDestroyed();
        }
    };

    @Override
    public boolean isSurfaceAvailable() {
        return (mSurfaceHolder != null);
    }

    @Override
    public View getSurfaceView() {
        return this;
    }
}
