/*
 * A FrameLayout that shows the camera through a RenderSurfaceView and its renderer, which is
 * MainRenderer for NORMAL and DuetVideoRenderer for PK, with a focus ring drawn on top. Beauty,
 * lookup, mirror and effect calls go to the current renderer, and the duet calls act only when
 * that renderer is a DuetVideoRenderer. Taps start touch focus through FocusManager, and pinches
 * step CameraHolder zoom, with zoom blocked while focusing. onMeasure keeps the aspect ratio when
 * exactly one dimension is fixed, and visibility changes detach or reattach the surface view.
 */
package com.garbeto.media.facade.record;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garbeto.media.R;
import com.garbeto.media.annotation.GarbeToAPI;
import com.garbeto.media.camera.CameraHolder;
import com.garbeto.media.camera.CameraInfo;
import com.garbeto.media.camera.CameraZoomListener;
import com.garbeto.media.camera.focus.FocusManager;
import com.garbeto.media.camera.focus.FocusPieView;
import com.garbeto.media.codec.WeakRunnableHandler;
import com.garbeto.media.effect.EffectProcessor;
import com.garbeto.media.shortvideo.player.DuetVideoListener;
import com.garbeto.media.ui.RenderSurfaceView;
import com.garbeto.media.video.BaseRenderer;
import com.garbeto.media.video.DuetVideoRenderer;
import com.garbeto.media.video.MainRenderer;

/**
 * 集成了RenderSurfaceView的SurfaceTexture显示
 */
@GarbeToAPI(tips = "need refactor!!!")
public class RenderCameraView extends FrameLayout {
    private Context mContext;
    private RenderSurfaceView mRenderSurfaceView;
    private BaseRenderer mRenderer;
    /**
     * Set true only by changeFocusModeUI when the camera supports and enables touch focus;
     * onTouchEvent uses it to decide whether taps reach the focus detector.
     */
    private boolean isFocusTouchMode = false;
    //是否处于聚焦模式(避免聚焦和缩放同时使用)
    private boolean mIsFocusing;
    private FocusPieView mFocusHudRing;
    private CameraZoomListener mZoomListener;
    private WeakRunnableHandler mHandler;
    private FocusManager mFocusManager;
    private GestureDetector mFocusGestureDetector;
    private ScaleGestureDetector mZoomGestureDetector;
    /**
     * Tracks whether the surface view is currently a child. It starts true, so the first
     * updateRender adds the surface view.
     */
    private boolean isRenderSurfaceViewShowing = true;
    /**
     * Width divided by height, 9/16 by default and overridable from XML; onMeasure derives the
     * missing dimension from it.
     */
    private float mAspectRatio = 9.0f / 16;
    private float exposureCompensationRatio = 0.5f;
    /**
     * The attribute constructors set this through initAspectRatio before initView, so the first
     * updateRender already builds the right renderer.
     */
    private BaseRenderer.RenderType mRenderType = BaseRenderer.RenderType.NORMAL;
    private RenderMode renderMode;
    private EffectProcessor processor;
    private boolean lowBeauty;
    private boolean beauty;

    private String effect;

    public RenderCameraView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public void setEffectProcessor(EffectProcessor processor) {
        // Stored so that updateRender can hand the same processor to any renderer it creates
        // later.
        this.processor = processor;
        if (mRenderer != null) {
            mRenderer.setEffectProcessor(processor);
        }
    }


    public RenderCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initAspectRatio(attrs);
        initView();
    }

    public RenderCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initAspectRatio(attrs);
        initView();
    }

    private void initView() {
        mHandler = new WeakRunnableHandler();
        // The surface view is added before the focus ring, so the ring draws above the preview.
        updateRender(mRenderType);

        //焦距手势初始化
        mFocusHudRing = new FocusPieView(mContext);
        // A 60dp square ring centered in the view.
        LayoutParams hudLayoutParams = new LayoutParams(dip2px(mContext, 60), dip2px(mContext, 60));
        hudLayoutParams.gravity = Gravity.CENTER;
        addView(mFocusHudRing, hudLayoutParams);

        mFocusManager = new FocusManager();
        mFocusManager.setFocusListener(new FocusCallback());

        mFocusGestureDetector = new GestureDetector(mContext, new GestureListener());
        mZoomGestureDetector = new ScaleGestureDetector(mContext, new ScaleListener());
    }

    public void updateRender(BaseRenderer.RenderType renderType) {
        // Replaces both the surface view and the renderer. A surface listener or renderer handed
        // out before, such as the ones bound by CameraRecorder.bindRenderCameraView, still belongs
        // to the old instances.
        if (mRenderSurfaceView != null) {
            removeView(mRenderSurfaceView);
            mRenderSurfaceView = null;
        }
        this.mRenderType = renderType;
        mRenderSurfaceView = new RenderSurfaceView(mContext);
        if (mRenderType == BaseRenderer.RenderType.NORMAL) {
            mRenderer = new MainRenderer(mRenderSurfaceView);
        } else if (mRenderType == BaseRenderer.RenderType.PK) {
            mRenderer = new DuetVideoRenderer(mRenderSurfaceView);
        }
        mRenderer.setEffectProcessor(processor);
        mRenderSurfaceView.bindRenderer(mRenderer);
        LayoutParams renderSurfaceViewLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // While the view is hidden the new surface view is not attached; addRenderSurfaceView
        // attaches it when the view becomes visible.
        if (isRenderSurfaceViewShowing) {
            addView(mRenderSurfaceView, renderSurfaceViewLayoutParams);
        }
    }

    public boolean setPKDataSource(String url) {
        // Returns false unless a PK renderer is active; otherwise the result comes from
        // DuetVideoRenderer.prepareSource.
        if (mRenderSurfaceView != null && mRenderer instanceof DuetVideoRenderer) {
            return ((DuetVideoRenderer) mRenderer).prepareSource(url);
        }
        return false;
    }

    public void setRenderMode(RenderMode renderMode) {
        // The mode is stored even when the renderer is not a duet renderer, so getRenderMode still
        // returns it.
        this.renderMode = renderMode;
        if (mRenderSurfaceView != null && mRenderer instanceof DuetVideoRenderer) {
            ((DuetVideoRenderer) mRenderer).setRenderMode(renderMode);
        }
    }

    public RenderMode getRenderMode() {
        return renderMode;
    }

    public void setDuetFinishLister(DuetVideoListener duetFinishLister) {
        if (mRenderSurfaceView != null && mRenderer instanceof DuetVideoRenderer) {
            ((DuetVideoRenderer) mRenderer).setDuetVideoListener(duetFinishLister);
        }
    }

    public void setDuetSpeed(float duetSpeed) {
        if (mRenderSurfaceView != null && mRenderer instanceof DuetVideoRenderer) {
            ((DuetVideoRenderer) mRenderer).setSpeed(duetSpeed);
        }
    }

    public void releaseDuetVideo() {
        if (mRenderSurfaceView != null && mRenderer instanceof DuetVideoRenderer) {
            ((DuetVideoRenderer) mRenderer).releaseVideo();
        }
    }

    public void stopDuetVideo() {
        if (mRenderSurfaceView != null && mRenderer instanceof DuetVideoRenderer) {
            ((DuetVideoRenderer) mRenderer).stopVideo();
        }
    }

    public void setPKReplay() {
        if (mRenderSurfaceView != null && mRenderer instanceof DuetVideoRenderer) {
            ((DuetVideoRenderer) mRenderer).seekVideoToStart();
        }
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Both the ring and the meter point move to the tap position before focusing starts
            // there.
            if (mFocusManager != null) {
                mFocusHudRing.setPosition(e.getX(), e.getY());
            }
            mFocusHudRing.setMeterPosition(e.getX(), e.getY());
            mFocusManager.startFocus();
            return super.onSingleTapConfirmed(e);
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // While focusing, the pinch is consumed without zooming. Each callback moves zoom one
            // step in the pinch direction and passes the returned progress to the listener. A
            // factor of exactly 1 returns false, so the detector keeps accumulating movement until
            // the factor differs from 1.
            if (!mIsFocusing) {
                //onScale放大时，detector.getScaleFactor()大于1，缩小时小于1(前放大后缩小都是相对与前一次操作)
                if (detector.getScaleFactor() > 1) {
                    float zoomProgress = CameraHolder.getInstance().zoom(true);
                    if (mZoomListener != null) {
                        mZoomListener.onZoomProgress(zoomProgress);
                    }
                } else if (detector.getScaleFactor() < 1) {
                    float zoomProgress = CameraHolder.getInstance().zoom(false);
                    if (mZoomListener != null) {
                        mZoomListener.onZoomProgress(zoomProgress);
                    }
                } else {
                    return false;
                }
            }
            return true;
        }
    }

    private static int dip2px(Context context, float dpValue) {
        // Adding 0.5 rounds to the nearest pixel: at density 3.0, 60dp gives 180.5, which becomes
        // 180; at density 1.5 it gives 90.5, which becomes 90.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private void initAspectRatio(AttributeSet attrs) {
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.CameraLivingView);
        mAspectRatio = typedArray.getFloat(R.styleable.CameraLivingView_lf_aspect_ratio, 9.0f / 16);
        // The attribute value is compared with the enum ordinal; any value other than PK's falls
        // back to NORMAL.
        int type = typedArray.getInt(R.styleable.CameraLivingView_lf_render_type, BaseRenderer.RenderType.NORMAL.ordinal());
        if (type == BaseRenderer.RenderType.PK.ordinal()) {
            mRenderType = BaseRenderer.RenderType.PK;
        } else {
            mRenderType = BaseRenderer.RenderType.NORMAL;
        }
    }

    public void setOnZoomProgressListener(CameraZoomListener zoomListener) {
        mZoomListener = zoomListener;
    }

    private class FocusCallback implements FocusManager.FocusListener {

        /**
         * Marks focusing so pinch zoom is ignored, then shows the ring with a 1000 ms working
         * animation. onFocusReturns clears the mark whether or not focus succeeded.
         */
        @Override
        public void onFocusStart() {
            Log.e("CameraDebug", " onFocuStart");
            mFocusHudRing.setFocusImage(true);
            mIsFocusing = true;
            mFocusHudRing.setVisibility(VISIBLE);
            mFocusHudRing.animateWorking(1000);
            requestLayout();
        }

        @Override
        public void onFocusReturns(boolean success) {
            Log.e("CameraDebug", " onFocusReturns");
            mIsFocusing = false;
        }
    }

    public void setSurfaceListener(RenderSurfaceView.SurfaceListener surfaceListener) {
        // Attaches to the current surface view only, so it must be set again after updateRender.
        mRenderSurfaceView.setSurfaceListener(surfaceListener);
    }

    public SurfaceTexture getSurfaceTexture() {
        return mRenderer.getSurfaceTexture();
    }

    public BaseRenderer getRenderer() {
        return mRenderer;
    }

    @Override
    public void setVisibility(int visibility) {
        // Setting the same visibility again does nothing. GONE and INVISIBLE both detach the
        // surface view.
        if (visibility == getVisibility()) {
            return;
        }
        switch (visibility) {
            case GONE:
                removeRenderSurfaceView();
                break;
            case INVISIBLE:
                removeRenderSurfaceView();
                break;
            case VISIBLE:
                addRenderSurfaceView();
                break;
        }
        super.setVisibility(visibility);
    }

    private void addRenderSurfaceView() {
        if (!isRenderSurfaceViewShowing) {
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams
                    .MATCH_PARENT);
            // Index 0 puts the surface view back beneath the focus ring.
            addView(mRenderSurfaceView, 0, layoutParams);
            isRenderSurfaceViewShowing = true;
        }
    }

    private void removeRenderSurfaceView() {
        if (isRenderSurfaceViewShowing) {
            removeView(mRenderSurfaceView);
            isRenderSurfaceViewShowing = false;
        }
    }

    public void setEnableBeautyColor(boolean isEnableBeautyColor) {
        mRenderer.setEnableBeautyColor(isEnableBeautyColor);
    }

    public void setSlimFace(float slimFace) {
        mRenderer.setSlimFace(slimFace);
    }

    public void setIsTakeAdvancedBeauty(boolean isTake) {
        mRenderer.setIsTakeAdvancedBeauty(isTake);
    }

    public boolean isBeautyOn() {
        return mRenderer.isBeautyOn();
    }

    public void setLookup(Bitmap lookupBitmap) {
        setLookup(lookupBitmap, 1.f);
    }

    public void setLookup(final Bitmap lookupBitmap, final float intensity) {
        // A null lookup turns beauty color on, and any other bitmap turns it off. The lookup
        // itself is queued on the surface view's render queue instead of being called directly.
        if (null == lookupBitmap) {
            setBeautyLookup(true);
        } else {
            setBeautyLookup(false);
        }
        mRenderSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setLookup(lookupBitmap, intensity);
            }
        });
    }

    public void queueEvent(Runnable r) {
        mRenderSurfaceView.queueEvent(r);
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        if (mRenderSurfaceView != null) {
            mRenderSurfaceView.setZOrderMediaOverlay(isMediaOverlay);
        }
    }

    public void changeFocusModeUI() {
        // With touch focus supported and enabled, touch mode turns on and after 1000 ms the ring
        // recenters and focusing starts. Otherwise only the meter position is reset after 1000 ms.
        CameraInfo cameraInfo = CameraHolder.getInstance().getCameraInfo();
        if (cameraInfo != null && cameraInfo.supportTouchFocus && cameraInfo.touchFocusEnabled) {
            isFocusTouchMode = true;
            if (mFocusManager != null)
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFocusHudRing.resetPosition();
                        mFocusManager.startFocus();
                    }
                }, 1000);
        } else {
            if (mFocusManager != null)
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFocusHudRing.resetMeterPosition();
                    }
                }, 1000);
        }
    }

    public void mirror(boolean isMirror) {
        mRenderer.mirror(isMirror);
    }

    /**
     * 这里的GestureDetector是view里的OnGestureListener
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In touch mode the zoom detector runs before the || expression, so both detectors see
        // every event even when the tap detector consumes it. Outside touch mode PK consumes all
        // touches without zooming, and other render types only pinch zoom.
        if (isFocusTouchMode) {
            //聚焦手势和缩放手势
            boolean isZoomTouched = mZoomGestureDetector.onTouchEvent(event);
            return mFocusGestureDetector.onTouchEvent(event) || isZoomTouched;
        }else {
            if (mRenderType != BaseRenderer.RenderType.PK) {
                return mZoomGestureDetector.onTouchEvent(event);
            } else {
                return true;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int finalWidth;
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);

        int finalHeight;
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        // With width EXACTLY 1080, height AT_MOST and a ratio of 9/16, the height becomes 1080 /
        // 0.5625 = 1920. With height EXACTLY 1920 and width AT_MOST, the width becomes 1080. Any
        // other pair of modes passes through unchanged.
        if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.AT_MOST) {
            finalWidth = widthSpecSize;
            finalHeight = (int) (finalWidth / mAspectRatio);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
        } else if (widthSpecMode == MeasureSpec.AT_MOST && heightSpecMode == MeasureSpec.EXACTLY) {
            finalHeight = heightSpecSize;
            finalWidth = (int) (finalHeight * mAspectRatio);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setBeautyLookup(boolean isEnableBeautyColor) {
        // Does the same as setEnableBeautyColor; setLookup uses it to switch beauty color against
        // the lookup filter.
        mRenderer.setEnableBeautyColor(isEnableBeautyColor);
    }

    public void setBeautyLevel(float beautyLevel) {
        mRenderer.setBeautyLevel(beautyLevel);
    }
}
