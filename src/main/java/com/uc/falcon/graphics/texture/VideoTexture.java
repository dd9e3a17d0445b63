/*
 * Streams a muted video into a GL texture. load creates an external OES texture wrapped in a
 * SurfaceTexture, points a MagicNormalPlayer at it and starts playback. It then compiles a program
 * and builds a model and a framebuffer half as wide as the video. The frame-available callback
 * only raises a flag under frameLock. update, on the GL thread, consumes that flag, latches the
 * new frame and draws it through the program into the framebuffer, whose texture becomes
 * textureId.
 */
package com.uc.falcon.graphics.texture;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.uc.falcon.Falcon;
import com.uc.falcon.base.model.Input;
import com.uc.falcon.graphics.core.GlUtils;
import com.uc.falcon.graphics.core.Model;
import com.uc.falcon.graphics.filter.FrameBuffer;
import com.uc.falcon.graphics.program.ExternalAlphaProgram;
import com.uc.falcon.graphics.program.GlProgram;
import com.uc.falcon.player.MagicNormalPlayer;

import java.io.IOException;

public class VideoTexture extends BaseTexture {

    private int oesTextureId;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private MagicNormalPlayer player;
    /**
     * Guards frameAvailable and the surfaceTexture reference between the callback's thread and the
     * GL thread.
     */
    private final Object frameLock = new Object();
    private boolean frameAvailable = false;
    private GlProgram program;
    private Model renderer;
    private FrameBuffer frameBuffer;

    public VideoTexture(String path) {
        super(path);
    }

    @Override
    public int getWidth() {
        // Matches the framebuffer size: a 720x640 video gives a 360x640 texture.
        return width / 2;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int load() {
        // Runs setup only once. Until the first frame is drawn textureId is -1, so bind keeps
        // calling load, and this guard makes those calls no-ops.
        if (player == null) {
            oesTextureId = GlUtils.createTexture(true);
            surfaceTexture = new SurfaceTexture(oesTextureId);
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture videoData) {
                    synchronized (frameLock) {
                        frameAvailable = true;
                    }
                }
            });
            player = new MagicNormalPlayer();
            if (input.getType() == Input.Type.ASSET) {
                AssetFileDescriptor assetAFD = null;
                try {
                    AssetManager assets = Falcon.getAssets();
                    if (assets != null) {
                        assetAFD = assets.openFd(input.getValue());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (assetAFD == null) {
                    // Returns when the asset cannot be opened, before the surface, program or
                    // framebuffer are created.
                    return -1;
                }
                player.setDataSource(assetAFD.getFileDescriptor(), assetAFD.getStartOffset(), assetAFD.getLength());
            } else if (input.getType() == Input.Type.FILE) {
                player.setDataSource(input.getValue());
            }
            surface = new Surface(surfaceTexture);
            player.setSurface(surface);
            player.setVolume(0.0F);
            player.prepare();
            // The video size is only read after prepare, and the framebuffer below is sized from
            // it, so prepare must come first.
            width = player.getVideoWidth();
            height = player.getVideoHeight();
            player.start();
            program = new ExternalAlphaProgram();
            program.compile();
            renderer = new Model.Builder().build();
            frameBuffer = new FrameBuffer(width / 2, height, false);
        }
        return 0;
    }

    @Override
    public void update() {
        synchronized (frameLock) {
            if (frameAvailable) {
                // updateTexImage must run on the thread that owns the GL context, which is why the
                // callback only sets a flag.
                surfaceTexture.updateTexImage();
                frameAvailable = false;

                frameBuffer.bind();
                GlProgram e = this.program;
                e.use();
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
                e.setUniform1i("uTexture", 0);
                renderer.bindAttributes(e);
                renderer.draw(e);
                renderer.unbindAttributes(e);
                frameBuffer.unBind();
                // bind uses GL_TEXTURE_2D, so callers receive the framebuffer's 2D texture rather
                // than the external OES one.
                textureId = frameBuffer.getCacheTextureId();
            }
        }
    }

    @Override
    public int getTextureId() {
        return textureId;
    }

    @Override
    public void dispose() {
        if (frameBuffer != null) {
            frameBuffer.dispose();
        }
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            // The listener is detached before release so that no later callback raises the flag.
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            synchronized (frameLock) {
                // Clearing the flag under the lock keeps a later update from latching a released
                // SurfaceTexture.
                surfaceTexture = null;
                frameAvailable = false;
            }
        }
        GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
    }

}
