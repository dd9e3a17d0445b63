/*
 * Renders camera frames together with a decoded video into one offscreen framebuffer, either side
 * by side (duet) or with one picture inset as a bordered window over the other, for screen preview
 * and recording. Each GL frame, onDrawFrame fetches the latest video texture from the player,
 * resumes or pauses playback as recorders attach or detach, and then hands off to the superclass,
 * whose drawToOutput makes sure a layout matching renderMode exists and delegates drawing to it.
 * The layout is rebuilt lazily after a surface change or mode switch, recreating mainTexture at
 * the record size. Both layouts share the renderer's sizes, mainTexture, videoTextureId and the
 * input and output filters.
 */
package com.garbeto.media.video;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.ResolutionPresets;
import com.garbeto.media.config.VideoConfig;
import com.garbeto.media.facade.record.RenderMode;
import com.garbeto.media.opengl.MatrixUtils;
import com.garbeto.media.shortvideo.IPtsProvider;
import com.garbeto.media.shortvideo.player.DuetVideoListener;
import com.garbeto.media.ui.DisplayUtils;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DuetVideoRenderer extends MainRenderer {

    /**
     * Refreshed from player.updateTexture at the start of every onDrawFrame, so layouts always
     * draw the most recently decoded video frame.
     */
    protected int videoTextureId = -1;
    private VideoSource player = new VideoSource();
    /**
     * True while playback was resumed because a recorder is attached; lets onDrawFrame act only on
     * transitions.
     */
    private boolean playingWithRecorder = false;
    private boolean started = false;
    /**
     * Sized to recordConfig in rebuildLayout; both layouts compose their final picture into it.
     */
    protected DoubleFramebuffer mainTexture;
    /**
     * Composition strategy chosen by renderMode; drawToOutput calls drawFrame, and the renderer
     * queries it for output and preview texture ids, scale types and the top offset.
     */
    abstract class Layout {

        protected void release() {};

        public abstract int getOutputTexture();

        public abstract void updateSize();
        
        public abstract void applyTransform(BaseVideoFilter videoFilter);
        
        protected abstract void drawFrame(int textureId);
        
        protected abstract int getScreenScaleType();
        
        protected abstract int getRecordScaleType();

        /**
         * -1 signals that no preview texture is available yet.
         */
        protected int getPreviewId() {
            return -1;
        };

        protected int getMarginTop() {
            return 0;
        }

        protected abstract int renderFrame(int textureId);
    }
    
    /**
     * Null after onSurfaceChanged until the next drawToOutput rebuilds it.
     */
    private Layout layout;

    class PipLayout extends Layout {
        /**
         * Given in dp and converted to pixels in place by the constructor.
         */
        private int marginLeft = 8, marginTop = 60;
        private int windowWidth = 99;
        private int borderWidth = 1;
        /**
         * Created lazily in drawFrame at preview size; holds the composed frame whose id
         * getPreviewId returns.
         */
        protected DoubleFramebuffer overlayTexture;
        @Override
        public void updateSize() {
            // The inset layout previews at the full camera resolution.
            previewWidth = cameraWidth;
            previewHeight = cameraHeight;
        }

        @Override
        public int getOutputTexture() {
            return renderTarget.getTextureId();
        }
        
        /**
         * Needs the GLSurfaceView context for density; each field is overwritten with its pixel
         * value, so the conversion happens once per layout instance.
         */
        public PipLayout() {
            super();
            Context context = glSurfaceView.getContext();
            marginLeft = (int) DisplayUtils.dpToPx(marginLeft, context);
            marginTop = (int) DisplayUtils.dpToPx(marginTop, context);
            windowWidth = (int) DisplayUtils.dpToPx(windowWidth, context);
            borderWidth = (int) DisplayUtils.dpToPx(borderWidth, context);
        }
        
        @Override
        public void applyTransform(BaseVideoFilter videoFilter) {
            videoFilter.setSourceSize(previewWidth, previewHeight);
            videoFilter.setTargetSize(recordConfig.width, recordConfig.height);
            videoFilter.setScaleType(getRecordScaleType());
        }
        
        @Override
        protected int getScreenScaleType() {
            return MatrixUtils.TYPE_CENTER_CROP;
        }

        @Override
        protected void drawFrame(int textureId) {
            // Allocation waits until previewWidth is known, because a zero-size buffer cannot be
            // created usefully.
            if (overlayTexture == null && previewWidth != 0) {
                overlayTexture = new DoubleFramebuffer(previewWidth, previewHeight, false);
            }
            // The filtered camera frame goes to renderTarget first when one exists, then
            // renderFrame composes the inset picture, and the composite is copied into
            // overlayTexture for preview.
            int mainTextureId = applyFilters(textureId);
            int pipTextureId = mainTextureId;
            if (renderTarget != null) {
                outputFilter.drawTexture(true, renderTarget, pipTextureId);
            }
            
            pipTextureId = renderFrame(pipTextureId);
            
            outputFilter.drawTexture(true, overlayTexture, pipTextureId);
        }
        
        @Override
        protected int getRecordScaleType() {
            return MatrixUtils.TYPE_CENTER_CROP;
        }

        private Rect windowRect;
        private int cachedWidth, cachedHeight;

        /**
         * Places the inset window in mainTexture pixels; the result is cached and recomputed only
         * when the width and height pair used as the key changes.
         */
        private Rect computeWindowRect() {
            int pipAdjustedVideoWidth = player.getWidth();
            int pipAdjustedVideoHeight = player.getHeight();

            // In this mode the cache key uses the preview size instead of the video size.
            if (renderMode == RenderMode.FOLLOW_SHOOT_MAIN_PLAY) {
                pipAdjustedVideoWidth = previewWidth;
                pipAdjustedVideoHeight = previewHeight;
            }
            if (windowRect != null && cachedWidth == pipAdjustedVideoWidth && cachedHeight == pipAdjustedVideoHeight) {
                return windowRect;
            }
            cachedWidth = pipAdjustedVideoWidth;
            cachedHeight = pipAdjustedVideoHeight;

            int pipAdjustedViewWidth = viewWidth;
            int pipAdjustedViewHeight = viewHeight;

            // Shrinks one view dimension to match the surface aspect; e.g. view 720x1280 (0.5625)
            // on a 1080x2340 surface (0.4615) gives an adjusted width of (int)(0.4615*1280) = 590.
            if (surfaceWidth > 0 && surfaceHeight > 0 &&
                    viewWidth > 0 && viewHeight > 0) {
                float aspectTolerance = 0.001f;
                float surfaceAspectRatio = (float) surfaceWidth / surfaceHeight;
                float expectedAspectRatio = (float) viewWidth / viewHeight;
                if (Math.abs(surfaceAspectRatio - expectedAspectRatio) > aspectTolerance) {
                    if (surfaceAspectRatio < expectedAspectRatio) {
                        pipAdjustedViewWidth = (int) (surfaceAspectRatio * viewHeight);
                    } else {
                        pipAdjustedViewHeight = (int) (viewWidth / surfaceAspectRatio);
                    }
                }
            }
            // The window keeps the adjusted view aspect; with windowWidth 297 px, 297*1280/590 =
            // 644.
            int pipOriginalWindowHeight =
                    windowWidth * pipAdjustedViewHeight / pipAdjustedViewWidth;

            // bottom right corner
            float screenScale = pipAdjustedViewWidth / (float) surfaceWidth;
            // Aligns the window to the right edge; with screenScale 590/1080 = 0.546 and
            // marginLeft 24 px, x = 590 - 13 - 162 = 415.
            int x = pipAdjustedViewWidth - (int) (marginLeft * screenScale)
                    - (int) (windowWidth * screenScale);

            int y = marginTop;

            // compute relative margin on padded texture

            x += (viewWidth - pipAdjustedViewWidth) / 2;
            // Adds half of the trimmed padding so the window sits inside the centred area; in the
            // example x becomes 415 + (720-590)/2 = 480, and y gains nothing.
            y += (viewHeight - pipAdjustedViewHeight) / 2;

            // back to windows coordinate system
            y *= screenScale;
            // The sizes are scaled like y, e.g. 297*0.546 = 162 wide and 644*0.546 = 351 high; y =
            // (int)(180*0.546) = 98, giving Rect(480, 98, 642, 449).
            int pipWindowWidth = (int) (windowWidth * screenScale);
            int pipWindowHeight = (int) (pipOriginalWindowHeight * screenScale);
            windowRect = new Rect(x, y, x + pipWindowWidth, y + pipWindowHeight);
            return windowRect;
        }

        /**
         * Works in mainTexture and returns its id; the caller then copies that result into
         * overlayTexture.
         */
        @Override
        protected int renderFrame(int textureId) {
            // 1. copy video frame into main texture
            // 2. compute offset on main gl surface for pip window
            // 3. draw border and clear the window area
            // 4. copy pip frame into sub window area
            
            float[] originalTransformMatrix = new float[16];
            System.arraycopy(inputFilter.getTransformMatrix(), 0, originalTransformMatrix, 0, 16);
            // The player fills the filter's matrix array with its own transform so the video
            // texture is sampled correctly; the saved copy is restored afterwards so camera draws
            // are unaffected.
            player.getTransformMatrix(inputFilter.getTransformMatrix());
            
            int playerTextureId = inputFilter.drawTexture(true, overlayTexture, videoTextureId);
            int srcFrameWidth, srcFrameHeight;
            int dstFrameWidth, dstFrameHeight;
            int mainSrcTextureId, pipSrcTextureId;
            // With FOLLOW_SHOOT_MAIN_RECORD the camera fills the frame and the video goes in the
            // window; any other mode swaps them. The src sizes belong to the main picture, the dst
            // sizes to the window.
            if (renderMode == RenderMode.FOLLOW_SHOOT_MAIN_RECORD) {
                srcFrameWidth = previewWidth;
                srcFrameHeight = previewHeight;

                dstFrameWidth = player.getWidth();
                dstFrameHeight = player.getHeight();

                mainSrcTextureId = textureId;
                pipSrcTextureId = playerTextureId;
            } else {
                srcFrameWidth = player.getWidth();
                srcFrameHeight = player.getHeight();

                dstFrameWidth = previewWidth;
                dstFrameHeight = previewHeight;

                mainSrcTextureId = playerTextureId;
                pipSrcTextureId = textureId;
            }


            System.arraycopy(originalTransformMatrix, 0, inputFilter.getTransformMatrix(), 0, 16);
            float[] transform = MatrixUtils.getOriginalMatrix();
            // The main picture is centre-cropped to cover all of mainTexture.
            MatrixUtils.getShowMatrix(transform, MatrixUtils.TYPE_CENTER_CROP, srcFrameWidth, srcFrameHeight,
                    mainTexture.getWidth(), mainTexture.getHeight());

            // draw main view
            outputFilter.drawTexture(false, mainTexture, mainSrcTextureId, transform,
                    new int[]{0, 0, mainTexture.getWidth(), mainTexture.getHeight()});

            // clear the rect which pip goes, and draw a white border rect
            Rect clippingWindow = computeWindowRect();
            int windowX = clippingWindow.left, windowY = clippingWindow.top;
            int windowW = clippingWindow.right - clippingWindow.left, windowH = clippingWindow.bottom - clippingWindow.top;
            // Scissoring limits the white clear to the window rectangle, which later becomes the
            // border; the clear colour goes back to black so later clears on this context are not
            // white.
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            mainTexture.bindWriteTarget();
            GLES20.glScissor(windowX, windowY, windowW, windowH);
            GLES20.glClearColor(1, 1, 1, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glClearColor(0, 0, 0, 1);
            mainTexture.unbind();
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

            // Shrinks the window by borderWidth on every side so a white frame stays visible, e.g.
            // a 3 px border turns 162x351 at (480,98) into 156x345 at (483,101).
            windowX += borderWidth;
            windowY += borderWidth;
            windowW -= borderWidth * 2;
            windowH -= borderWidth * 2;

            // copy pip frame into a sub window
            MatrixUtils.getShowMatrix(transform, MatrixUtils.TYPE_CENTER_CROP, dstFrameWidth, dstFrameHeight,
                    windowW, windowH);
            outputFilter.drawTexture(false, mainTexture,
                    pipSrcTextureId, transform,
                    new int[]{windowX, windowY, windowW, windowH});

            return mainTexture.getTextureId();
        }

        /**
         * Only overlayTexture belongs to this layout; mainTexture is released by rebuildLayout.
         */
        @Override
        protected void release() {
            if (overlayTexture != null) {
                overlayTexture.release();
                overlayTexture = null;
            }
        }

        @Override
        protected int getPreviewId() {
            if (overlayTexture != null) {
                return overlayTexture.getTextureId();
            }
            return -1;
        }
    }

    /**
     * Set to the record size in rebuildLayout; used as the source size for screen and record
     * filters.
     */
    private int viewWidth, viewHeight;
    /**
     * Captured in prepareSource; DuetLayout sizes the video half from these.
     */
    private int videoWidth, videoHeight;
    private VideoConfig recordConfig = VideoConfig.createDefault();
    private boolean prepared = false;
    private float speed = 1.f;
    private RenderMode renderMode = RenderMode.DUET;

    /**
     * Places the filtered camera frame in the left half of mainTexture and the video in the right
     * half.
     */
    class DuetLayout extends Layout{
        int marginTop = 60;

        DuetLayout() {
            super();
            Context context = glSurfaceView.getContext();
            marginTop = (int) DisplayUtils.dpToPx(marginTop, context);

        }

        @Override
        public int getOutputTexture() {
            return mainTexture.getTextureId();
        }

        @Override
        public void applyTransform(BaseVideoFilter videoFilter) {

            videoFilter.setSourceSize(viewWidth, viewHeight);
            videoFilter.setTargetSize(recordConfig.width, recordConfig.height);
            videoFilter.setScaleType(getRecordScaleType());
        }

        @Override
        protected int getScreenScaleType() {
            return MatrixUtils.TYPE_FIT_WIDTH;
        }

        @Override
        protected int getPreviewId() {
            if (mainTexture != null) {
                return mainTexture.getTextureId();
            }
            return -1;
        }

        @Override
        public void updateSize() {
            // Falls back to 600x600 until the camera size is known; otherwise each half is half
            // the record width with camera aspect, e.g. record width 720 and camera 720x1280 give
            // 360x640.
            if (cameraWidth == 0) {
                previewWidth = 600;
                previewHeight = 600;
            } else {
                previewWidth = recordConfig.width / 2;
                previewHeight = previewWidth * cameraHeight / cameraWidth;
            }
            
        }

        @Override
        protected void drawFrame(int textureId) {
            // The camera frame is filtered, both halves are composed into mainTexture, and the
            // result is drawn again into mainTexture through the output filter.
            int mainTextureId = applyFilters(textureId);

            int previewTextureId = renderFrame(mainTextureId);

            outputFilter.drawTexture(true, mainTexture, previewTextureId);
        }

        @Override
        protected int getRecordScaleType() {
            return MatrixUtils.TYPE_CENTER_INSIDE;
        }

        @Override
        protected int getMarginTop() {
            return marginTop;
        }

        @Override
        protected int renderFrame(int textureId) {
            float originalTransformMatrix[] = new float[16];
            System.arraycopy(inputFilter.getTransformMatrix(), 0, originalTransformMatrix, 0, 16);
            player.getTransformMatrix(inputFilter.getTransformMatrix());

            float[] transform;
            transform = MatrixUtils.getOriginalMatrix();
            // Centre-crops the video into a half-width, full-height region.
            MatrixUtils.getShowMatrix(transform, MatrixUtils.TYPE_CENTER_CROP, videoWidth, videoHeight,
                    mainTexture.getWidth() / 2, mainTexture.getHeight());

            float[] targetMatrix = MatrixUtils.getOriginalMatrix();
            // The base matrix of the input filter is combined with the crop so the video keeps its
            // base orientation; the viewport starts at half width, so the video lands in the right
            // half.
            Matrix.multiplyMM(targetMatrix, 0, transform, 0, inputFilter.getBaseMatrix(), 0);
            inputFilter.drawTexture(false, mainTexture, videoTextureId, targetMatrix,
                    new int[]{mainTexture.getWidth() / 2, 0, mainTexture.getWidth() / 2, mainTexture.getHeight()});


            // Restores the camera transform before the camera half is drawn, centre-cropped into
            // the left half.
            System.arraycopy(originalTransformMatrix, 0, inputFilter.getTransformMatrix(), 0, 16);
            float[] transform2 = MatrixUtils.getOriginalMatrix();
            MatrixUtils.getShowMatrix(transform2, MatrixUtils.TYPE_CENTER_CROP, previewWidth, previewHeight,
                    mainTexture.getWidth() / 2, mainTexture.getHeight());

            outputFilter.drawTexture(false, mainTexture, textureId, transform2,
                    new int[]{0, 0, mainTexture.getWidth() / 2, mainTexture.getHeight()});
            return mainTexture.getTextureId();
        }
    }

    public DuetVideoRenderer(GLSurfaceView glSurfaceView) {
        super(glSurfaceView);
    }

    public IPtsProvider getPtsProvider() {
        return player.getPtsProvider();
    }

    public void setDuetVideoListener(DuetVideoListener duetVideoListener) {
        player.setListener(duetVideoListener);
    }
    
    public void setSpeed(float speed) {
        this.speed = speed;
        player.setSpeed(this.speed);
    }
    
    /**
     * Only records the mode and reapplies the speed; ensureLayout swaps the layout on the next
     * drawn frame.
     */
    public synchronized void setRenderMode(RenderMode renderMode) {
        this.renderMode = renderMode;
        player.setSpeed(speed);
    }
    
    /**
     * Returns false when open throws IOException or reports failure; the video size is read only
     * when open does not throw.
     */
    public boolean prepareSource(String filePath) {
        try {
            prepared = player.open(filePath);
            videoWidth = player.getWidth();
            videoHeight = player.getHeight();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return prepared;
    }

    /**
     * Failures from the player are swallowed so stopping never throws to the caller.
     */
    public void stopVideo() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {

            }
        }
    }

    /**
     * recordConfig is refreshed before updateSize because DuetLayout sizes its preview from
     * recordConfig.width; mainTexture is recreated at the new record size before setupRenderers
     * runs.
     */
    private void rebuildLayout() {
        layout = (renderMode == RenderMode.DUET) ? new DuetLayout() : new PipLayout();
        if (mainTexture != null) {
            mainTexture.release();
            mainTexture = null;
        }
        updateRecordConfig();
        layout.updateSize();
        viewWidth = recordConfig.width;
        viewHeight = recordConfig.height;
        mainTexture = new DoubleFramebuffer(viewWidth, viewHeight, false);
        setupRenderers();
    }
    
    /**
     * Builds a layout on first use and rebuilds it when the mode calls for the other layout type;
     * for any mode other than DUET, rebuildLayout creates a PipLayout.
     */
    private void ensureLayout() {
        if (layout == null) {
            rebuildLayout();
        } else {
            boolean mismatch =
                    renderMode == RenderMode.DUET && layout instanceof PipLayout ||
                    (renderMode == RenderMode.FOLLOW_SHOOT_MAIN_RECORD || renderMode == RenderMode.FOLLOW_SHOOT_MAIN_PLAY) && layout instanceof DuetLayout;
            if (mismatch) {
                layout.release();
                rebuildLayout();
            }
        }
    }

    @Override
    protected void drawToOutput(int textureId) {
        ensureLayout();
        if (layout != null) {
            layout.drawFrame(textureId);
        }
    }

    @Override
    protected int getRenderTextureId() {
        if (layout != null) {
            return layout.getOutputTexture();
        }
        return -1;
    }

    @Override
    protected int getOutputTextureId() {
        return layout.getPreviewId();
    }

    public void pauseVideo() {
        if (player != null) {
            try {
                player.pause();
            } catch (Exception e) {

            }
        }
    }

    public void releaseVideo() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void setIsTakeAdvancedBeauty(boolean state) {

    }
    /**
     * Logs surface creation, initialises the superclass, then hands player startup to
     * RenderHandler.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        Logger.log("LfMedia", "Render surface created");
        super.onSurfaceCreated(gl, config);

        Logger.log("jdoe","getTexture" + String.valueOf(videoTextureId));
        // The player is started on the RenderHandler's thread, after this callback has returned.
        RenderHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Refreshes the record config for the new surface size and drops the layout, so the next draw
     * rebuilds it and mainTexture at the new size.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);
        updateRecordConfig();
        if (layout != null) {
            layout.release();
            layout = null;
        }
    }

    @Override
    protected void configureScreenRenderer(BaseVideoFilter target) {
        // Maps the full record-size picture onto the surface using the layout's scale type,
        // shifted up by its top margin (60 dp for duet, 0 for the inset layout).
        target.setSourceSize(viewWidth, viewHeight);
        target.setTargetSize(surfaceWidth, surfaceHeight);
        if (layout != null) {
            target.setScaleType(layout.getScreenScaleType());
            target.setOffset(0, -layout.getMarginTop());
        }
    }

    @Override
    protected void applyVideoConfig(BaseVideoFilter target) {
        if (layout != null) {
            layout.applyTransform(target);
        }
    }

    /**
     * The encoder receives the current recordConfig before the superclass attaches it, so
     * recording uses the same size as the composition.
     */
    @Override
    public void setRecorder(SurfaceVideoEncoder encoder) {
        if (encoder != null) {
            encoder.setParams(recordConfig);
        }
        super.setRecorder(encoder);
    }

    /**
     * Delegates to the current layout, so the pass-through result is the composed frame.
     */
    @Override
    protected int passThrough(int textureId) {
        return layout.renderFrame(textureId);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Must run every frame, before any drawing, so the layouts see a current videoTextureId.
        videoTextureId = player.updateTexture();

        if (recordRenderer != null || frameRecordRenderer != null) {
            // While either recorder is attached, the video plays. The flag makes resume and pause
            // run once per transition, not once per frame.
            if (!playingWithRecorder) {
                player.resume();
                playingWithRecorder = true;
            }
        } else if (playingWithRecorder) {
            playingWithRecorder = false;
            player.pause();
        }
        // Clears with the colour set previously; the black colour set here applies to later
        // clears.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        super.onDrawFrame(gl);
    }

    /**
     * Derives the record size from the surface size and the current render mode.
     */
    private void updateRecordConfig() {
        recordConfig = ResolutionPresets.buildPresetVideoConfig(surfaceWidth, surfaceHeight, renderMode);
    }

    /**
     * Restarts the video from its beginning through the player.
     */
    public void seekVideoToStart(){
        player.seekToStart();
    }
}
