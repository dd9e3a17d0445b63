/*
 * Holds only the contract: the GLSurfaceView callbacks come from Renderer, and the abstract
 * setters configure effects, beauty, the filter lookup, the overlay, the recorded size and the two
 * kinds of encoder.
 */
package com.garbeto.media.video;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

import com.garbeto.media.config.VideoConfig;
import com.garbeto.media.effect.EffectProcessor;

/**
 * The camera preview renderer behind RenderCameraView: it shows the camera through effects and
 * filters and feeds the frames to the active video encoder.
 */
public abstract class BaseRenderer implements GLSurfaceView.Renderer {

    /**
     * Ordinals are the values of the lf_render_type layout attribute.
     */
    public enum RenderType {
        NORMAL,
        PK
    }

    /**
     * The texture the camera previews into; null until the GL surface exists.
     */
    public abstract SurfaceTexture getSurfaceTexture();

    public abstract void setEffectProcessor(EffectProcessor processor);

    /**
     * Sets the size frames are recorded at.
     */
    public abstract void setVideoConfiguration(VideoConfig config);

    /**
     * Encoder fed through its input surface; null detaches it.
     */
    public abstract void setRecorder(SurfaceVideoEncoder encoder);

    /**
     * Encoder fed with pixels read back from GL; null detaches it.
     */
    public abstract void setVideoRecorder(VideoEncoder encoder);

    public abstract void setLookup(Bitmap lookup, float intensity);

    /**
     * Drawn over every frame, for example a watermark.
     */
    public abstract void setPaster(Bitmap paster);

    public abstract void setEnableBeautyColor(boolean enable);

    public abstract void setSlimFace(float slimFace);

    public abstract void setIsTakeAdvancedBeauty(boolean enable);

    public abstract void setBeautyLevel(float level);

    public abstract boolean isBeautyOn();

    /**
     * Whether the front camera's image is mirrored.
     */
    public abstract void mirror(boolean mirror);

    /**
     * The camera changed; orientation and size are read again.
     */
    public abstract void switchCamera();
}
