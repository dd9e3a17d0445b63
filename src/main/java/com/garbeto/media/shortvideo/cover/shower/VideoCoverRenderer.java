/*
 * Draws video frames that a producer writes into a Surface onto a GLSurfaceView, using an external
 * OES texture behind a SurfaceTexture. On the first surface change the GL thread creates the
 * texture, gives its Surface to the listener and builds the VideoCoverShowScreen that samples it.
 * A caller thread then uses renderFrame, which blocks on frameLock until onFrameAvailable fires,
 * then sets frameReady under drawLock and requests a render. onDrawFrame latches the image, draws
 * it through the screen and an optional filter, and clears frameReady, so a draw with no pending
 * frame does nothing.
 */
package com.garbeto.media.shortvideo.cover.shower;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.Surface;

import com.garbeto.media.opengl.FrameDrawListener;
import com.garbeto.media.opengl.MatrixUtils;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoCoverRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private GLSurfaceView glSurfaceView;
    private VideoCoverShowScreen screen;

    /**
     * -1 means the texture and SurfaceTexture have not been created yet.
     */
    private int textureId = -1;
    private SurfaceTexture surfaceTexture;
    private VideoCoverSurfaceListener surfaceListener;

    private final float[] transformMatrix = MatrixUtils.createMatrix();

    private int width;
    private int height;

    private boolean frameAvailable;

    private Lock frameLock = new ReentrantLock();
    private Condition frameCondition;

    private FrameDrawListener filter;

    private Bitmap lookup;
    private boolean frameReady;
    private Lock drawLock = new ReentrantLock();

    public VideoCoverRenderer(GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
        frameCondition = frameLock.newCondition();
    }

    public void setSurfaceListener(VideoCoverSurfaceListener surfaceListener) {
        this.surfaceListener = surfaceListener;
    }

    /**
     * Blocks the caller while waiting, so running it on the GL thread would stall rendering.
     */
    public void renderFrame() {
        waitForFrame();
        markFrameReady();
    }

    /**
     * The screen exists only after the first onSurfaceChanged.
     */
    public void requestFrame(int width, int height, VideoCoverShowScreen.VideoFrameListener l) {
        screen.requestFrame(width, height, l);
    }

    public void setFilter(FrameDrawListener filter) {
        this.filter = filter;
    }

    public void setLookup(Bitmap lookup) {
        this.lookup = lookup;
    }

    /**
     * frameReady is shared with onDrawFrame on the GL thread, so it is set under drawLock before
     * the render is requested.
     */
    private void markFrameReady() {
        drawLock.lock();
        frameReady = true;
        drawLock.unlock();
        glSurfaceView.requestRender();
    }

    /**
     * Returns at once if a frame was already reported; an interrupt is only logged and the method
     * still returns.
     */
    private void waitForFrame() {
        frameLock.lock();
        if (!frameAvailable) {
            try {
                frameCondition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        frameLock.unlock();
    }

    private void notifyFrameAvailable() {
        frameLock.lock();
        frameAvailable = true;
        frameCondition.signal();
        frameLock.unlock();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        notifyFrameAvailable();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        // On the first change the screen is still null, so nothing is posted; later changes queue
        // a redraw on the view's thread.
        postRenderRequest();
        if(textureId == -1) {
            createTexture();
        }
        // Must follow createTexture so the screen gets a real texture id. The lookup is read only
        // here, so setLookup must come before the first surface change.
        if(screen == null) {
            screen = new VideoCoverShowScreen();
            screen.setInputTexture(textureId);
            screen.loadBitmapTexture(lookup);
        }
        if(screen != null) {
            // Runs on every change, including the first, so the screen always has the current view
            // size.
            screen.setSize(width, height);
        }
    }

    private void postRenderRequest() {
        if(screen != null) {
            glSurfaceView.post(new Runnable() {
                @Override
                public void run() {
                    markFrameReady();
                }
            });
        }
    }


    @Override
    public void onDrawFrame(GL10 gl) {
        // The lock is held for the whole draw, so markFrameReady cannot set the flag while a frame
        // is being drawn.
        drawLock.lock();
        if(frameReady && screen != null) {
            // Latches the newest image into the OES texture; the matrix maps texture coordinates
            // for that image.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);
            screen.drawFrame(transformMatrix);
            if (filter != null) {
                // The filter is set up on the GL thread the first time it is drawn, with the last
                // stored size, and is drawn after the screen.
                if (!filter.isInitialized()) {
                    filter.setSize(width, height);
                    filter.init();
                }
                filter.draw();
            }
            // Cleared so that the next draw waits for another markFrameReady.
            frameReady = false;
        }
        drawLock.unlock();
    }

    private void createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // this is OES texture
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Linear filtering with clamp-to-edge wrapping for the external texture.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);
        // Images written to this Surface reach onFrameAvailable, and the listener receives the
        // Surface as the producer end.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        Surface surface = new Surface(surfaceTexture);
        if(surfaceListener != null) {
            surfaceListener.OnSurfaceCreated(surface);
        }
    }

}
