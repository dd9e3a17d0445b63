/*
 * Runs on the GLSurfaceView's GL thread. Each camera frame triggers a render: the frame is made
 * upright in a framebuffer sized from the camera, then processed and copied into renderTarget,
 * which is drawn to the view and to whichever encoders are attached. Setters may be called from
 * other threads; they only store values or flags, and the GL work they imply happens at the next
 * frame. That work is building encoder filters, uploading the lookup, initializing the paster and
 * rebuilding buffers. Nothing draws until CameraHolder reports camera info, since the buffers are
 * sized from it.
 */
package com.garbeto.media.video;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.garbeto.media.camera.CameraHolder;
import com.garbeto.media.camera.CameraInfo;
import com.garbeto.media.config.VideoConfig;
import com.garbeto.media.effect.BeautyConfig;
import com.garbeto.media.effect.EffectProcessor;
import com.garbeto.media.opengl.EglManager;
import com.garbeto.media.opengl.FrameDrawListener;
import com.garbeto.media.opengl.GlRenderer;
import com.garbeto.media.opengl.GlUtils;
import com.garbeto.media.opengl.MatrixUtils;
import com.garbeto.media.opengl.render.FrameDrawer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Camera preview renderer: the camera texture is turned upright (and mirrored for the front
 * camera) into a framebuffer, run through the effect processor, the filter lookup and the paster,
 * then shown on the view and drawn into the attached encoder. Subclasses change the layout
 * through drawToOutput and the texture getters.
 */
public class MainRenderer extends BaseRenderer implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Asked to render whenever the camera delivers a frame.
     */
    protected GLSurfaceView glSurfaceView;
    /**
     * The GL surface size from onSurfaceChanged; the frame is fitted into it.
     */
    protected int surfaceWidth;
    protected int surfaceHeight;
    /**
     * Camera frame size once upright, for example 720x1280 for a 1280x720 sensor at 90 degrees.
     */
    protected int cameraWidth;
    protected int cameraHeight;
    /**
     * Size the camera frame is processed at.
     */
    protected int previewWidth;
    /**
     * Set equal to the camera size by updateCameraGeometry; a subclass may change both and call
     * setupRenderers.
     */
    protected int previewHeight;
    /**
     * Draws the camera's external texture; its base matrix turns the camera image upright.
     */
    protected FrameDrawer inputFilter;
    /**
     * Copies a texture into a framebuffer; used for the paster pass and the final copy into
     * renderTarget.
     */
    protected FrameDrawer outputFilter;
    /**
     * The processed frame that is shown and recorded.
     */
    protected DoubleFramebuffer renderTarget;
    /**
     * Draws renderTarget into a SurfaceVideoEncoder's input surface; null when none is attached.
     */
    protected EglEncodeFilter recordRenderer;
    /**
     * Hands renderTarget to a VideoEncoder; null when none is attached.
     */
    protected PixelReadbackEncoder frameRecordRenderer;

    /**
     * The external texture the camera writes into, made anew with each GL context.
     */
    private int cameraTexture = -1;
    private SurfaceTexture surfaceTexture;
    /**
     * The working framebuffer for the steps between the camera texture and renderTarget.
     */
    private DoubleFramebuffer cameraBuffer;
    private BaseVideoFilter screenFilter;
    private GlRenderer lookupRenderer;
    /**
     * The CameraInfo the current matrix and buffers were built from, compared by identity.
     */
    private CameraInfo geometryInfo;
    private boolean mirrorFront = true;
    /**
     * Set by mirror, switchCamera and a new context, so the next frame recomputes the matrix.
     */
    private boolean geometryDirty = true;

    /**
     * Until setVideoConfiguration is called, recording uses the default size.
     */
    private VideoConfig videoConfig = VideoConfig.createDefault();
    private volatile EffectProcessor effectProcessor;
    private final BeautyConfig beautyConfig = new BeautyConfig();
    private volatile Bitmap lookupBitmap;
    /**
     * Tells the GL thread to upload lookupBitmap into lookupRenderer on the next frame.
     */
    private volatile boolean lookupChanged;
    private volatile FrameDrawListener paster;

    /**
     * Guards the pending encoders and their flags, which the setters write and the GL thread
     * consumes.
     */
    private final Object recorderLock = new Object();
    private boolean recorderChanged;
    private SurfaceVideoEncoder pendingSurfaceEncoder;
    private boolean videoRecorderChanged;
    private VideoEncoder pendingVideoEncoder;

    public MainRenderer(GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new GL context: every GL object is made again, and sizes are set up on the first frame.
        cameraTexture = GlUtils.createOesTexture();
        surfaceTexture = new SurfaceTexture(cameraTexture);
        surfaceTexture.setOnFrameAvailableListener(this);
        inputFilter = new FrameDrawer(true);
        inputFilter.init();
        outputFilter = FrameDrawer.create();
        outputFilter.init();
        screenFilter = new BaseVideoFilter(FrameDrawer.create());
        lookupRenderer = new GlRenderer();
        lookupRenderer.init();
        // Uploads the current lookup into the new lookupRenderer on the first frame.
        lookupChanged = true;
        // Cleared so the first frame builds the framebuffers in this context, at the camera size.
        renderTarget = null;
        cameraBuffer = null;
        cameraWidth = 0;
        cameraHeight = 0;
        geometryDirty = true;
        // Encoder contexts share this one, so they can draw its textures.
        EglManager.getInstance().setContext(EGL14.eglGetCurrentContext());
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // May come on any thread; with on-demand rendering, this is what schedules onDrawFrame.
        glSurfaceView.requestRender();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Nothing exists before onSurfaceCreated.
        if (surfaceTexture == null) {
            return;
        }
        // Encoders set since the last frame are attached before drawing, so they receive this
        // frame.
        attachRecorders();
        // Latches the newest camera image into cameraTexture; the transform matrix is read after
        // it, since the matrix belongs to that image.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(inputFilter.getTransformMatrix());
        // Builds renderTarget on the first frame that has camera info; until then, frames are
        // skipped.
        updateCameraGeometry();
        if (renderTarget == null) {
            return;
        }
        drawToOutput(cameraTexture);

        // Framebuffer 0 is the view's surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        configureScreenRenderer(screenFilter);
        screenFilter.draw(getOutputTextureId());

        // In this class the view and the encoders use the same frame, but a subclass may return
        // different textures.
        int recordTexture = getRenderTextureId();
        if (recordRenderer != null) {
            // Size and crop are set every frame, since setVideoConfiguration can change them at
            // any time.
            applyVideoConfig(recordRenderer);
            recordRenderer.draw(recordTexture);
        }
        if (frameRecordRenderer != null) {
            frameRecordRenderer.setTexture(recordTexture);
            // The pixel encoder gets the texture, its size and the recorded size each frame, then
            // encodes it.
            frameRecordRenderer.setSize(previewWidth, previewHeight);
            frameRecordRenderer.setOutputSize(videoConfig.width, videoConfig.height);
            frameRecordRenderer.encodeFrame();
        }
    }

    /**
     * Encoders are attached from other threads; the GL objects for them are made here, on the GL
     * thread.
     */
    private void attachRecorders() {
        // Each flag is cleared as it is handled, so one setter call changes the renderer once, and
        // the last encoder set before a frame wins.
        synchronized (recorderLock) {
            if (recorderChanged) {
                recorderChanged = false;
                recordRenderer = pendingSurfaceEncoder != null
                        ? new EglEncodeFilter(FrameDrawer.create(), pendingSurfaceEncoder) : null;
            }
            if (videoRecorderChanged) {
                videoRecorderChanged = false;
                // The previous pixel encoder is released before it is replaced or removed.
                if (frameRecordRenderer != null) {
                    frameRecordRenderer.release();
                }
                frameRecordRenderer = pendingVideoEncoder != null
                        ? new PixelReadbackEncoder(-1, pendingVideoEncoder) : null;
            }
        }
    }

    /**
     * Reads the camera's size and orientation when the camera changed, and rebuilds the buffers
     * for them.
     */
    private void updateCameraGeometry() {
        CameraInfo info = CameraHolder.getInstance().getCameraInfo();
        if (info == null) {
            return;
        }
        // Rebuilds when the camera info object changes or something marked the geometry dirty.
        if (info != geometryInfo || geometryDirty) {
            geometryInfo = info;
            geometryDirty = false;
            // Example: a 1280x720 preview at orientation 90 is sideways and gives an upright
            // 720x1280 frame; at 0 or 180 it stays 1280x720.
            boolean sideways = info.orientation % 180 != 0;
            int width = sideways ? info.previewHeight : info.previewWidth;
            int height = sideways ? info.previewWidth : info.previewHeight;
            // Turns the sensor image clockwise by its orientation, then mirrors the front camera
            // like a mirror would.
            float[] rotation = MatrixUtils.getOriginalMatrix();
            Matrix.rotateM(rotation, 0, -info.orientation, 0f, 0f, 1f);
            float[] mirror = MatrixUtils.getOriginalMatrix();
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && mirrorFront) {
                Matrix.scaleM(mirror, 0, -1f, 1f, 1f);
            }
            // The base matrix is mirror times rotation, so the rotation applies to texture
            // coordinates first, then the mirror.
            Matrix.multiplyMM(inputFilter.getBaseMatrix(), 0, mirror, 0, rotation, 0);
            // The matrix is always recomputed, but the buffers only when the upright size changes,
            // so mirroring or switching between cameras of the same size keeps them.
            if (width != cameraWidth || height != cameraHeight || renderTarget == null) {
                cameraWidth = width;
                cameraHeight = height;
                previewWidth = width;
                previewHeight = height;
                setupRenderers();
            }
        }
    }

    /**
     * Makes the framebuffers at the preview size; subclasses call it after changing that size.
     */
    protected void setupRenderers() {
        // The old framebuffers are released before new ones are made at the preview size.
        if (renderTarget != null) {
            renderTarget.release();
        }
        if (cameraBuffer != null) {
            cameraBuffer.release();
        }
        renderTarget = new DoubleFramebuffer(previewWidth, previewHeight, false);
        cameraBuffer = new DoubleFramebuffer(previewWidth, previewHeight, false);
        EffectProcessor processor = effectProcessor;
        if (processor != null) {
            // The processor learns the new size along with the buffers.
            processor.setInputSize(previewWidth, previewHeight);
        }
    }

    /**
     * The camera frame, upright, through effects, lookup and paster; returns the texture.
     */
    protected int applyFilters(int textureId) {
        // First pass: the camera texture goes through the base matrix into cameraBuffer, which
        // turns it upright and mirrors it as set.
        int texture = inputFilter.drawTexture(true, cameraBuffer, textureId, inputFilter.getBaseMatrix(), null);
        EffectProcessor processor = effectProcessor;
        if (processor != null) {
            // The processor returns the texture it produced, and the following steps read that
            // texture.
            texture = processor.process(texture);
        }
        // The bitmap is handed to lookupRenderer here, on the GL thread, once per setLookup call.
        if (lookupChanged) {
            lookupChanged = false;
            lookupRenderer.setLut(lookupBitmap);
        }
        if (lookupBitmap != null) {
            // Swapping first makes the lookup write to a target other than the one last drawn.
            cameraBuffer.swap();
            cameraBuffer.bindWriteTarget();
            lookupRenderer.setInputTexture(texture);
            lookupRenderer.setInputSize(previewWidth, previewHeight);
            lookupRenderer.setOutputSize(previewWidth, previewHeight);
            lookupRenderer.draw();
            cameraBuffer.unbind();
            texture = cameraBuffer.getTextureId();
        }
        FrameDrawListener overlay = paster;
        if (overlay != null) {
            // outputFilter copies the current texture into cameraBuffer, the overlay is drawn on
            // top into the same target, and the copy's texture is returned.
            texture = outputFilter.drawTexture(true, cameraBuffer, texture);
            cameraBuffer.bindWriteTarget();
            overlay.setSize(previewWidth, previewHeight);
            // init runs every frame before draw; each setPaster call makes a new overlay.
            overlay.init();
            overlay.draw();
            cameraBuffer.unbind();
        }
        return texture;
    }

    /**
     * Hook for a subclass to change the filtered frame before it is kept.
     */
    protected int passThrough(int textureId) {
        return textureId;
    }

    /**
     * Builds the frames to show and record from the camera texture.
     */
    protected void drawToOutput(int textureId) {
        int texture = passThrough(applyFilters(textureId));
        // Copies the result into renderTarget, where it stays for the screen and the encoders.
        outputFilter.drawTexture(true, renderTarget, texture);
    }

    /**
     * The texture drawn into the encoders.
     */
    protected int getRenderTextureId() {
        return renderTarget.getTextureId();
    }

    /**
     * The texture shown on the view.
     */
    protected int getOutputTextureId() {
        return renderTarget.getTextureId();
    }

    /**
     * The frame fills the view, cropped to its aspect.
     */
    protected void configureScreenRenderer(BaseVideoFilter target) {
        target.setSourceSize(previewWidth, previewHeight);
        target.setTargetSize(surfaceWidth, surfaceHeight);
        // Example: a 720x1280 frame in a 1080x1080 view is scaled to fill the width and loses its
        // top and bottom.
        target.setScaleType(MatrixUtils.TYPE_CENTER_CROP);
    }

    /**
     * The frame fills the recorded size, cropped to its aspect.
     */
    protected void applyVideoConfig(BaseVideoFilter target) {
        target.setSourceSize(previewWidth, previewHeight);
        target.setTargetSize(videoConfig.width, videoConfig.height);
        target.setScaleType(MatrixUtils.TYPE_CENTER_CROP);
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    @Override
    public void setEffectProcessor(EffectProcessor processor) {
        this.effectProcessor = processor;
        if (processor != null) {
            // The preview size may still be 0 here; setupRenderers sends it again once the camera
            // is known.
            processor.setInputSize(previewWidth, previewHeight);
            processor.setBeautyParam(beautyConfig);
        }
    }

    @Override
    public void setVideoConfiguration(VideoConfig config) {
        // A null config keeps the previous one.
        if (config != null) {
            this.videoConfig = config;
        }
    }

    @Override
    public void setRecorder(SurfaceVideoEncoder encoder) {
        synchronized (recorderLock) {
            // Only recorded here; attachRecorders builds the filter on the GL thread at the next
            // frame.
            pendingSurfaceEncoder = encoder;
            recorderChanged = true;
        }
    }

    @Override
    public void setVideoRecorder(VideoEncoder encoder) {
        synchronized (recorderLock) {
            pendingVideoEncoder = encoder;
            videoRecorderChanged = true;
        }
    }

    @Override
    public void setLookup(Bitmap lookup, float intensity) {
        // The lookup applies at full strength; callers pass 1.
        this.lookupBitmap = lookup;
        // The bitmap is read on the GL thread, where null removes the lookup.
        this.lookupChanged = true;
    }

    @Override
    public void setPaster(Bitmap bitmap) {
        if (bitmap == null) {
            paster = null;
            return;
        }
        // Wraps the bitmap in a new overlay; its init happens on the GL thread in applyFilters.
        FrameDrawListener overlay = new FrameDrawListener();
        overlay.setBitmap(bitmap);
        paster = overlay;
    }

    @Override
    public void setEnableBeautyColor(boolean enable) {
        beautyConfig.setEnableLookup(enable);
        applyBeauty();
    }

    @Override
    public void setSlimFace(float slimFace) {
        beautyConfig.setSlimFace(slimFace);
        // A slim value of 0 or less turns slimming off.
        beautyConfig.setEnableSlimFace(slimFace > 0);
        applyBeauty();
    }

    @Override
    public void setIsTakeAdvancedBeauty(boolean enable) {
        beautyConfig.setEnableBeauty(enable);
        applyBeauty();
    }

    @Override
    public void setBeautyLevel(float level) {
        beautyConfig.setBuff(level);
        applyBeauty();
    }

    @Override
    public boolean isBeautyOn() {
        return beautyConfig.isEnableBeauty();
    }

    /**
     * Each beauty setter sends the whole config to the current processor; a processor set later
     * gets it in setEffectProcessor.
     */
    private void applyBeauty() {
        EffectProcessor processor = effectProcessor;
        if (processor != null) {
            processor.setBeautyParam(beautyConfig);
        }
    }

    @Override
    public void mirror(boolean mirror) {
        // Applies on the next frame, when the matrix is recomputed.
        mirrorFront = mirror;
        geometryDirty = true;
    }

    @Override
    public void switchCamera() {
        // Makes the next frame read the camera info again, even if CameraHolder returns the same
        // object.
        geometryDirty = true;
    }
}
