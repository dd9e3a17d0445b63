/*
 * Draws a texture into a hardware encoder's EGL window surface and leaves the caller's EGL state
 * as it found it. Each draw saves the current display, surfaces and context. The encoder then
 * makes its surface current with a presentation time, the inherited matrix draw runs, and
 * swapBuffers submits the frame. Last, the saved state is restored.
 */
package com.garbeto.media.video;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.garbeto.media.opengl.FrameDrawListener;
import com.garbeto.media.opengl.render.FrameDrawer;

@TargetApi(17)
public class EglEncodeFilter extends BaseVideoFilter {
    private SurfaceVideoEncoder encoder;
    private FrameDrawListener listener;
    private EGLDisplay eglDisplay = null;
    private EGLSurface drawSurface = null;
    private EGLSurface readSurface = null;
    private EGLContext eglContext = null;


    public EglEncodeFilter(FrameDrawer drawer, SurfaceVideoEncoder encoder) {
        super(drawer);
        this.encoder = encoder;

    }

    public void setListener(FrameDrawListener listener) {
        this.listener = listener;
    }

    @Override
    public void draw(int texture) {
        saveEglState();
        // start returns true only on the call that creates the codec, so the output thread is
        // started and onFrameStart is reported once per encoder session.
        if(encoder.start()){
            encoder.startOutputThread();
            encoder.presentFrame();
            if (listener != null) {
                listener.onFrameStart();
            }
        } else {
            encoder.presentFrame();
        }

        super.draw(texture);
        if (listener != null) {
            listener.onFrameEnd();
        }
        encoder.swapBuffers();
        restoreEglState();
    }

    private void saveEglState() {
        eglDisplay = EGL14.eglGetCurrentDisplay();
        drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        eglContext = EGL14.eglGetCurrentContext();
    }

    private void restoreEglState() {
        // Rebinds the caller's saved surfaces and context so its own rendering continues on its
        // surface; a failure throws.
        if (!EGL14.eglMakeCurrent(eglDisplay, drawSurface, readSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }
}
