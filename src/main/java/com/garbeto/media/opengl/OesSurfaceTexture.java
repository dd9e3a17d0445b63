/*
 * Keeps one external texture, the SurfaceTexture that streams frames into it, and a Surface over
 * that SurfaceTexture. All three are made together in the constructor and freed together by
 * release. Producers draw into getSurface. The GL thread calls updateTexImage to latch a frame and
 * read its texture matrix.
 */
package com.garbeto.media.opengl;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * An external OES texture with the SurfaceTexture and Surface that feed it; decoders render into
 * getSurface and the frames are latched with updateTexImage. Create it with a GL context
 * current; it also serves as a plain window for an EGL surface.
 */
public class OesSurfaceTexture {
    private final int textureId;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;

    public OesSurfaceTexture() {
        textureId = GlUtils.createOesTexture();
        surfaceTexture = new SurfaceTexture(textureId);
        surface = new Surface(surfaceTexture);
    }

    public Surface getSurface() {
        return surface;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setFrameListener(SurfaceTexture.OnFrameAvailableListener listener) {
        surfaceTexture.setOnFrameAvailableListener(listener);
    }

    public void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        setFrameListener(listener);
    }

    /**
     * Latches the newest frame into the texture and copies its transform into matrix.
     */
    public void updateTexImage(float[] matrix) {
        // Has to run on the thread that has the GL context owning textureId current. matrix must
        // hold at least 16 floats.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(matrix);
    }

    public void release() {
        // The Surface is freed before the SurfaceTexture it wraps, and the texture last; deleting
        // the texture needs the GL context current.
        surface.release();
        surfaceTexture.release();
        GlUtils.deleteTexture(textureId);
    }
}
