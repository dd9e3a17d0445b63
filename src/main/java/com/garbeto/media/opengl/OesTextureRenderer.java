/*
 * Copies each decoder frame into an offscreen 2D texture. The caller first sets the input texture,
 * the size and optionally a rotation. init, on the GL thread, then creates a FrameDrawer and a
 * DoubleFramebuffer of that size. After that, draw runs once per frame with the frame's texture
 * matrix. getTextureId returns the framebuffer's texture, or -1 before init and after release.
 */
package com.garbeto.media.opengl;

import android.opengl.Matrix;

import com.garbeto.media.opengl.render.FrameDrawer;
import com.garbeto.media.video.DoubleFramebuffer;

/**
 * Renders a decoder texture (external OES by default, or 2D) with its transform matrix into an
 * offscreen framebuffer of the frame size, so later stages can sample a plain 2D texture.
 */
public class OesTextureRenderer {
    /**
     * Fixed at construction and passed to FrameDrawer, which chooses its shader and texture target
     * from it. It must match the kind of texture given to setTextureId.
     */
    private final boolean oes;
    private int inputTexture = -1;
    private int width;
    private int height;
    private int rotation;
    private FrameDrawer drawer;
    private DoubleFramebuffer framebuffer;
    /**
     * Placement of the quad; as identity it exactly covers the output texture.
     */
    private final float[] posMatrix = MatrixUtils.getOriginalMatrix();

    public OesTextureRenderer() {
        this(true);
    }

    public OesTextureRenderer(boolean oes) {
        this.oes = oes;
    }

    public void setTextureId(int textureId) {
        this.inputTexture = textureId;
    }

    public void setInputTexture(int textureId) {
        setTextureId(textureId);
    }

    public void setOesTextureId(int textureId) {
        setTextureId(textureId);
    }

    /**
     * The frame size, which is also the size of the output texture. Call before init.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setInputSize(int width, int height) {
        setSize(width, height);
    }

    /**
     * Degrees, counter-clockwise; applied when the frame is drawn.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
        // Reset before rotating, so each call replaces the earlier rotation rather than adding to
        // it. Multiples of 360, including 0 and -360, leave the identity. 90 turns the quad a
        // quarter turn about z.
        Matrix.setIdentityM(posMatrix, 0);
        if (rotation % 360 != 0) {
            Matrix.rotateM(posMatrix, 0, rotation, 0f, 0f, 1f);
        }
    }

    public void init() {
        drawer = new FrameDrawer(oes);
        drawer.init();
        // The framebuffer takes the size current at this moment; a later setSize does not resize
        // it.
        framebuffer = new DoubleFramebuffer(width, height, false);
    }

    /**
     * Renders the current input frame with texMatrix (for example from
     * SurfaceTexture.getTransformMatrix) into the output texture.
     */
    public void draw(float[] texMatrix) {
        // Before init or after release nothing is drawn.
        if (drawer == null) {
            return;
        }
        if (texMatrix != null) {
            // Copied into the drawer's own live transform. With null, the matrix from the previous
            // frame stays in use.
            System.arraycopy(texMatrix, 0, drawer.getTransformMatrix(), 0, 16);
        }
        // swap is false, so the current buffer is drawn over without being cleared.
        drawer.drawTexture(false, framebuffer, inputTexture, posMatrix, null);
    }

    public void render(float[] texMatrix) {
        draw(texMatrix);
    }

    public int getTextureId() {
        // -1 until init has created the framebuffer.
        return framebuffer != null ? framebuffer.getTextureId() : -1;
    }

    public int getOutputTextureId() {
        return getTextureId();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void release() {
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        if (framebuffer != null) {
            framebuffer.release();
            framebuffer = null;
        }
    }
}
