/*
 * Renders video through a TextureView and reports its SurfaceTexture lifecycle to a
 * SurfaceViewCallBack. After setCallBack, initSurfaceView makes the view its own
 * SurfaceTextureListener. When the texture becomes available, a Surface is wrapped around it and
 * the callback gets created then changed; size changes and destruction follow. There is no
 * SurfaceHolder, so the holder-size methods do nothing and callers have to use getSurface.
 */
package com.calbenor.android.player.surface;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;

import com.calbenor.base.util.log.DebugLog;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener,ISurfaceView{

    private String                  TAG            = "VMatePlayer_" + VideoTextureView.class.getSimpleName();
    private SurfaceViewCallBack                 mCallBack;

    /**
     * Wraps the current SurfaceTexture; it is null before the texture is available and after it is
     * destroyed.
     */
    private Surface mSurface;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    public VideoTextureView(Context context) {
        super(context);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setCallBack(SurfaceViewCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void initSurfaceView() {
        if (mCallBack == null) {
            return;
        }
        DebugLog.info(TAG, "initSurfaceView");
        setSurfaceTextureListener(this);
    }

    /**
     * A TextureView has no holder, so there is nothing to resize here.
     */
    @Override
    public void resetHolderSize() {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public SurfaceHolder getSurfaceHolder() {
        // Returns null unconditionally, so the player has to draw through getSurface for this
        // view.
        return null;
    }

    @Override
    public Surface getSurface() {
        return mSurface;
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
    public void setMeasuredDimensionX(int width, int height) {
        setMeasuredDimension(width,height);
    }

    @Override
    public void release() {
        mCallBack = null;
    }

    @Override
    public boolean isSurfaceAvailable() {
        // Follows TextureView.isAvailable rather than mSurface, so it can be true while no Surface
        // was wrapped, as when the texture appears with no callback set.
        return this.isAvailable();
    }

    @Override
    public View getSurfaceView() {
        return this;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        DebugLog.info(TAG, "onSurfaceTextureAvailable");
        // With no callback the texture is left unwrapped and mSurface keeps its previous value.
        if (mCallBack == null) {
            return;
        }
        mSurface = new Surface(surface);
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        // Both events fire here, created then changed, so the callback already has the initial
        // size when it handles the change.
        mCallBack.onSurfaceCreated();
        mCallBack.onSurfaceChanged();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mCallBack == null) {
            return;
        }
        DebugLog.info(TAG, "onSurfaceTextureSizeChanged width = " + width + " height = " + height);
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        mCallBack.onSurfaceChanged();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        DebugLog.info(TAG, "onSurfaceTextureDestroyed");
        // Unlike the other handlers, this runs without a callback too, so the texture and the
        // wrapped Surface are freed either way.
        if (surface != null) {
            surface.release();
        }

        if (mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
        if (mCallBack != null) {
            mCallBack.onSurfaceDestroyed();
        }
        // Returning true tells the TextureView that the texture is finished with and nothing more
        // will be drawn into it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(null != mCallBack){
            // Same contract as in VideoSurfaceView: true means the callback has already set the
            // measured size.
            if(mCallBack.onMeasure(widthMeasureSpec, heightMeasureSpec)){
                return;
            }
        }
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }
}
