/*
 * bindRenderer wraps a BaseRenderer in a GLSurfaceView.Renderer that forwards the three GL
 * callbacks and notifies the listener after surface creation. surfaceDestroyed notifies the
 * listener before the view's own teardown. The listener may be set or changed at any time and is
 * read once per callback.
 */
package com.garbeto.media.ui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import com.garbeto.media.video.BaseRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view of the camera preview. It renders on demand (the renderer asks for a frame when
 * the camera delivers one) and tells the listener when its surface, and with it the camera
 * texture, exists or goes away.
 */
public class RenderSurfaceView extends GLSurfaceView {

    public interface SurfaceListener {
        /**
         * On the GL thread, after the renderer made its camera texture.
         */
        void onSurfaceCreated();

        /**
         * On the main thread.
         */
        void onSurfaceDestroyed();
    }

    private SurfaceListener surfaceListener;

    public RenderSurfaceView(Context context) {
        super(context);
        // Requests an OpenGL ES 2.0 context, which must be set before setRenderer.
        setEGLContextClientVersion(2);
    }

    public void setSurfaceListener(SurfaceListener listener) {
        this.surfaceListener = listener;
    }

    /**
     * Call once: GLSurfaceView allows setRenderer only once per view.
     */
    public void bindRenderer(final BaseRenderer renderer) {
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer.onSurfaceCreated(gl, config);
                // Read into a local, so the null check and the call see the same listener.
                SurfaceListener listener = surfaceListener;
                if (listener != null) {
                    listener.onSurfaceCreated();
                }
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                renderer.onSurfaceChanged(gl, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                renderer.onDrawFrame(gl);
            }
        });
        // Must follow setRenderer; frames are then drawn only when requestRender is called.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The listener runs before GLSurfaceView handles the destroyed surface itself.
        SurfaceListener listener = surfaceListener;
        if (listener != null) {
            listener.onSurfaceDestroyed();
        }
        super.surfaceDestroyed(holder);
    }
}
